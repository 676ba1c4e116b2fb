// Stand-in for Google Play services' GCM client (GoogleCloudMessaging). The push server's messages
// arrive as com.google.android.c2dm.intent.RECEIVE broadcasts; GCM marks a message that is not a
// plain payload with a "message_type" extra.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
