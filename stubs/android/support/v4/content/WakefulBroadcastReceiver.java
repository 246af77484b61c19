/*
 * Stand-in for the support library's WakefulBroadcastReceiver, which no registry serves. A
 * service started through startWakefulService runs under a partial wake lock, kept under an id
 * that travels in the intent, until completeWakefulIntent releases it. A lock that is never
 * released runs out after a minute.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {

	private static final String WAKE_LOCK_ID = "android.support.content.wakelockid";
	private static final Map<Integer, PowerManager.WakeLock> wakeLocks = new HashMap<>();
	private static int lastId = 0;

	public static ComponentName startWakefulService(Context context, Intent intent) {
		synchronized (wakeLocks) {
			int id = ++lastId;
			intent.putExtra(WAKE_LOCK_ID, id);
			ComponentName service = context.startService(intent);
			if (service == null)
				return null;
			PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeful:" + service.getClassName());
			lock.setReferenceCounted(false);
			lock.acquire(60 * 1000);
			wakeLocks.put(id, lock);
			return service;
		}
	}

	public static boolean completeWakefulIntent(Intent intent) {
		synchronized (wakeLocks) {
			PowerManager.WakeLock lock = wakeLocks.remove(intent.getIntExtra(WAKE_LOCK_ID, 0));
			// An unknown nonzero id gives false here; the support class logs it and returns true.
			if (lock == null)
				return false;
			lock.release();
			return true;
		}
	}
}
