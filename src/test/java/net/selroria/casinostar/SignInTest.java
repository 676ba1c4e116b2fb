/*
 * These tests call PlatformAuth.export_ConnectGooglePlay with a request code and read the game's
 * answers from the log through Unity.await. The device's accounts and tokens are set in
 * Robolectric's AccountManager. GoogleApiClient takes the first Google account it finds, or fails,
 * offering the account chooser. A successful connect reaches the game in this order:
 * onGooglePlayConnected with the request code, then onAuthTokenAns, then onAuthEmailAns.
 */
package net.selroria.casinostar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import net.selroria.xapi.unity.PlatformAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowActivity;

/** Google sign-in as the game asks for it, with the device's accounts as its input. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * This must be exactly the scope the app asks for. The token is stored per scope, so a
	 * different string would leave blockingGetAuthToken with no token.
	 */
	static final String SCOPE = "oauth2:https://www.googleapis.com/auth/plus.login";
	final Account player = new Account("player@example.com", "com.google");
	MainActivity activity;
	AccountManager accounts;

	@Before
	public void startApp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		accounts = AccountManager.get(activity);
	}

	/**
	 * A null token adds the account without a token. GoogleAuthUtil.getToken then throws
	 * GoogleAuthException.
	 */
	void addPlayer(String token) {
		shadowOf(accounts).addAccount(player);
		if (token != null) {
			accounts.setAuthToken(player, SCOPE, token);
		}
	}

	/**
	 * await returns the latest message, so after a second connect the code checked is the new one,
	 * not 7.
	 */
	void assertConnected(String code) throws InterruptedException {
		assertEquals(code, Unity.await("onGooglePlayConnected"));
		assertEquals("ya29.token", Unity.await("onAuthTokenAns"));
		assertEquals("player@example.com", Unity.await("onAuthEmailAns"));
	}

	@Test
	public void accountWithTokenConnects() throws Exception {
		addPlayer("ya29.token");
		PlatformAuth.export_ConnectGooglePlay(7);
		assertConnected("7");
	}

	@Test
	public void accountWithoutTokenFails() throws Exception {
		addPlayer(null);
		PlatformAuth.export_ConnectGooglePlay(7);
		// A failure always reaches the game as the text "dummy", whatever went wrong.
		assertEquals("dummy", Unity.await("onGooglePlayConnectFailed"));
		assertTrue(Unity.messages("onGooglePlayConnected").isEmpty());
	}

	@Test
	public void connectingAgainFetchesTheTokenInTheBackground() throws Exception {
		// AsyncTask work is held in this executor until runAll, which shows that the token is
		// fetched off the caller's thread.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		addPlayer("ya29.token");
		PlatformAuth.export_ConnectGooglePlay(7);
		// Looping the main thread runs the connect callback, and that callback queues the token
		// task.
		Unity.idleUntil(background::hasQueuedTasks);
		background.runAll();
		assertConnected("7");

		PlatformAuth.export_ConnectGooglePlay(8);
		// Before runAll there is still only the answer to request 7.
		assertEquals("the caller's thread fetches nothing", 1, Unity.messages("onGooglePlayConnected").size());
		background.runAll();
		assertConnected("8");
	}

	@Test
	public void cancelledChooserFails() throws Exception {
		ShadowActivity shadow = shadowOf(activity);
		// No account has been added, so the connection fails and the app starts the chooser
		// through startIntentSenderForResult.
		PlatformAuth.export_ConnectGooglePlay(9);
		Unity.idleUntil(() -> shadow.getLastIntentSenderRequest() != null);
		shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
		assertEquals("dummy", Unity.await("onGooglePlayConnectFailed"));
	}

	@Test
	public void noAccountStartsChooserThenConnects() throws Exception {
		ShadowActivity shadow = shadowOf(activity);
		PlatformAuth.export_ConnectGooglePlay(9);
		Unity.idleUntil(() -> shadow.getLastIntentSenderRequest() != null);
		assertTrue(Unity.messages("onGooglePlayConnectFailed").isEmpty());

		// The account is added before the OK result, so the retried connect finds it.
		addPlayer("ya29.token");
		shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
		assertConnected("9");
	}
}
