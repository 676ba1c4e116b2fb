// Stand-in for Google Play services' GoogleApiClient (sign-in, not rebuilt here). It connects with
// the first Google account on the device (Android's AccountManager); with none, the connection
// fails with the account chooser as its resolution. Callbacks arrive on the main thread.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(android.os.Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final GoogleApiClient mClient;

		public Builder(Context context) {
			mClient = new GoogleApiClient(context);
		}

		/**
		 * In this stub, addApi and addScope ignore their argument. In Play services, the client is
		 * built with the APIs and scopes it is given.
		 */
		public Builder addApi(Object api) {
			return this;
		}

		public Builder addScope(String scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mClient.mCallbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			mClient.mFailedListener = listener;
			return this;
		}

		public GoogleApiClient build() {
			return mClient;
		}
	}

	private final Context mContext;
	private ConnectionCallbacks mCallbacks;
	private OnConnectionFailedListener mFailedListener;
	private boolean mConnecting;
	private String mAccountName;

	private GoogleApiClient(Context context) {
		mContext = context;
	}

	public void connect() {
		mConnecting = true;
		// connect posts its work even when the client is already connected.
		new Handler(Looper.getMainLooper()).post(() -> {
			mConnecting = false;
			Account[] accounts = AccountManager.get(mContext).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
			if (accounts.length > 0) {
				mAccountName = accounts[0].name;
				mCallbacks.onConnected(null);
			} else {
				PendingIntent chooser = PendingIntent.getActivity(mContext, 0, AccountManager.newChooseAccountIntent(null,
						null, new String[] { GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE }, null, null, null, null), 0);
				mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, chooser));
			}
		});
	}

	public boolean isConnected() {
		return mAccountName != null;
	}

	public boolean isConnecting() {
		return mConnecting;
	}

	public String getAccountName() {
		return mAccountName;
	}
}
