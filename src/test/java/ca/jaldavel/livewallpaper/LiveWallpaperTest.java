/*
 * Robolectric tests of the wallpaper. Each test builds a WallpaperHost and drives its ImagesEngine
 * through the surface, offset and visibility callbacks a host would make. It then checks a pixel
 * of the host's screen bitmap against the pictures of a resource array. The orientation setting is
 * forced by writing the listpref key of the Preferences file, through choose or the settings
 * screen, before the engine is made or shown again. drawsOnScrollTo and assertShows read only the
 * host field, so each test must set it first.
 */
package ca.jaldavel.livewallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.preference.ListPreference;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperTest {
	private WallpaperHost host;

	@Test
	public void showsAVerticalPictureFillingThePortraitDisplaysHeight() {
		host = new WallpaperHost();
		// onCreateEngine must hand back an ImagesEngine, though the test then drives the host's
		// own engine.
		assertTrue(host.service.onCreateEngine() instanceof LiveWallpaper.ImagesEngine);
		host.engine.onSurfaceCreated(host.surface);
		// The bottom-left pixel is checked because a portrait picture scaled to the display's
		// height must reach its last row.
		assertShows(R.array.vertical, 0, host.screen.getHeight() - 1);
	}

	@Test
	public void destroyingAnEngineUnregistersItsSensorListener() {
		host = new WallpaperHost();
		host.engine.onCreate(host.surface);
		SensorManager sensors = host.service.getSystemService(SensorManager.class);
		assertTrue(shadowOf(sensors).hasListener(host.engine));
		host.engine.onDestroy();
		assertFalse(shadowOf(sensors).hasListener(host.engine));
	}

	@Test
	@Config(qualifiers = "land")
	public void autoTakesHorizontalPicturesOnALandscapeDisplayAndAChoiceForcesItsArray() {
		host = new WallpaperHost();
		host.engine.onSurfaceCreated(host.surface);
		// The top-right pixel is checked, so a horizontal picture must span the whole landscape
		// width.
		assertShows(R.array.horizontal, host.screen.getWidth() - 1, 0);
		choose("vertical");
		// The choice is checked on a new host, whose engine starts after the value was stored.
		host = new WallpaperHost();
		host.engine.onSurfaceCreated(host.surface);
		assertShows(R.array.vertical, 0, 0);
	}

	@Test
	public void scrollingOnePageOrWrappingDrawsAndAPartWayMoveDoesNot() {
		host = new WallpaperHost();
		// With a step of 0.25, one page is 0.25 of the offset, so 1f and then 0.75f must each
		// draw. 0.8f is only 0.05 past 0.75f, part of a page, and must leave the screen blank.
		assertTrue(drawsOnScrollTo(1f));
		assertTrue(drawsOnScrollTo(0.75f));
		assertFalse(drawsOnScrollTo(0.8f));
	}

	@Test
	public void resizingRereadsTheDisplayAndShowingAgainRereadsTheSetting() {
		host = new WallpaperHost();
		RuntimeEnvironment.setQualifiers("+land");
		// Width and height are passed swapped, so the engine sees a landscape size while the
		// bitmap keeps its portrait size; that is why only pixel 0,0 is checked.
		host.engine.onSurfaceChanged(host.surface, 0, host.screen.getHeight(), host.screen.getWidth());
		host.engine.onSurfaceCreated(host.surface);
		assertShows(R.array.horizontal, 0, 0);
		choose("vertical");
		// Becoming visible again, with no new surface, must pick up the newly stored choice.
		host.engine.onVisibilityChanged(true);
		assertShows(R.array.vertical, 0, 0);
	}

	@Test
	public void aChoiceOnTheSettingsScreenReachesThePreferencesFileAndTheNextPicture() throws Exception {
		LiveWallpaperSettings settings = Robolectric.buildActivity(LiveWallpaperSettings.class).setup().get();
		// The first service answering the wallpaper interface is taken as this app's, and
		// WallpaperInfo reads its metadata to find the settings activity.
		ResolveInfo wallpaper = settings.getPackageManager().queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
		assertEquals(LiveWallpaperSettings.class.getName(), new WallpaperInfo(settings, wallpaper).getSettingsActivity());
		ListPreference list = (ListPreference) settings.findPreference("listpref");
		assertArrayEquals(new CharSequence[] {"Auto", "Horizontal", "Vertical"}, list.getEntries());
		list.setValue("horizontal");
		// The list must write to the file named Preferences, not to the default preferences, since
		// that is the file choose writes.
		assertEquals("horizontal", settings.getSharedPreferences("Preferences", 0).getString("listpref", null));
		host = new WallpaperHost();
		host.engine.onVisibilityChanged(true);
		assertShows(R.array.horizontal, 0, 0);
	}

	@Test
	public void startsThePushNotificationsAtStart() {
		Robolectric.buildService(LiveWallpaper.class).create();
		// Creating the service must call the Airpush stub exactly once, and the stub logs one line
		// under that tag.
		assertEquals(1, ShadowLog.getLogsForTag("Airpush").size());
	}

	private static void choose(String orientation) {
		// commit writes synchronously, so the engine's next read sees the value.
		RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", 0).edit().putString("listpref", orientation).commit();
	}

	private boolean drawsOnScrollTo(float xOffset) {
		// Clearing to transparent first means the result tells whether this very call drew
		// anything at pixel 0,0.
		host.screen.eraseColor(Color.TRANSPARENT);
		// The arguments are x offset, y offset 0, x step 0.25 per page, y step 0, and no pixel
		// offsets.
		host.engine.onOffsetsChanged(xOffset, 0, 0.25f, 0, 0, 0);
		return host.screen.getPixel(0, 0) != Color.TRANSPARENT;
	}

	/** Fails unless the screen shows, at x, y, the colour of one of the array's pictures. */
	private void assertShows(int array, int x, int y) {
		int shown = host.screen.getPixel(x, y);
		TypedArray pictures = host.service.getResources().obtainTypedArray(array);
		for (int i = 0; i < pictures.length(); i++) {
			// Each picture is represented by its top-left pixel. A match allows a summed red,
			// green and blue difference below 8, so scaling does not fail it: 100,50,20 against
			// 103,52,21 differs by 6 and passes. Alpha is not compared.
			int colour = BitmapFactory.decodeResource(host.service.getResources(), pictures.getResourceId(i, 0)).getPixel(0, 0);
			if (Math.abs(Color.red(colour) - Color.red(shown)) + Math.abs(Color.green(colour) - Color.green(shown))
					+ Math.abs(Color.blue(colour) - Color.blue(shown)) < 8)
				return;
		}
		fail(String.format("#%08x at %d,%d is none of the array's pictures", shown, x, y));
	}
}
