package ca.jaldavel.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import example.updates.UpdatesServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
	private final UpdatesServer server = new UpdatesServer();

	@Before
	public void startServer() throws Exception {
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void aNewerVersionOnTheServerPostsTheUpdateNotificationAtStart() throws Exception {
		server.release("YOUR_APP_NAME", 2, "Update", "Version 2 is out", "http://updates.example/v2.apk");
		Robolectric.buildService(LiveWallpaper.class).create();
		Notification update = WallpaperHost.awaitNotification(1);
		assertEquals("Update", update.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Version 2 is out", update.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("http://updates.example/v2.apk", shadowOf(update.contentIntent).getSavedIntent().getDataString());
	}

	@Test
	public void theAppsOwnVersionPostsNothing() throws Exception {
		server.release("YOUR_APP_NAME", 1, "Update", "Version 1 is out", "http://updates.example/v1.apk");
		Robolectric.buildService(LiveWallpaper.class).create().get().updateCheck();
		assertNull(WallpaperHost.notification(1));
	}

	@Test
	public void anAdPostsNotificationZeroAndNoAdOrOneWithoutAUrlPostsNothing() throws Exception {
		LiveWallpaper service = Robolectric.buildService(LiveWallpaper.class).create().get();
		service.getAds();
		assertNull(WallpaperHost.notification(0));
		server.ad("Ad", "Without a url");
		service.getAds();
		assertNull(WallpaperHost.notification(0));
		server.ad("Ad", "A wallpaper pack", "http://ads.example/pack", 2);
		service.getAds();
		assertEquals("A wallpaper pack", WallpaperHost.notification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
