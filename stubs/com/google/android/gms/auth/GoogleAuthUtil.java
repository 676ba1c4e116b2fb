// Stand-in for Google Play services' GoogleAuthUtil (sign-in, not rebuilt here): the token of a
// Google account on the device comes from Android's AccountManager.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		String token;
		try {
			token = AccountManager.get(context).blockingGetAuthToken(new Account(accountName, GOOGLE_ACCOUNT_TYPE), scope, true);
		} catch (android.accounts.OperationCanceledException | android.accounts.AuthenticatorException e) {
			throw new GoogleAuthException(e.toString());
		}
		if (token == null) {
			throw new GoogleAuthException("No token for " + accountName + " and " + scope);
		}
		return token;
	}
}
