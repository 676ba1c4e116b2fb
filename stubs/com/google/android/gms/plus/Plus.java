// Stand-in for Google Play services' Plus API (sign-in, not rebuilt here): the account name is the
// Google account the client connected with.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public class Plus {
	public static final Object API = "Plus.API";
	public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
	public static final Accounts AccountApi = new Accounts();

	public static class Accounts {
		public String getAccountName(GoogleApiClient client) {
			return client.getAccountName();
		}
	}
}
