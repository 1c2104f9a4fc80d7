/*
 * Stands in for the system that hosts a wallpaper. It creates the service, sizes a bitmap to the
 * display as configured at construction, and gives an engine a surface whose every lockCanvas
 * draws into that bitmap. Nothing attaches the engine, so tests call its callbacks themselves and
 * read pixels back from screen. The static helpers read Robolectric's notification manager, where
 * the service's notifications land.
 */
package ca.jaldavel.livewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

/**
 * The host's part, which Robolectric leaves out: it starts the real service and gives an
 * ImagesEngine of it a surface that draws into a Bitmap the size of the display.
 */
class WallpaperHost {
	/**
	 * Building the service runs its onCreate, so every host also starts the service's start-up
	 * work, such as the update check.
	 */
	final LiveWallpaper service = Robolectric.buildService(LiveWallpaper.class).create().get();
	final Bitmap screen;
	final SurfaceHolder surface = new FakeSurfaceHolder() {
		@Override
		public Canvas lockCanvas() {
			// A new Canvas is made each time, but always on the same bitmap, so every frame lands
			// in screen.
			return new Canvas(screen);
		}
	};
	final LiveWallpaper.ImagesEngine engine;

	WallpaperHost() {
		// The display is read at construction, so a qualifier changed afterwards does not resize
		// screen.
		Display display = ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screen = Bitmap.createBitmap(display.getWidth(), display.getHeight(), Bitmap.Config.ARGB_8888);
		// getSurfaceHolder is overridden because no host attaches the engine to a real surface.
		engine = service.new ImagesEngine() {
			@Override
			public SurfaceHolder getSurfaceHolder() {
				return surface;
			}
		};
	}

	/** The status bar's notification with this id, or null. */
	static Notification notification(int id) {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(id);
	}

	/** The same, waited for: the update check posts from its own thread. */
	static Notification awaitNotification(int id) throws InterruptedException {
		// It tries at most 100 times with 100 ms sleeps, about ten seconds, then returns null if
		// the notification is still absent.
		for (int tries = 0; tries < 100 && notification(id) == null; tries++)
			Thread.sleep(100);
		return notification(id);
	}
}
