/*
 * Tests of the service's network side against the local UpdatesServer. They cover the update check
 * at start, which posts notification 1, the ad check, which posts notification 0, and the two
 * timers the service starts and must stop. The server is started before and stopped after every
 * test, so each test sets only the release or ad it needs before creating the service.
 */
package ca.jaldavel.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import example.updates.UpdatesServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
	/**
	 * JUnit makes a new instance per test, so each test gets a fresh server with no releases and
	 * no ad.
	 */
	private final UpdatesServer server = new UpdatesServer();

	@Before
	public void startServer() throws Exception {
		server.start();
	}

	@After
	public void stopServer() {
		// Stopping frees port 80 for the next test's server.
		server.stop();
	}

	@Test
	public void aNewerVersionOnTheServerPostsTheUpdateNotificationAtStart() throws Exception {
		server.release("YOUR_APP_NAME", 2, "Update", "Version 2 is out", "http://updates.example/v2.apk");
		Robolectric.buildService(LiveWallpaper.class).create();
		// The check at create posts from its own thread, so the test polls for the notification.
		Notification update = WallpaperHost.awaitNotification(1);
		assertEquals("Update", update.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Version 2 is out", update.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("http://updates.example/v2.apk", shadowOf(update.contentIntent).getSavedIntent().getDataString());
	}

	@Test
	public void theAppsOwnVersionPostsNothing() throws Exception {
		server.release("YOUR_APP_NAME", 1, "Update", "Version 1 is out", "http://updates.example/v1.apk");
		// Calling updateCheck directly runs a check on the test thread, so the absence of
		// notification 1 right after it is meaningful. Version 1 is not below the released 1, so
		// the server answers noUpdates.
		Robolectric.buildService(LiveWallpaper.class).create().get().updateCheck();
		assertNull(WallpaperHost.notification(1));
	}

	@Test
	public void anAdPostsNotificationZeroAndNoAdOrOneWithoutAWebUrlPostsNothing() throws Exception {
		LiveWallpaper service = Robolectric.buildService(LiveWallpaper.class).create().get();
		service.getAds();
		assertNull(WallpaperHost.notification(0));
		// This ad has two fields only and so no url, and nothing may be posted.
		server.ad("Ad", "Without a url");
		service.getAds();
		assertNull(WallpaperHost.notification(0));
		// A file url is not a web url and is refused.
		server.ad("Ad", "A file", "file:///sdcard/pack.apk", 2);
		service.getAds();
		assertNull(WallpaperHost.notification(0));
		server.ad("Ad", "A wallpaper pack", "http://ads.example/pack", 2);
		service.getAds();
		assertEquals("A wallpaper pack", WallpaperHost.notification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void destroyingTheServiceEndsItsTimers() throws Exception {
		List<Thread> before = new ArrayList<>(Thread.getAllStackTraces().keySet());
		ServiceController<LiveWallpaper> service = Robolectric.buildService(LiveWallpaper.class).create();
		List<Thread> timers = new ArrayList<>(Thread.getAllStackTraces().keySet());
		timers.removeAll(before);
		// java.util.Timer names its threads Timer-N, so other threads the service starts are not
		// counted.
		timers.removeIf(thread -> !thread.getName().startsWith("Timer-"));
		service.destroy();
		// The threads were gathered right after create, so exactly two timers must have started
		// there.
		assertEquals(2, timers.size());
		for (Thread timer : timers) {
			// Each timer gets five seconds to end after destroy.
			timer.join(5000);
			assertFalse(timer.isAlive());
		}
	}
}
