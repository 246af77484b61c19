/*
 * Drives GCMIntentService end to end under Robolectric: each push goes out as a broadcast, the
 * receiver starts the service, and deliver runs the service's work on the test thread before the
 * asserts read the shadow notification and alarm managers. Tests steer each push with the clock,
 * set through at, and with gold's static flags; these decide whether it is shown at once, queued
 * behind an alarm or dropped. As the asserts show, types 1 and 4 post under id 1, types 2 and 999
 * under id 2, and the game-play types 6, 7 and 11 under id 3. A local HTTP server serves the
 * pictures the service downloads.
 */
package com.belrato.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private Application app;
	private NotificationManager notifications;
	private ShadowAlarmManager alarms;
	/**
	 * The service class that deliver builds; one test swaps it, and JUnit's fresh instance per
	 * test brings the default back.
	 */
	private Class<? extends GCMIntentService> service = GCMIntentService.class;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// These flags are static and outlive a test, so each test starts with gold not running, no
		// payment and received_next_notif cleared.
		gold.is_app_on_foreground = gold.is_app_on_background = gold.is_payment_in_progress = gold.user_leave_game = false;
		GCMIntentService.received_next_notif = false;
		// Noon of the day before lies inside the hour window, so pushes show at once unless a test
		// moves the clock.
		at(-1, 12, 0);
	}

	// Robolectric's clock, which the hour window reads, at hour:minute of today plus days.
	static void at(int days, int hour, int minute) {
		Calendar time = Calendar.getInstance();
		time.add(Calendar.DAY_OF_MONTH, days);
		time.set(Calendar.HOUR_OF_DAY, hour);
		time.set(Calendar.MINUTE, minute);
		// Seconds are zeroed but milliseconds are kept, which the 5-second tolerance of the alarm
		// asserts absorbs.
		time.set(Calendar.SECOND, 0);
		SystemClock.setCurrentTimeMillis(time.getTimeInMillis());
	}

	// A GCM push as the host hands it on: a broadcast that the receiver turns into the service's work.
	void push(String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Extras come as key, value pairs, so the count must be even; every value is a string, the
		// numeric type included.
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		app.sendBroadcast(intent);
		deliver();
	}

	void deliver() {
		// Idling the main looper runs the receiver, which only starts the service under a wake
		// lock.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// The work runs on the test thread, so its notifications and alarms exist once deliver
		// returns; a card timer keeps running afterwards, hence the sleeps in the timer test.
		Robolectric.buildIntentService(service, started).create().get().onHandleIntent(started);
	}

	String title(int id) {
		Notification notification = shadowOf(notifications).getNotification(id);
		// null when nothing is posted under the id.
		return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	boolean logged(String stat) {
		// Stats are logged under the stats tag; a line matches when it starts with the given text.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("stats"))
			if (item.msg.startsWith(stat))
				return true;
		return false;
	}

	@Test
	public void showsAPushedMessage() {
		push("typenew", "1", "title", "Hi", "text", "There", "param5", "p5", "param6", "0");
		Notification shown = shadowOf(notifications).getNotification(1);
		assertEquals("Hi", title(1));
		assertEquals("There", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.icon, shown.getSmallIcon().getResId());
		assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, shown.defaults);
		assertEquals("android.resource://com.belrato.home/" + R.raw.complete, shown.sound.toString());
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(gold.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getData().toString().contains("\"title\":\"Hi\""));
		assertTrue(logged("push_notif 1 display install_notification success p5"));
		// Once onHandleIntent returns, the receiver's wake lock must have been released.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void dropsWhatIsNotToBeShown() {
		// A push without typenew is dropped.
		push("title", "no type", "param6", "0");
		// A type that does not parse as an int, first letters and then 99999999999, which is above
		// Integer.MAX_VALUE, is dropped and still releases the wake lock.
		push("typenew", "abc", "param6", "0");
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		push("typenew", "99999999999", "param6", "0");
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Type 0 and a deleted_messages message type are dropped too.
		push("typenew", "0", "param6", "0");
		push("typenew", "1", "message_type", "deleted_messages", "param6", "0");
		// Type 2 is suppressed while gold is on screen and while a payment is in progress.
		gold.is_app_on_foreground = true;
		push("typenew", "2", "param6", "0");
		gold.is_app_on_foreground = false;
		gold.is_payment_in_progress = true;
		push("typenew", "2", "param6", "0");
		// None of these pushes posts anything or queues an alarm.
		assertEquals(0, shadowOf(notifications).size());
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void queuesOutsideTheHourWindowAndTheAlarmDeliversItAgain() throws Exception {
		// At 23:00 type 1 falls outside the window, so nothing is posted and an RTC_WAKEUP alarm
		// is set instead.
		at(0, 23, 0);
		push("typenew", "1", "title", "Later", "param6", "0");
		assertNull(title(1));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// 23:00 to 09:00
		assertEquals(System.currentTimeMillis() + 10 * 3600 * 1000, alarm.triggerAtTime, 5000);
		// A second push ten minutes later gets an alarm of its own rather than replacing the first
		// one.
		at(0, 23, 10);
		push("typenew", "1", "title", "Latest", "param6", "0");
		ShadowAlarmManager.ScheduledAlarm second = alarms.getNextScheduledAlarm();
		// At 09:00 the next day, each alarm's PendingIntent reaches the receiver again and deliver
		// runs the queued push, so each alarm brings back its own title.
		at(1, 9, 0);
		alarm.operation.send(app, 0, null);
		deliver();
		assertEquals("Later", title(1));
		second.operation.send(app, 0, null);
		deliver();
		assertEquals("Latest", title(1));
	}

	@Test
	public void theHourWindowIsHalfOpen() {
		at(0, 8, 59);
		push("typenew", "1", "title", "early", "param6", "0");
		// At 08:59 the alarm is set one minute ahead, so 09:00 is the first time inside the
		// window.
		assertEquals(System.currentTimeMillis() + 60 * 1000, alarms.getNextScheduledAlarm().triggerAtTime, 5000);
		at(0, 9, 0);
		push("typenew", "1", "title", "nine", "param6", "0");
		assertEquals("nine", title(1));
		// 22:59 is still inside, while 23:00 is not, as the test above shows, so the window runs
		// from 09:00 up to but not including 23:00.
		at(0, 22, 59);
		push("typenew", "4", "title", "bank", "param6", "0");
		assertEquals("bank", title(1));
		// Type 4 also posts under id 1 and logs a display stat of its own.
		assertTrue(logged("push_notif_display 1 BRcode_enter_notification"));
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void immediateAndGamePlayTypesShowAtOnce() {
		// gold is started and then sent to the background, which game-play types need.
		Robolectric.buildActivity(gold.class).setup().pause().stop();
		// At 03:00, outside the window, both type 999 and type 6 still post at once and queue no
		// alarm.
		at(0, 3, 0);
		push("typenew", "999", "title", "now", "param6", "0");
		assertEquals("now", title(2));
		push("typenew", "6", "title", "game", "param6", "0");
		assertEquals("game", title(3));
		// The game-play notification has no sound, and posting it sets received_next_notif.
		assertNull(shadowOf(notifications).getNotification(3).sound);
		assertTrue(GCMIntentService.received_next_notif);
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void gamePlayTypesNeedTheGameInTheBackground() {
		// With gold never started, the background flag is false, so type 8 is dropped and the wake
		// lock released.
		push("typenew", "8", "title", "not started", "param6", "0");
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		gold.is_app_on_background = true;
		// While user_leave_game is set, a game-play push is dropped even with gold in the
		// background.
		gold.user_leave_game = true;
		push("typenew", "11", "title", "left", "param6", "0");
		assertEquals(0, shadowOf(notifications).size());
		gold.user_leave_game = false;
		push("typenew", "11", "title", "playing", "param6", "0");
		assertEquals("playing", title(3));
	}

	@Test
	public void theNotificationOpensGoldWithItsPayload() {
		// setup runs onCreate through onResume, which sets the foreground flag; pause and stop
		// clear it and set the background flag.
		ActivityController<gold> game = Robolectric.buildActivity(gold.class).setup();
		assertTrue(gold.is_app_on_foreground);
		game.pause().stop();
		assertFalse(gold.is_app_on_foreground);
		assertTrue(gold.is_app_on_background);
		push("typenew", "2", "title", "Hi", "text", "There", "param6", "0");
		Intent open = shadowOf(shadowOf(notifications).getNotification(2).contentIntent).getSavedIntent();
		// The notification's intent arrives through onNewIntent, so the running gold shows the
		// payload, and coming back on screen clears the background flag.
		game.newIntent(open).restart().resume();
		assertEquals("Hi\nThere", shown(game));
		assertFalse(gold.is_app_on_background);
		game.pause().stop().destroy();
		// onDestroy leaves the background flag false.
		assertFalse(gold.is_app_on_background);
		// A fresh gold started by the same intent shows the payload, and one started without data
		// shows the app name.
		assertEquals("Hi\nThere", shown(Robolectric.buildActivity(gold.class, open).setup()));
		assertEquals("Card Game", shown(Robolectric.buildActivity(gold.class).setup()));
	}

	static String shown(ActivityController<gold> game) {
		// gold's only view is the TextView it sets as content, the first child of
		// android.R.id.content.
		return ((TextView) ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
	}

	View inflate(RemoteViews views) {
		// Applying the RemoteViews inflates a real view tree whose texts, images and visibility
		// can be read.
		return views.apply(app, new FrameLayout(app));
	}

	static String text(View views, int id) {
		return ((TextView) views.findViewById(id)).getText().toString();
	}

	static int image(View views, int id) {
		// The resource id that the ImageView's drawable was created from.
		return shadowOf(((ImageView) views.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	int progress() {
		// The progress bar in the compact view posted under id 3.
		return ((ProgressBar) inflate(shadowOf(notifications).getNotification(3).contentView).findViewById(R.id.progressBar1)).getProgress();
	}

	@Test
	public void theCardTimerShowsTheCardsAndRunsOut() throws Exception {
		// gold in the background lets type 7 through; ts is the sending time and timer the run
		// length in ms.
		ActivityController<gold> game = Robolectric.buildActivity(gold.class).setup().pause().stop();
		// As the asserts read param7, card 0 shows as the ace of spades, 22 as a ten split over
		// card2 and cardten2 in red, and -2 keeps the third card back shown.
		push("typenew", "7", "param6", "0", "param7", "0,22,-2", "timer", "2000", "ts", String.valueOf(System.currentTimeMillis()));
		// The timer posts from its own thread, so the test waits before reading id 3.
		Thread.sleep(500);
		Notification timer = shadowOf(notifications).getNotification(3);
		View[] both = { inflate(timer.contentView), inflate(timer.bigContentView) };
		// The compact and big layouts name the same card views with ids that differ in the case of
		// the first letter.
		int[][] ids = { { R.id.card1, R.id.suitmini1 }, { R.id.Card1, R.id.Suitmini1 } };
		for (int i = 0; i < 2; i++) {
			assertEquals("A", text(both[i], ids[i][0]));
			assertEquals(R.drawable.spades, image(both[i], ids[i][1]));
			assertEquals(View.INVISIBLE, both[i].findViewById(R.id.cardback1).getVisibility());
			assertEquals(View.VISIBLE, both[i].findViewById(R.id.cardback3).getVisibility());
		}
		View cards = inflate(timer.contentView);
		assertEquals("1", text(cards, R.id.card2));
		assertEquals("0", text(cards, R.id.cardten2));
		assertEquals(Color.parseColor("#A03C3C"), ((TextView) cards.findViewById(R.id.cardten2)).getCurrentTextColor());
		// The join button's intent carries the remaining time in its data.
		cards.findViewById(R.id.joinButton).performClick();
		assertTrue(shadowOf(app).getNextStartedActivity().getData().toString().contains("time_remaining"));
		int first = progress();
		Thread.sleep(1000);
		// Progress grows while the timer runs, and once the 2000 ms are over id 3 is cancelled.
		assertTrue(progress() > first);
		Thread.sleep(2000);
		assertNull(shadowOf(notifications).getNotification(3));

		// A 30-second timer still shows 0 progress after half a second, and is cancelled within
		// 1.5 s once gold comes back on screen.
		push("typenew", "7", "param6", "0", "param7", "0,22,-2", "timer", "30000", "ts", String.valueOf(System.currentTimeMillis()));
		Thread.sleep(500);
		assertEquals(0, progress());
		game.restart().resume();
		Thread.sleep(1500);
		assertNull(shadowOf(notifications).getNotification(3));
	}

	@Test
	public void setCardDataShowsFaceCardsTheJokerAndSuitColours() {
		// The asserts fit 13 cards per suit with the ace at 0, in the order spades, hearts, clubs,
		// diamonds: 24 is 13 + 11, the queen of hearts, and 27 is 26 + 1, the 2 of clubs.
		RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.notification_card);
		// the jack of spades, the queen of hearts and the king of diamonds
		GCMIntentService.setCardData(views, 10, R.id.card1, R.id.cardten1, R.id.suit1, R.id.suitmini1, R.id.imageView2, R.id.cardback1, R.id.suit1small);
		GCMIntentService.setCardData(views, 24, R.id.card2, R.id.cardten2, R.id.suit2, R.id.suitmini2, R.id.imageView3, R.id.cardback2, R.id.suit2small);
		GCMIntentService.setCardData(views, 51, R.id.card3, R.id.cardten3, R.id.suit3, R.id.suitmini3, R.id.imageView4, R.id.cardback3, R.id.suit3small);
		View cards = inflate(views);
		assertEquals("J Q K", text(cards, R.id.card1) + " " + text(cards, R.id.card2) + " " + text(cards, R.id.card3));
		assertEquals(R.drawable.jack, image(cards, R.id.suit1));
		assertEquals(R.drawable.queen, image(cards, R.id.suit2));
		assertEquals(R.drawable.king, image(cards, R.id.suit3));
		assertEquals(R.drawable.heart, image(cards, R.id.suitmini2));
		assertEquals(R.drawable.diamond, image(cards, R.id.suitmini3));
		assertEquals(Color.BLACK, ((TextView) cards.findViewById(R.id.card1)).getCurrentTextColor());
		assertEquals(Color.parseColor("#A03C3C"), ((TextView) cards.findViewById(R.id.card3)).getCurrentTextColor());
		// A card that is not a ten keeps its cardten view hidden.
		assertEquals(View.INVISIBLE, cards.findViewById(R.id.cardten1).getVisibility());
		// a joker, and a 2 of clubs
		GCMIntentService.setCardData(views, -1, R.id.card1, R.id.cardten1, R.id.suit1, R.id.suitmini1, R.id.imageView2, R.id.cardback1, R.id.suit1small);
		GCMIntentService.setCardData(views, 27, R.id.card2, R.id.cardten2, R.id.suit2, R.id.suitmini2, R.id.imageView3, R.id.cardback2, R.id.suit2small);
		cards = inflate(views);
		// A joker shows no rank and no suit icons, only the joker back in its image view.
		assertEquals("", text(cards, R.id.card1));
		assertEquals(R.drawable.card_back_joker_60, image(cards, R.id.imageView2));
		assertEquals(View.INVISIBLE, cards.findViewById(R.id.suit1).getVisibility());
		assertEquals(View.INVISIBLE, cards.findViewById(R.id.suitmini1).getVisibility());
		assertEquals("2", text(cards, R.id.card2));
		assertEquals(R.drawable.club, image(cards, R.id.suit2));
		// Clubs are black like spades, while hearts and diamonds use #A03C3C.
		assertEquals(Color.BLACK, ((TextView) cards.findViewById(R.id.card2)).getCurrentTextColor());
	}

	@Test
	public void aCachedPictureBecomesTheLargeIcon() throws Exception {
		// With param8 0, a file named avatar_ plus param6 is read from the files directory and
		// becomes the large icon.
		File cached = new File(app.getFilesDir(), "profilePic/avatar_42.jpg");
		cached.getParentFile().mkdirs();
		// Any image that decodes will do, so the app's icon is copied in.
		Files.copy(Paths.get("src/main/res/drawable/icon.png"), cached.toPath());
		push("typenew", "1", "title", "pic", "param6", "42", "param8", "0");
		assertNotNull(shadowOf(notifications).getNotification(1).getLargeIcon());
	}

	// The service with its picture URLs pointed at a server on loopback; it keeps the URL asked for.
	public static class LoopbackService extends GCMIntentService {
		/**
		 * Static because Robolectric builds the service itself, so the test never holds the
		 * instance.
		 */
		static String asked;
		static int port;

		@Override
		public Bitmap getBitmapFromURL(String strURL, String senderId) {
			asked = strURL;
			// The requested URL is recorded, then the download goes to the local server with
			// senderId passed on unchanged.
			return super.getBitmapFromURL("http://127.0.0.1:" + port + "/picture", senderId);
		}
	}

	@Test
	public void aMissingPictureIsDownloadedAndAClimbingNameGetsNone() throws Exception {
		byte[] picture = Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"));
		// An array, so that the handler lambda can count the requests.
		int[] requests = { 0 };
		// Port 0 lets the system pick a free port, which is read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests[0]++;
			exchange.sendResponseHeaders(200, picture.length);
			exchange.getResponseBody().write(picture);
			exchange.close();
		});
		server.start();
		LoopbackService.port = server.getAddress().getPort();
		service = LoopbackService.class;
		try {
			// param8 1 builds a remote picture URL from param6, and the picture is saved as
			// profilePic/ plus param6 plus .jpg.
			push("typenew", "1", "title", "fb", "param6", "1234", "param8", "1");
			assertEquals("https://graph.facebook.com/1234/picture?type=normal&height=150&width=150", LoopbackService.asked);
			assertTrue(new File(app.getFilesDir(), "profilePic/1234.jpg").exists());
			assertNotNull(shadowOf(notifications).getNotification(1).getLargeIcon());
			// param8 0 fetches a numbered avatar and saves it as avatar_ plus param6.
			push("typenew", "1", "title", "anon", "param6", "77", "param8", "0");
			assertEquals("https://cdn.example/assets/avatars/avatar_1.jpg", LoopbackService.asked);
			assertTrue(new File(app.getFilesDir(), "profilePic/avatar_77.jpg").exists());
			assertNotNull(shadowOf(notifications).getNotification(1).getLargeIcon());
			// A param6 holding ../ still posts the notification, but with no large icon, no file
			// outside profilePic and no request, so the server counts only two.
			push("typenew", "1", "title", "climb", "param6", "../x", "param8", "1");
			assertEquals("climb", title(1));
			assertNull(shadowOf(notifications).getNotification(1).getLargeIcon());
			assertFalse(new File(app.getFilesDir(), "x.jpg").exists());
			assertEquals(2, requests[0]);
		} finally {
			server.stop(0);
		}
	}
}
