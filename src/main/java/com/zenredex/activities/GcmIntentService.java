package com.zenredex.activities;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sphinx.lolpics.R;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {

	/**
	 * Every notification uses this one id, so a new one replaces the one already shown.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type; only regular messages
			 * produce a notification.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// No separate thread is created here; the wake lock held by the
				// receiver keeps the device awake until the work is done.
				sendNotification(extras);
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(Bundle msg) {
		// Taken before the checks below, so it is set even when nothing is posted.
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (msg == null) {
			return;
		}
		// A message with no "type" extra posts nothing.
		if (msg.getString("type") == null) {
			return;
		} else {
			PendingIntent contentIntent = null;
			// Type "2" opens MyProfileActivity, and "3" opens the picture named by "picture_id" at
			// position 0 (FLAG_UPDATE_CURRENT, so a later push's picture replaces the earlier one's
			// in the shared PendingIntent). Any other type opens the main page. Case is ignored.
			if (msg.getString("type").equalsIgnoreCase("2")) {
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, MyProfileActivity.class), 0);
			} else if (msg.getString("type").equalsIgnoreCase("3")) {
				Intent intentImage = new Intent(this,
						ShowImageBaseActivity.class);
				intentImage.putExtra("picture_id", msg.getString("picture_id"));
				intentImage.putExtra("positionPushNotification", 0);
				intentImage.putExtra("from_activity", "PushNotification");
				contentIntent = PendingIntent.getActivity(this, 0,
						intentImage, PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				contentIntent = PendingIntent.getActivity(this, 0,
						new Intent(this, MainPageActivity.class), 0);
			}
			// Title and text come from the "title" and "subtitle" extras. BigTextStyle shows the
			// full subtitle when the notification is expanded.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					this).setSmallIcon(R.drawable.icon)
					.setContentTitle(msg.getString("title"))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(msg.getString("subtitle")))
					.setContentText(
							msg.getString("subtitle"));

			builder.setContentIntent(contentIntent);
			mNotificationManager.notify(NOTIFICATION_ID, builder.build());
		}
	}
}
