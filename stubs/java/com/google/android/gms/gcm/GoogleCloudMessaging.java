// Stand-in for Google Cloud Messaging (Play services, not served here). Nothing is received from a
// push service: a push arrives here as the broadcast that GcmBroadcastReceiver is declared for.
// register() hands out a registration id of this install that no push service knows.
package com.google.android.gms.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final String REGISTRATION_ID = UUID.randomUUID().toString();

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	/** The extra "message_type" of a received push; a plain message has none. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}

	public String register(String... senderIds) {
		return REGISTRATION_ID;
	}
}
