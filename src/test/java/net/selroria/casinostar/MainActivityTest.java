/*
 * Checks under Robolectric that MainActivity forwards notification extras to the game as JSON,
 * both at launch and on onNewIntent while running. It also checks that GlobalApplication tracks
 * the application context, the current activity and MainActivity's visibility across pause and
 * terminate. Two smaller tests cover KakaoToast showing its text and AdwordsHelper passing an
 * event to the conversion reporter, which is observed through its log tag.
 */
package net.selroria.casinostar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.widget.Toast;

import com.google.ads.conversiontracking.AdWordsConversionReporter;

import net.selroria.casinostar.ageauth.BaseActivity;
import net.selroria.casinostar.ageauth.GlobalApplication;
import net.selroria.casinostar.ageauth.KakaoToast;
import net.selroria.xapi.unity.AdwordsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * An otherwise empty BaseActivity subclass, giving a second activity whose resume and pause
	 * the tracking test can drive.
	 */
	static class Screen extends BaseActivity {
	}

	/**
	 * Uses the extras Xapi.onNewIntent reads, which are "reqcode" and "param".
	 */
	static Intent notificationTap(int reqcode, String param) {
		return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("reqcode", reqcode).putExtra("param", param);
	}

	@Test
	public void launchFromNotificationReachesUnity() {
		// A plain launch has no reqcode, so nothing is sent. Only the second launch below adds a
		// message.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(Unity.messages("onNewIntent").isEmpty());

		Robolectric.buildActivity(MainActivity.class, notificationTap(2, "event-7")).setup();
		// The keys appear in the order Xapi.json puts them: reqcode, then param.
		assertEquals("[{\"reqcode\":2,\"param\":\"event-7\"}]", Unity.messages("onNewIntent").toString());
	}

	@Test
	public void newIntentWhileRunningReachesUnity() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Intent tap = notificationTap(3, "sale");
		controller.newIntent(tap);
		// The test expects the running activity's getIntent to return the new intent.
		assertSame(tap, controller.get().getIntent());
		assertEquals("[{\"reqcode\":3,\"param\":\"sale\"}]", Unity.messages("onNewIntent").toString());
	}

	@Test
	public void tracksVisibleAndCurrentActivity() {
		Application app = RuntimeEnvironment.getApplication();
		assertSame(app, GlobalApplication.getGlobalApplicationContext());

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(MainActivity.getIsActivityVisible());
		assertSame(main.get(), GlobalApplication.getCurrentActivity());

		ActivityController<Screen> screen = Robolectric.buildActivity(Screen.class).setup();
		assertSame(screen.get(), GlobalApplication.getCurrentActivity());
		// Pausing MainActivity clears its visibility, but Screen stays the current activity, since
		// Screen has resumed since then.
		main.pause();
		assertFalse(MainActivity.getIsActivityVisible());
		assertSame("a paused activity clears only its own slot", screen.get(), GlobalApplication.getCurrentActivity());
		screen.pause();
		assertNull(GlobalApplication.getCurrentActivity());

		// After onTerminate, the application context accessor is expected to throw
		// IllegalStateException.
		app.onTerminate();
		try {
			GlobalApplication.getGlobalApplicationContext();
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void makeToastShowsText() {
		Toast toast = KakaoToast.makeToast(RuntimeEnvironment.getApplication(), "Welcome back", Toast.LENGTH_SHORT);
		assertSame(toast, ShadowToast.getLatestToast());
		assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void adwordsEventReachesReporter() {
		Robolectric.buildActivity(MainActivity.class).setup();
		AdwordsHelper.export_AdwordsEvent("987654321", "purchase_label");
		// Reads the first log line under the reporter's tag. Only the prefix with the conversion
		// id and label is checked, and the rest of the line is not.
		String report = ShadowLog.getLogsForTag(AdWordsConversionReporter.TAG).get(0).msg;
		assertTrue(report, report.startsWith("conversion 987654321 label purchase_label "));
	}
}
