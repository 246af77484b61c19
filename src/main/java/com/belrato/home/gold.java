package com.belrato.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class gold extends Activity{

	// GCMIntentService only names its worker thread with this.
	public static final String SENDER_ID = "gold_push";
	public static final int PUSH_NOTIF_INSTALL = 1;
	public static final int PUSH_NOTIF_INVITE = 2;
	public static final int PUSH_NOTIF_WIN = 3;
	public static final int PUSH_NOTIF_BANK_ROBBERY = 4;
	// Foreground while gold is resumed; background from the time it leaves the screen until it
	// comes back or is destroyed.
	public static boolean is_app_on_foreground = false;
	public static boolean is_app_on_background = false;
	// The game sets these.
	public static boolean is_payment_in_progress = false;
	public static boolean user_leave_game = false;
	private TextView message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		message = new TextView(this);
		setContentView(message);
		showPush(getIntent());
	}

	// The notification's intent is SINGLE_TOP|CLEAR_TOP, so a running gold gets it here.
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaced so a later getIntent sees the notification's payload rather than the intent
		// gold was first started with.
		setIntent(intent);
		showPush(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		is_app_on_background = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		is_app_on_foreground = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		is_app_on_foreground = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		is_app_on_background = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A destroyed gold counts as neither foreground nor background, so game-play pushes are
		// dropped until it runs again.
		is_app_on_background = false;
	}

	// A push notification hands its JSON payload over as the data URI: its title and text are
	// shown. Without one, the app's name is.
	private void showPush(Intent intent) {
		// Set first, so a payload that is not valid JSON leaves the app name on screen instead of
		// the previous push.
		message.setText(R.string.app_name);
		if (intent.getData() == null)
			return;
		try {
			JSONObject push = new JSONObject(intent.getData().toString());
			// optString gives an empty string for a missing key, so a payload without text shows
			// its title over an empty line.
			message.setText(push.optString("title") + "\n" + push.optString("text"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// The analytics backend is not part of this project: each stat is written as one log line.
	public static void statsCountBackground(String name, int count, String param1, String param2,
			String param3, String param4, String param5) {
		// A null param is printed as "null".
		Log.i("stats", name + " " + count + " " + param1 + " " + param2 + " " + param3 + " " + param4 + " " + param5);
	}
}
