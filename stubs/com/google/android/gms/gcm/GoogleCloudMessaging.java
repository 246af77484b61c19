/*
 * Stand-in for Google Play services' GoogleCloudMessaging, which no registry serves. It holds
 * only what the app calls: the type of a received message, as the intent carries it.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	private static GoogleCloudMessaging instance;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging();
		return instance;
	}

	// null when the intent names no type
	public String getMessageType(Intent intent) {
		// The Play services class gives "gcm" here instead of null.
		return intent.getStringExtra("message_type");
	}
}
