package com.zenredex.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/** Receives a push message and hands it to GcmIntentService, holding a wake lock meanwhile. */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setComponent(new ComponentName(context.getPackageName(),
				GcmIntentService.class.getName()));
		startWakefulService(context, intent);
		setResultCode(Activity.RESULT_OK);
	}
}
