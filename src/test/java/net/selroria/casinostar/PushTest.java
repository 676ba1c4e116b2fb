/*
 * These tests send push messages to the app the way GCM delivers them: as a RECEIVE broadcast
 * addressed to the app's package, carrying string extras. The receiver then starts
 * GcmIntentService. Robolectric does not run started services by itself, so each push builds that
 * service and runs it by hand. The test then reads whatever notification was posted under
 * GcmIntentService.NOTIFICATION_ID. Anything the game receives shows up in the log, and the tests
 * read it back through Unity.messages.
 */
package net.selroria.casinostar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/** GCM messages, sent as the push server sends them, through the receiver and the service. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	final Application app = RuntimeEnvironment.getApplication();
	final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	final ShadowNotificationManager notifications = shadowOf(manager);

	/**
	 * Every extra is put as a String, reqcode included. A null argument still puts the key, with a
	 * null value.
	 */
	Intent message(String reqcode, String title, String content, String param) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("reqcode", reqcode)
				.putExtra("title", title).putExtra("content", content).putExtra("param", param);
	}

	/** Broadcasts message as GCM does, and runs the service that the receiver starts; returns the notification shown. */
	Notification push(Intent message) {
		// The broadcast sits queued on the main looper until idle delivers it to the receiver,
		// which then starts the service.
		app.sendBroadcast(message);
		shadowOf(app.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// This fails if the receiver started any service other than GcmIntentService.
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
		// Gives null when nothing was posted under that id; the negative cases below rely on this.
		return notifications.getNotification(GcmIntentService.NOTIFICATION_ID);
	}

	@Test
	public void bigTextNotificationOpensMainActivity() {
		Notification shown = push(message("2", "Bonus", "Your daily bonus is ready", "bonus-1"));
		assertEquals("Bonus", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your daily bonus is ready", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

		// getSavedIntent unwraps the Intent that the PendingIntent will fire when the notification
		// is tapped.
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		Robolectric.buildActivity(MainActivity.class, tap).setup();
		// The string "2" comes out as the JSON number 2, so the app parses reqcode before passing
		// it to the game.
		assertEquals("[{\"reqcode\":2,\"param\":\"bonus-1\"}]", Unity.messages("onNewIntent").toString());
	}

	@Test
	public void pictureNotificationReplacesTextOne() throws Exception {
		// The path is resolved against the working directory, so the test has to run from the
		// module's directory.
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/event.png", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/event.png";
			// param carries the image URL. The first notification is posted as plain text, with no
			// picture yet.
			Notification text = push(message("3", "Event", "Double coins today", url));
			assertEquals("Double coins today", text.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			assertNull(text.extras.get(Notification.EXTRA_PICTURE));

			// The picture is fetched asynchronously, so the test loops the main looper until the
			// same notification id has gained one.
			Unity.idleUntil(() -> notifications.getNotification(GcmIntentService.NOTIFICATION_ID).extras.get(Notification.EXTRA_PICTURE) != null);
			Notification picture = notifications.getNotification(GcmIntentService.NOTIFICATION_ID);
			assertEquals("Event", picture.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			// A count of one shows the picture notification replaced the text one rather than
			// being added beside it.
			assertEquals(1, notifications.size());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void textNotificationOnlyForTitledPlainMessages() {
		Notification shown = push(message("1", "Hello", "Come back and play", null));
		assertEquals("Hello", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come back and play", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// getIntExtra only finds an int, so a reqcode stored as the string "1" would read as 0
		// here.
		assertEquals(1, shadowOf(shown.contentIntent).getSavedIntent().getIntExtra("reqcode", 0));
		// Without this, push would still find the earlier notification under the same id, and the
		// null checks below would fail.
		manager.cancelAll();

		// A message with no title posts nothing.
		assertNull(push(message("1", null, "No title", null)));
		// Any message_type other than the plain "gcm" type posts nothing.
		assertNull(push(message("1", "Deleted", "Not a message", null).putExtra("message_type", "deleted_messages")));
	}

	@Test
	public void clearAllNotificationsRemovesThem() {
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNotNull(push(message("1", "Hello", "Come back and play", null)));
		GcmIntentService.clearAllNotifications();
		// Both the count and the list are checked, so the notification cannot be left behind
		// through either view.
		assertEquals(0, notifications.size());
		assertTrue(notifications.getAllNotifications().isEmpty());
	}
}
