/*
 * A manual walk-through rather than a check: it asserts nothing and prints three lines. The order
 * matters. The update server must be up before the host creates the service, since creation starts
 * the update check, and it must stay up until notification 1 arrives.
 */
package ca.jaldavel.livewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Bitmap;

import example.updates.UpdatesServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: brings up the stand-in update server with a newer version of the app,
 * starts the wallpaper, shows it, scrolls one page, writes what it shows to
 * target/wallpaper.png, opens the settings screen and prints the notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		UpdatesServer server = new UpdatesServer();
		// Version 2 is newer than the app's own, which UpdatesTest treats as 1, so the server
		// answers with this update.
		server.release("YOUR_APP_NAME", 2, "Wallpaper update", "Version 2 is out", "http://updates.example/livewallpaper-2.apk");
		server.start();
		WallpaperHost host = new WallpaperHost();
		host.engine.onVisibilityChanged(true);
		host.engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, 0, 0);
		// The path is relative to the working directory, and the target folder must already exist
		// or FileOutputStream throws.
		try (FileOutputStream png = new FileOutputStream("target/wallpaper.png")) {
			host.screen.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("The wallpaper, as shown: target/wallpaper.png");
		System.out.println("Settings screen: " + Robolectric.buildActivity(LiveWallpaperSettings.class).setup().get().findPreference("listpref").getTitle());
		// This waits about ten seconds at most; if the update never posts, update is null and the
		// print below throws.
		Notification update = WallpaperHost.awaitNotification(1);
		server.stop();
		System.out.println("Notification: " + update.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
				+ update.extras.getCharSequence(Notification.EXTRA_TEXT) + " | tap opens "
				+ shadowOf(update.contentIntent).getSavedIntent().getDataString());
	}
}
