package com.belrato.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The start (see README): runs the app under Robolectric as a user meets it. gold starts and goes
 * to the background, then a GCM push with the extras of -Dpush (key=value&key=value) reaches the
 * receiver and the service; whether the receiver's wake lock is still held, each notification posted
 * and each alarm scheduled are printed, and the progress of a card timer each second.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// gold is left in the background so that game-play types are not dropped.
		Robolectric.buildActivity(gold.class).setup().pause().stop();
		// Robolectric's clock is set to real time, so ts=now matches it and the hour window
		// follows the wall clock: a push sent between 23:00 and 9:00 is queued.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (String pair : System.getProperty("push", "").split("&")) {
			// A limit of 2 keeps any further '=' in the value.
			String[] keyValue = pair.split("=", 2);
			// "now" stands for the time of sending, in ms, as the server gives it in ts
			if (keyValue.length == 2)
				push.putExtra(keyValue[0], keyValue[1].equals("now") ? String.valueOf(System.currentTimeMillis()) : keyValue[1]);
		}
		System.out.println("push " + push.getExtras());
		app.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// The same manual run of the recorded service start as PushTest.deliver.
		Robolectric.buildIntentService(GCMIntentService.class, started).create().get().onHandleIntent(started);
		// Gives the worker thread time to post a card timer.
		Thread.sleep(500);
		System.out.println("wake lock " + (ShadowPowerManager.getLatestWakeLock().isHeld() ? "held" : "released"));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		StatusBarNotification[] posted = notifications.getActiveNotifications();
		for (StatusBarNotification sbn : posted) {
			Notification n = sbn.getNotification();
			System.out.println("notification id " + sbn.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
					+ (n.getLargeIcon() != null ? ", large icon" : ", no large icon")
					+ (n.contentView.getLayoutId() == R.layout.notification_card ? ", custom view" : ", no custom view"));
		}
		if (posted.length == 0)
			System.out.println("no notification");
		// A type-7 card timer: its progress, each second, until id 3 is cancelled.
		for (int second = 0; push.hasExtra("timer") && second < 60; second++) {
			Notification timer = shadowOf(notifications).getNotification(3);
			if (timer == null) {
				System.out.println("id 3 cancelled");
				break;
			}
			ProgressBar progress = timer.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.progressBar1);
			System.out.println("id 3 progress " + progress.getProgress() + " of " + progress.getMax());
			Thread.sleep(1000);
		}
		// A queued push shows up here as an alarm that starts the service.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			System.out.println("alarm at " + new Date(alarm.getTriggerAtMs()) + " for " + shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
