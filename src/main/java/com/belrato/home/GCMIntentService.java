/*
 * Turns push messages into status-bar notifications, then shows them at once, drops them, or
 * reschedules them with AlarmManager when they arrive outside an allowed hour window.
 * onHandleIntent checks the numeric "typenew" extra and builds a NotificationCompat notification
 * whose tap intent carries a JSON summary of the payload as its data URI. It can add a cached or
 * downloaded profile picture and a three-card RemoteViews layout, which setShow and setCardData
 * fill. The builder and manager sit in static fields so the countdown thread in updateUserTimer
 * can rebuild and repost notification id 3 every second. Each early return and the normal end call
 * GcmBroadcastReceiver.completeWakefulIntent.
 */
package com.belrato.home;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class GCMIntentService extends IntentService{

	/**
	 * Static so the static timer thread in updateUserTimer can rebuild notifications; each new
	 * message replaces both values.
	 */
	private static NotificationCompat.Builder builder;
	private static NotificationManager mManager;
	public static final String TAG = GCMIntentService.class.getName();
	/**
	 * Compared with param8 to choose the picture source: "1" picks the per-user graph URL, "0"
	 * adds the "avatar_" prefix to the file name.
	 */
	private static String FB = "1";
	private static String ANON = "0";
	/**
	 * Set to true when a broadcast-type notification is posted on id 3 and to false just before a
	 * countdown starts; the countdown thread stops when it sees true.
	 */
	public static boolean received_next_notif = false;
	/**
	 * Saved in onHandleIntent because the static timer thread has no Context for building its
	 * sound URI.
	 */
	public static String package_name = "";
	public GCMIntentService() {
		// The IntentService constructor argument only names the worker thread.
		super(gold.SENDER_ID);
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time. Both regular GCM messages and
	 * intents without a message type are handled.
	 */
	protected void onHandleIntent(Intent intent) {
		
		if(intent!=null){

		package_name = getPackageName();
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		if (extras != null && !extras.isEmpty()
				&& (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType) || messageType == null)) {
				
				// The regex only allows digits, so signs and blanks end here. A digit string too
				// large for int, such as "99999999999", passes the regex and is caught by parseInt
				// below.
				if(!extras.containsKey("typenew") || !extras.getString("typenew").matches("\\d+")) {
					GcmBroadcastReceiver.completeWakefulIntent(intent);
					return;
				}
				
				int type=0;
				try{
					type = Integer.parseInt(extras.getString("typenew"));
				}catch(Exception e){
					GcmBroadcastReceiver.completeWakefulIntent(intent);
					return;
				}

				// Type 0 posts nothing and goes straight to completeWakefulIntent at the end.
				if (type > 0) {

					String title = extras.getString("title");
					String text = extras.getString("text");
					String param1 = extras.getString("param1");
					String param2 = extras.getString("param2");
					String param3 = extras.getString("param3");
					String param4 = extras.getString("param4");
					String param5 = extras.getString("param5");
					String param6 = extras.getString("param6");
					String action = "";
					if (extras.containsKey("action"))
						action = extras.getString("action");
					String param8 = extras.getString("param8");

					builder = new NotificationCompat.Builder(this)
							.setSmallIcon(R.drawable.icon).setContentTitle(title)
							.setContentText(text);
					mManager = (NotificationManager) getApplicationContext()
							.getSystemService(Context.NOTIFICATION_SERVICE);

					// Tapping the notification opens the gold activity with the payload summary as
					// intent data.
					Intent myIntent = new Intent(getApplicationContext(),gold.class);
					Time now = new Time();
					now.setToNow();

					// A null value removes that key from a JSONObject, so missing extras do not
					// appear in the data URI. param4 and param6 are never added.
					JSONObject paramList = new JSONObject();
					try {
						paramList.put("notifType", "push");
						paramList.put("title", title);
						paramList.put("text", text);
						paramList.put("param1", param1);
						paramList.put("param2", param2);
						paramList.put("param3", param3);
						paramList.put("param5", param5);
						paramList.put("type", type);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					// CLEAR_TOP with SINGLE_TOP delivers the intent to an instance of the activity
					// already on the stack instead of stacking a new one.
					myIntent.setData(Uri.parse(paramList.toString()));
					myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP| Intent.FLAG_ACTIVITY_CLEAR_TOP);

					PendingIntent pendingNotificationIntent = PendingIntent.getActivity(getApplicationContext(), 5,myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					Intent ignore = new Intent("com.teen.patti.gold.ACTION_IGNORE");
					ignore.putExtra("param4", param4);
					ignore.putExtra("param5", param5);
					PendingIntent.getBroadcast(this, 100,ignore, PendingIntent.FLAG_UPDATE_CURRENT);

					Intent leave = new Intent("com.teen.patti.gold.ACTION_LEAVE");
					leave.putExtra("param4", param4);
					PendingIntent.getBroadcast(this, 100,leave, PendingIntent.FLAG_UPDATE_CURRENT);

					// A picture is only attached when param6 is neither empty nor "0". Anonymous
					// senders are stored as "avatar_<id>.jpg".
					if (!param6.equals("")&&!param6.equals("0")) {
						if(param8.equals(ANON)){
							param6 = "avatar_"+param6;
						}
						File imgFile = new File(getApplicationContext().getFilesDir().getPath()+ "/profilePic/" + param6 + ".jpg");
						Bitmap bmp = null;

						// A param6 containing path parts such as "../x" resolves outside
						// profilePic, so no file is read or written and no large icon is set.
						if (!isInProfilePicDir(imgFile)) {
							bmp = null;
						}
						else if (!imgFile.exists()) {//check for file download
							if(param8.equals(FB)){
								bmp = getBitmapFromURL("https://graph.facebook.com/"+ param6+ "/picture?type=normal&height=150&width=150",param6);
							}
							else
							bmp = getBitmapFromURL("https://cdn.example/assets/avatars/avatar_1.jpg",param6);
						} 
						else {
							bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
						}
						if(bmp!=null)
							builder.setLargeIcon(bmp);
					}

					builder.setContentIntent(pendingNotificationIntent);
					Notification notification = builder.build();

					int customLayout = 0;
					RemoteViews contentView = null;
					int customLayoutExpanded = 0;
					RemoteViews contentViewExpanded = null;
					String card = null;

					// When param7 is present, both card layouts are filled from its
					// comma-separated card values. These views are only attached to a notification
					// by the type-7 countdown.
					if (extras.containsKey("param7")) {
						card = extras.getString("param7");
						customLayout = R.layout.notification_card;
						customLayoutExpanded = R.layout.notification_card_expanded;
						contentView = new RemoteViews(getPackageName(), customLayout);
						contentViewExpanded = new RemoteViews(getPackageName(), customLayoutExpanded);
						setShow(contentView, contentViewExpanded, card);
					}

					// Auto-cancel removes the notification when the user taps it.
					if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != Notification.FLAG_AUTO_CANCEL) {
						notification.flags |= Notification.FLAG_AUTO_CANCEL;
					}

					// Broadcast types 6–11 only vibrate and blink. Every other type also plays the
					// bundled "complete" sound.
					if (!isBroadcastNotif(type)) {
						notification.defaults |= Notification.DEFAULT_VIBRATE| Notification.DEFAULT_LIGHTS;
						notification.sound = Uri.parse("android.resource://"+ getPackageName()+ "/" + R.raw.complete);
					} else {
						notification.defaults |= Notification.DEFAULT_VIBRATE| Notification.DEFAULT_LIGHTS;
					
					}

					// Nothing is posted while the app is in the foreground or a payment is in
					// progress.
					if (!gold.is_app_on_foreground && !gold.is_payment_in_progress) {
					// Broadcast types are dropped unless the app is in the background and the user
					// has not left the game.
					if ((!gold.is_app_on_background || gold.user_leave_game) && isBroadcastNotif(type))
					{
						GcmBroadcastReceiver.completeWakefulIntent(intent);
						return;
					}
					// Types 999, 2 and 6–11 are shown at once, whatever the hour. All other types
					// are subject to the hour window below.
					if (type==999||type == 2|| isBroadcastNotif(type)) {// do not queue intent
						String stats_type;
						if(extras.containsKey("custom_type")){
							stats_type = extras.getString("custom_type");
						}
						else
						{
							stats_type = String.valueOf(type);
						}
						String notif_type = "";
						
						// Maps the type to the label sent with the display stats. Types with no
						// match keep an empty label.
						if(isBroadcastNotif(type)){
							notif_type = "game_play_notification";
						}
						else if(type == gold.PUSH_NOTIF_INSTALL){
							notif_type = "install_notification";
						}
						else if(type == gold.PUSH_NOTIF_WIN){
							notif_type= "win_notification";
						}
						else if(type == gold.PUSH_NOTIF_INVITE){
							notif_type= "invite_notification";
						}
						else if(type == gold.PUSH_NOTIF_BANK_ROBBERY){
							notif_type="BRcode_enter_notification";
							// Bank-robbery messages send one more display event before the two
							// common ones.
							gold.statsCountBackground("push_notif_display", 1, notif_type, param5, "", "", "");
						}

						gold.statsCountBackground("push_notif", 1, "display", notif_type, "success", param5, param4);
						gold.statsCountBackground("push_notif_display",1, stats_type,  param5, param4, "", param4);

						// Broadcast types replace one another on id 3 and other immediate types
						// share id 2. Type 7 is only posted through the countdown, and only when a
						// card layout and a "timer" extra are present.
						if (type != 7) {
							if (isBroadcastNotif(type)) {
								received_next_notif = true;
								mManager.notify(3, notification);
							} else {
								mManager.notify(2, notification);
							}
						} else if (customLayout != 0 && customLayoutExpanded != 0 && extras.containsKey("timer")) {
							received_next_notif = false;
							// seconds elapsed since the server sent the message
							long start_time = (System.currentTimeMillis() - Long.parseLong(extras.getString("ts"))) / 1000;
							if (start_time < 0)
								start_time = 0;
							// "timer" is in milliseconds; 30000 becomes 30 seconds. time_remaining
							// is then 30 − 4 + now, the epoch second when the countdown ends.
							int timer = Integer.parseInt(extras.getString("timer")) / 1000;
							try {
								paramList.put("time_remaining", timer - start_time + System.currentTimeMillis() / 1000);
								myIntent.setData(Uri.parse(paramList.toString()));
								// The tap intent is rebuilt so its data includes time_remaining,
								// and both Join buttons launch it too.
								PendingIntent pendingNotificationIntent1 = PendingIntent.getActivity(getApplicationContext(), 5, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
								builder.setContentIntent(pendingNotificationIntent1);
								contentView.setOnClickPendingIntent(R.id.joinButton, pendingNotificationIntent1);
								contentViewExpanded.setOnClickPendingIntent(R.id.JoinButton, pendingNotificationIntent1);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// The thread starts the progress bar at the seconds already elapsed,
							// so the bar matches the time left.
							updateUserTimer(contentView, contentViewExpanded, R.id.progressBar1, timer, (int) start_time);
						}
						
					} else {
						// Default display window is 9:00 to 23:00. Keys in the baseConfig.json
						// asset override it, and a failed read or parse keeps the defaults.
						int notification_start=9;
						int notification_end=23;
						try{
							InputStream is = getApplicationContext().getResources().getAssets().open("baseConfig.json");
							// available() is used as the full size of the asset, and the whole
							// file is read in one call.
							int size = is.available();
							byte[] buffer = new byte[size];
							is.read(buffer);
							is.close();

							String json = new String(buffer, "UTF-8");

							JSONObject BASE_CONFIG = new JSONObject(json);
							if(BASE_CONFIG.has("notification_time_range_start"))
								notification_start = BASE_CONFIG.getInt("notification_time_range_start");
							if(BASE_CONFIG.has("notification_time_range_end"))
								notification_end = BASE_CONFIG.getInt("notification_time_range_end");

						} catch (IOException ex) {
							ex.printStackTrace();
						}catch (JSONException e) {
							e.printStackTrace();
						}

						// The window includes the start hour and excludes the end hour: with 9 and
						// 23, 8:59 is outside and 22:59 is inside.
						if((now.hour >= notification_start && now.hour < notification_end)){
							String stats_type;
							if(extras.containsKey("custom_type")){
								stats_type = extras.getString("custom_type");
							}
							else
							{
								stats_type = String.valueOf(type);
							}
							String notif_type = "";
							if(isBroadcastNotif(type)){
								notif_type = "game_play_notification";
							}
							else if(type == gold.PUSH_NOTIF_INSTALL){
								notif_type= "install_notification";
							}
							else if(type == gold.PUSH_NOTIF_WIN){
								notif_type= "win_notification";
							}
							else if(type == gold.PUSH_NOTIF_INVITE){
								notif_type= "invite_notification";
							}
							else if(type == gold.PUSH_NOTIF_BANK_ROBBERY){
								notif_type="BRcode_enter_notification";
								gold.statsCountBackground("push_notif_display",1, notif_type, param5, "", "", "");
							}

							gold.statsCountBackground("push_notif",1, "display",  notif_type, "success", param5, param4);
							gold.statsCountBackground("push_notif_display",1, stats_type,  param5, param4, "", param4);
							mManager.notify(1, notification);

						}
						else{
							// outside the allowed hours: delay (in minutes) until the start hour
							int minutes_delay = 0;
							// At the end hour the delay runs to midnight and then to the start
							// hour. Example at 23:40: (60 − 40) + 9 × 60 = 560 minutes, which is
							// 09:00. Before the start hour, 2:15 gives 45 + (9 − 2 − 1) × 60 = 405
							// minutes, also 09:00.
							if(now.hour == notification_end)
								minutes_delay = (60 - now.minute) + (notification_start * 60);
							else
								minutes_delay = (60 - now.minute) + (notification_start - now.hour -1) * 60;

							// Minutes are converted to seconds. The whole extras bundle is
							// rescheduled, so the message is handled again later with the same
							// fields.
							queuePushNotif(extras,minutes_delay*60);
						}
						}
					}
				
					}
			}	
		GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}


	/**
	 * card holds at least three comma-separated ints, such as "0,13,51". All three card backs
	 * start hidden, and only a -2 value makes a back visible again through setBlind.
	 */
	private static void setShow(RemoteViews contentView,
			RemoteViews contentViewExpanded, String card) {
		contentView.setViewVisibility(R.id.cardback1, View.INVISIBLE);
		contentView.setViewVisibility(R.id.cardback2, View.INVISIBLE);
		contentView.setViewVisibility(R.id.cardback3, View.INVISIBLE);
		contentViewExpanded.setViewVisibility(R.id.cardback1, View.INVISIBLE);
		contentViewExpanded.setViewVisibility(R.id.cardback2, View.INVISIBLE);
		contentViewExpanded.setViewVisibility(R.id.cardback3, View.INVISIBLE);
		setCardData(contentView, Integer.parseInt(card.split(",")[0]),
				R.id.card1, R.id.cardten1, R.id.suit1, R.id.suitmini1,
				R.id.imageView2, R.id.cardback1, R.id.suit1small);
		setCardData(contentView, Integer.parseInt(card.split(",")[1]),
				R.id.card2, R.id.cardten2, R.id.suit2, R.id.suitmini2,
				R.id.imageView3, R.id.cardback2, R.id.suit2small);
		setCardData(contentView, Integer.parseInt(card.split(",")[2]),
				R.id.card3, R.id.cardten3, R.id.suit3, R.id.suitmini3,
				R.id.imageView4, R.id.cardback3, R.id.suit3small);
		// The expanded views are only filled on API 16 and up, the first level with big
		// notification views. Passing -1 as suitsmall_id skips the small suit view, which the
		// expanded layout does not use.
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			setCardData(contentViewExpanded, Integer.parseInt(card.split(",")[0]),
					R.id.Card1, R.id.Cardten1, R.id.Suit1, R.id.Suitmini1,
					R.id.imageView2, R.id.cardback1, -1);
			setCardData(contentViewExpanded, Integer.parseInt(card.split(",")[1]),
					R.id.Card2, R.id.Cardten2, R.id.Suit2, R.id.Suitmini2,
					R.id.imageView3, R.id.cardback2, -1);
			setCardData(contentViewExpanded, Integer.parseInt(card.split(",")[2]),
					R.id.Card3, R.id.Cardten3, R.id.Suit3, R.id.Suitmini3,
					R.id.imageView4, R.id.cardback3, -1);
		}

	}

	/**
	 * Shows a face-down card: the face parts are hidden and only the back image is visible. A
	 * suitsmall_id of 0 or below means there is no small suit view to hide.
	 */
	private static void setBlind(RemoteViews contentView, int card,
			int textview_id, int suitimage_id, int suit_miniimage_id,
			int cardimage_id, int cardimageback_id, int suitsmall_id) {
		contentView.setViewVisibility(card, View.INVISIBLE);
		contentView.setViewVisibility(textview_id, View.INVISIBLE);
		contentView.setViewVisibility(suitimage_id, View.INVISIBLE);
		contentView.setViewVisibility(suit_miniimage_id, View.INVISIBLE);
		contentView.setViewVisibility(cardimage_id, View.INVISIBLE);
		contentView.setViewVisibility(cardimageback_id, View.VISIBLE);
		if (suitsmall_id > 0)
			contentView.setViewVisibility(suitsmall_id, View.INVISIBLE);
	}

	/**
	 * Values 0–51 index a deck: the rank is (card + 1) % 13, with 0 read as 13, and the suit is
	 * card / 13. Example: 0 is the ace of suit 0, 9 is a 10, 25 is the king of suit 1. Negative
	 * values keep their value as num and use suit -1: -1 shows the joker back, -2 shows the card
	 * face down.
	 */
	public static void setCardData(RemoteViews rv, int card, int textview_id,
			int textview_ten_id, int suitimage_id, int suit_miniimage_id,
			int cardimage_id, int cardimageback_id, int suitsmall_id) {
		int num = card;
		int suit = -1;
		if (card >= 0) {
			num = (card + 1) % 13;
			if (num == 0)
				num = 13;
			suit = card / 13;
		}
		if ((num <= 10) && (num >= 0)) {
			if (num > 1) {
				// A 10 is drawn with two text views, "1" and "0", so only that rank makes
				// textview_ten_id visible.
				if (num == 10) {
					rv.setTextViewText(textview_id, "1");
					rv.setTextViewText(textview_ten_id, "0");
					rv.setViewVisibility(textview_ten_id, View.VISIBLE);
				} else {
					rv.setViewVisibility(textview_ten_id, View.INVISIBLE);
					rv.setTextViewText(textview_id, num + "");
				}
			} else {
				rv.setViewVisibility(textview_ten_id, View.INVISIBLE);
				rv.setTextViewText(textview_id, "A");
			}
		} else {
			rv.setViewVisibility(textview_ten_id, View.INVISIBLE);
			// For J, Q and K the large suit image shows the face picture, so only the mini suit
			// image shows the suit below.
			switch (num) {
			case 11:
				rv.setTextViewText(textview_id, "J");
				rv.setImageViewResource(suitimage_id, R.drawable.jack);
				break;
			case 12:
				rv.setTextViewText(textview_id, "Q");
				rv.setImageViewResource(suitimage_id, R.drawable.queen);
				break;
			case 13:
				rv.setTextViewText(textview_id, "K");
				rv.setImageViewResource(suitimage_id, R.drawable.king);
				break;
			case -2:
				setBlind(rv, card, textview_id, suitimage_id, suit_miniimage_id,
						cardimage_id, cardimageback_id,suitsmall_id);
				break;
			case -1:// show joker
				rv.setTextViewText(textview_id, "");
				rv.setImageViewResource(cardimage_id, R.drawable.card_back_joker_60);
				break;
			default:
				break;
			}
		}
		// Number cards, jokers and blind cards take this branch. API 16+ shows the padded large
		// suit image; older levels show the small suit view instead.
		if (num <= 10) {
			if (android.os.Build.VERSION.SDK_INT >= 16) {
				rv.setViewPadding(suitimage_id, 15, 15, 15, 15);
				rv.setViewVisibility(suitimage_id, View.VISIBLE);
				if (suitsmall_id > 0)
					rv.setViewVisibility(suitsmall_id, View.INVISIBLE);
			} else {
				rv.setViewVisibility(suitsmall_id, View.VISIBLE);
				rv.setViewVisibility(suitimage_id, View.INVISIBLE);
			}
			// Suits 0 and 2 use black text and suits 1 and 3 use #A03C3C. Suit -1 (jokers and
			// blind cards) hides both suit images.
			switch (suit) {
			case 0:
				rv.setTextColor(textview_id, Color.BLACK);
				rv.setTextColor(textview_ten_id, Color.BLACK);
				rv.setImageViewResource(suitimage_id, R.drawable.spades);
				rv.setImageViewResource(suit_miniimage_id, R.drawable.spades);
				break;
			case 1:
				rv.setTextColor(textview_id, Color.parseColor("#A03C3C"));
				rv.setTextColor(textview_ten_id, Color.parseColor("#A03C3C"));
				rv
				.setImageViewResource(suitimage_id,
						R.drawable.heart);
				rv.setImageViewResource(suit_miniimage_id, R.drawable.heart);
				break;
			case 2:
				rv.setTextColor(textview_id, Color.BLACK);
				rv.setTextColor(textview_ten_id, Color.BLACK);
				rv.setImageViewResource(suitimage_id, R.drawable.club);
				rv.setImageViewResource(suit_miniimage_id, R.drawable.club);
				break;
			case 3:
				rv.setTextColor(textview_id, Color.parseColor("#A03C3C"));
				rv.setTextColor(textview_ten_id, Color.parseColor("#A03C3C"));
				rv.setImageViewResource(suitimage_id,R.drawable.diamond);
				rv.setImageViewResource(suit_miniimage_id, R.drawable.diamond);
				break;
			case -1:
				rv.setViewVisibility(suit_miniimage_id, View.INVISIBLE);
				rv.setViewVisibility(suitimage_id, View.INVISIBLE);
				break;
			default:
				rv.setTextColor(textview_id, Color.BLACK);
				rv.setTextColor(textview_ten_id, Color.BLACK);
				rv.setImageViewResource(suitimage_id, R.drawable.spades);
				rv.setImageViewResource(suit_miniimage_id, R.drawable.spades);
				break;
			}
		} else {
			if (suitsmall_id > 0)
				rv.setViewVisibility(suitsmall_id, View.INVISIBLE);
			switch (suit) {
			case 0:
				rv.setTextColor(textview_id, Color.BLACK);
				rv.setImageViewResource(suit_miniimage_id, R.drawable.spades);
				break;
			case 1:
				rv.setTextColor(textview_id, Color.parseColor("#A03C3C"));
				rv.setImageViewResource(suit_miniimage_id, R.drawable.heart);
				break;
			case 2:
				rv.setTextColor(textview_id, Color.BLACK);
				rv.setImageViewResource(suit_miniimage_id, R.drawable.club);
				break;
			case 3:
				rv.setTextColor(textview_id, Color.parseColor("#A03C3C"));
				rv.setImageViewResource(suit_miniimage_id, R.drawable.diamond);
				break;
			default:
				rv.setTextColor(textview_id, Color.BLACK);
				rv.setImageViewResource(suit_miniimage_id, R.drawable.spades);
				break;
			}
		}
	}

	/**
	 * Sends the same extras back to GcmBroadcastReceiver at now + seconds_from_now. The request
	 * code comes from the current time, so each queued message gets its own PendingIntent instead
	 * of replacing an earlier alarm.
	 */
	public void queuePushNotif(Bundle params, int seconds_from_now)
	{
		Intent myIntent = new Intent(this, GcmBroadcastReceiver.class);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		myIntent.putExtras(params);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC_WAKEUP is wall-clock based and wakes the device when the alarm fires.
		alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis()+seconds_from_now*1000, pendingIntent);
	}


	/**
	 * Streams the response into profilePic/<senderId>.jpg in 1 KB chunks and decodes that file, so
	 * the picture is cached for later messages. Any IOException returns null, and the notification
	 * then has no large icon.
	 */
	public Bitmap getBitmapFromURL(String strURL, String senderId) {
		try {
			URL url = new URL(strURL);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);
			connection.connect();

			File imgFile = new File(getApplicationContext().getFilesDir().getPath()+ "/profilePic/", senderId+ ".jpg");
			if (!isInProfilePicDir(imgFile)) {
				connection.disconnect();
				return null;
			}

			imgFile.getParentFile().mkdirs();
			FileOutputStream fileOutput = new FileOutputStream(imgFile);

			InputStream inputStream = null;
			try {
				inputStream = connection.getInputStream();

				byte[] buffer = new byte[1024];
				int bufferLength = 0;

				// read returns -1 at end of stream, which ends the loop.
				while ((bufferLength = inputStream.read(buffer)) > 0) {
					fileOutput.write(buffer, 0, bufferLength);
				}
			} catch (IOException e) {
				// A failed download leaves no partial file to be taken for the cached picture.
				fileOutput.close();
				imgFile.delete();
				throw e;
			} finally {
				fileOutput.close();
				if (inputStream != null)
					inputStream.close();
				connection.disconnect();
			}

			return BitmapFactory.decodeFile(imgFile.getAbsolutePath());

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the check. The added separator keeps
	 * a sibling such as "profilePicX", and the directory itself, from matching.
	 */
	private boolean isInProfilePicDir(File file) {
		try {
			File base = new File(getApplicationContext().getFilesDir().getPath() + "/profilePic/");
			return file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The image is scaled to a diameter-by-diameter square. A circle is drawn, and SRC_IN keeps
	 * only the bitmap pixels inside it, leaving the corners transparent.
	 */
	public static Bitmap getCroppedBitmap(Bitmap bmp, int diameter) {
		Bitmap sbmp;
		if (bmp.getWidth() != diameter || bmp.getHeight() != diameter)
			sbmp = Bitmap.createScaledBitmap(bmp, diameter, diameter, false);
		else
			sbmp = bmp;
		// ARGB_8888 keeps an alpha channel, so the corners outside the circle stay transparent.
		Bitmap output = Bitmap.createBitmap(sbmp.getWidth(), sbmp.getHeight(),Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, sbmp.getWidth(), sbmp.getHeight());

		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		canvas.drawARGB(0, 0, 0, 0);

		paint.setColor(Color.parseColor("#BAB399"));
		// The circle is centred just past the middle, with a radius slightly over half the width,
		// so the edge pixels of the scaled image are kept.
		canvas.drawCircle(sbmp.getWidth() / 2+0.7f,sbmp.getHeight() / 2+0.7f,sbmp.getWidth() / 2+0.1f, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(sbmp, rect, rect, paint);

		return output;
	}


	/**
	 * Posts id 3 once per second, with progress from start to max inclusive, then cancels it.
	 * Example: start 4 and max 30 give 27 posts over about 27 seconds. It uses the static builder
	 * and manager, so a new message arriving during the countdown changes what later ticks build.
	 */
	public static void updateUserTimer(final RemoteViews rv,final RemoteViews rvexp, final int ProgressBarID,final int max, final int start) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				int incr = start;
				while (incr <= max) {
					rv.setProgressBar(ProgressBarID, max, incr, false);
					rvexp.setProgressBar(ProgressBarID, max, incr, false);
					Notification notification = builder.build(); 
					// Only the first tick plays the sound. Later reposts of id 3 keep the
					// notification without the sound.
					if(incr==start)
						notification.sound = Uri.parse("android.resource://"+ package_name + "/" + R.raw.intuit);
					notification.contentView = rv;
					if (android.os.Build.VERSION.SDK_INT >= 16) {
						notification.bigContentView = rvexp;
					}
					// The loop stops at the first tick where the app is in the foreground, the
					// user has left the game, or a newer broadcast notification has arrived.
					if (gold.is_app_on_foreground||(received_next_notif)||gold.user_leave_game) {
						// a newer notification keeps id 3, so it is only cleared when the user is back or left
						if (gold.is_app_on_foreground||gold.user_leave_game)
							mManager.cancel(3);
						return;
					} else {
						mManager.notify(3, notification);
						incr++;
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
					}
				}
				mManager.cancel(3);
			}
		});
		t.start();
	}

	/**
	 * Types 6 to 11, inclusive, count as broadcast notifications.
	 */
	public static boolean isBroadcastNotif(int type)
	{
		if(type>=6 && type <=11)
			return true;
		else
			return false;

	}

	/**
	 * True for types 1, 2, 6, 10 and 11: broadcast types outside 7–9, plus types 1 and 2.
	 */
	public static boolean isSimpleNotif(int type)
	{
		if((isBroadcastNotif(type) && !(type >=7 && type <=9)) || type ==2 || type ==1)
			return true;
		else
			return false;

	}
}
