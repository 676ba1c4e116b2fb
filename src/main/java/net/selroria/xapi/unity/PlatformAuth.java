/*
 * Bridges Google sign-in, done through a GoogleApiClient with the Plus API, to a Unity object
 * named GlobalScriptManager. init must run first to build the client with the singleton instance
 * as its listener. export_ConnectGooglePlay records the request code and then either connects or,
 * when already connected, starts a background token fetch; onConnected starts the same fetch. A
 * connection failure that has a resolution opens a resolution screen, whose result returns through
 * handleActivityResult and leads to a reconnect, while other failures send
 * onGooglePlayConnectFailed to Unity. These paths share state through static fields.
 */
package net.selroria.xapi.unity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class PlatformAuth implements 
GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

	static final String TAG = "dada.util.xapi"; 

	public static GoogleApiClient mGoogleApiClient = null;
	public static Activity mMainActivity = null;
	public static PlatformAuth instance = new PlatformAuth();
	/**
	 * Set by export_ConnectGooglePlay and sent back to Unity as a string in onGooglePlayConnected.
	 */
	public static int mAuthReqestCode = 0;
	
	private static final int REQUEST_RESOLVE_ERROR = 1001;
	/**
	 * Instance field on the singleton; it is true while a resolution screen is open, so further
	 * connection failures do not start a second one.
	 */
	private boolean mResolvingError = false;


	public static void init(Activity act){
		mMainActivity = act;
		mGoogleApiClient = new GoogleApiClient.Builder(mMainActivity)
		.addApi(Plus.API)
		.addScope(Plus.SCOPE_PLUS_LOGIN) 
		.addConnectionCallbacks(instance)
		.addOnConnectionFailedListener(instance)
		.build();

	}

	public static void export_ConnectGooglePlay(int nReqestCode ){
		Log.d(TAG, "export_ConnectGooglePlay =  " + nReqestCode);
		mAuthReqestCode = nReqestCode;

		// Without a prior init the client is null, the request does nothing, and Unity receives no
		// answer at all.
		if(mGoogleApiClient != null){
			if(mGoogleApiClient.isConnected()){	
				Log.d(TAG, "mGoogleApiClient is Connected");
				// The client is already connected, so no onConnected callback will come to start
				// the fetch; it is started here instead.
				new registerBackground(mMainActivity).execute(new String[]{null, null});
			}else{
				Log.d(TAG, "mGoogleApiClient ask Connected");
				// A successful connect ends in onConnected, which starts the token fetch; a failed
				// one ends in onConnectionFailed.
				mGoogleApiClient.connect();
			}
		}
	}	

	/**
	 * GoogleAuthUtil.getToken blocks on network I/O, so its callers run this through
	 * registerBackground. Any auth exception leaves the token empty, which is reported as a failed
	 * connection.
	 */
	public static void checkGetAuthToken(){
		Log.d(TAG, "sendAuthToUnity");
		String email = Plus.AccountApi.getAccountName(mGoogleApiClient);
		Log.d(TAG, "email= " + email);
		// Asks for an OAuth2 token with the Plus login scope for the account name read just above.
		String scope = "oauth2:https://www.googleapis.com/auth/plus.login";
		String oAuthToken = "";
		try
		{
			oAuthToken = GoogleAuthUtil.getToken(
					mMainActivity, 
					email, 
					scope);

		} catch (GooglePlayServicesAvailabilityException playEx) {
		} catch (UserRecoverableAuthException userAuthEx) {
		} catch (IOException transientEx) { 
		} catch (GoogleAuthException authEx) {
		}

		Log.d(TAG, "oAuthToken received =  " + !oAuthToken.equals(""));
		if(oAuthToken.equals("")){
			notfyConnectFailed();
		}else{
			notfyConnectSuccess(email,oAuthToken);
		}		
	}

	/**
	 * Three messages in a fixed order, token, then email, then the request code, so Unity has the
	 * credentials before the connected signal arrives.
	 */
	public static void notfyConnectSuccess(String strMail, String strAuthToken){
		UnityPlayer.UnitySendMessage("GlobalScriptManager", "onAuthTokenAns", strAuthToken);
		UnityPlayer.UnitySendMessage("GlobalScriptManager", "onAuthEmailAns", strMail);
		UnityPlayer.UnitySendMessage("GlobalScriptManager", "onGooglePlayConnected", Integer.toString(mAuthReqestCode));		
	}

	public static void notfyConnectFailed(){
		// No failure reason is passed on; Unity only learns that the connection failed.
		UnityPlayer.UnitySendMessage("GlobalScriptManager", "onGooglePlayConnectFailed","dummy");
	}

	public static void onStartActivity(){
	}
	public static void onStopActivity()
	{
	}

	/**
	 * Claims only request code 1001 and returns false for others, so the host can route those
	 * elsewhere. For example, 1001 with RESULT_OK reconnects unless a connect is already in
	 * progress or done, and 1001 with any other result reports failure.
	 */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_RESOLVE_ERROR) {
			// Reset before checking the result, so whatever the outcome, a later failure can open
			// a new resolution.
			instance.mResolvingError = false;
			if (resultCode == Activity.RESULT_OK) {
				// Make sure the app is not already connected or attempting to connect
				if (!mGoogleApiClient.isConnecting() &&
						!mGoogleApiClient.isConnected()) {
					mGoogleApiClient.connect();
				}
			} else {
				// The user left the resolution screen, so Unity learns of the failure.
				notfyConnectFailed();
			}

			return true;
		}

		return false;
	}

	public void onConnected(Bundle connectionHint) {
		Log.d(TAG, "onConnected ");

		new registerBackground(mMainActivity).execute(new String[]{null, null});
	}

	public void onConnectionSuspended(int cause) {
	}
	public void onConnectionFailed(ConnectionResult result) {
		// While a resolution screen is open, further failures are ignored here until
		// handleActivityResult clears the flag.
		if (!mResolvingError) {
			if (result.hasResolution()) {
				try {
					mResolvingError = true;
					// The answer reaches the host activity's onActivityResult with code 1001, and
					// it must be forwarded to handleActivityResult or mResolvingError stays true.
					result.startResolutionForResult(mMainActivity, REQUEST_RESOLVE_ERROR);

				} catch (IntentSender.SendIntentException e) {
					// There was an error with the resolution intent. Try again, and let a new
					// failure be handled.
					mResolvingError = false;
					if(mGoogleApiClient != null){
						mGoogleApiClient.connect();
					}
				}
			} else {
				notfyConnectFailed();
			}
		}
	}


}
