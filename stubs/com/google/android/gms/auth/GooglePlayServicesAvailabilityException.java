// Stand-in for Google Play services' GooglePlayServicesAvailabilityException (sign-in, not rebuilt
// here).
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
	public GooglePlayServicesAvailabilityException(String message) {
		super(message);
	}
}
