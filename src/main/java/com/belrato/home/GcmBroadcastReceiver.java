package com.belrato.home;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Gets GCM's pushes and the alarms of queued ones, and hands each to GCMIntentService with its
 * extras, holding a wake lock until the service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		// Retargets the received broadcast itself, so every GCM extra reaches GCMIntentService
		// unchanged.
		intent.setComponent(new ComponentName(context, GCMIntentService.class));
		startWakefulService(context, intent);
	}
}
