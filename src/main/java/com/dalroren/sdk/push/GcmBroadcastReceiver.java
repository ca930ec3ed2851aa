/*
 * Starts PushIntentService with a copy of the received intent and holds a partial wake lock for
 * each start. The lock is found again through an int id stored in the service intent's extras. A
 * static SparseArray maps ids to locks and is guarded by its own monitor, so onReceive and
 * completeWakefulIntent can run on different threads. The service passes its intent to
 * completeWakefulIntent to release and drop the lock; otherwise the lock lapses at its timeout.
 */
package com.dalroren.sdk.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;

/**
 * Receives a push and hands it to PushIntentService while holding a wake lock, which the service
 * releases through completeWakefulIntent when it is done.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "GcmBroadcastReceiver";
    private static final String EXTRA_WAKE_LOCK_ID = "com.dalroren.sdk.WAKE_LOCK_ID";
    /**
     * 60 × 1000 ms gives the acquire timeout, so a lock whose service never completes still ends
     * after one minute.
     */
    private static final long WAKE_LOCK_TIMEOUT = 60 * 1000;

    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();
    /**
     * Ids start at 1 because completeWakefulIntent reads 0 when the extra is absent and treats
     * that as "no lock".
     */
    private static int nextId = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(), PushIntentService.class.getName());
        Intent service = new Intent(intent).setComponent(comp);

        synchronized (wakeLocks) {
            int id = nextId++;
            service.putExtra(EXTRA_WAKE_LOCK_ID, id);
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            // Because the lock is not reference counted, the single release in
            // completeWakefulIntent frees it.
            wakeLock.setReferenceCounted(false);
            // When the service cannot be started, the lock is never acquired or stored, the id is
            // consumed, and the result code is left unset.
            if (context.startService(service) == null) {
                Log.e(TAG, "PushIntentService not found");
                return;
            }
            wakeLock.acquire(WAKE_LOCK_TIMEOUT);
            wakeLocks.put(id, wakeLock);
        }
        setResultCode(Activity.RESULT_OK);
    }

    /**
     * Releases the wake lock taken for this intent; false when it holds none.
     */
    public static boolean completeWakefulIntent(Intent intent) {
        // An intent that did not pass through onReceive lacks the extra, reads 0 and returns
        // false.
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return false;
        }
        synchronized (wakeLocks) {
            PowerManager.WakeLock wakeLock = wakeLocks.get(id);
            if (wakeLock == null) {
                return false;
            }
            wakeLock.release();
            // Removing the entry makes a second call with the same intent return false.
            wakeLocks.remove(id);
            return true;
        }
    }
}
