package de.fentelix.android.pawserver.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class IntentUtil {

    /**
     * Waits for a broadcast of the action; must not be called on the main thread, which
     * delivers it.
     *
     * @return an Intent whose "result" extra is the broadcast's result code, or null when none
     *         came within the time
     */
    public static Intent getIntentResultFromBroadcast(Context context, String action, int timeoutMillis) {
        final CountDownLatch latch = new CountDownLatch(1);
        final int[] result = new int[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultCode();
                latch.countDown();
            }
        };
        context.registerReceiver(receiver, new IntentFilter(action));
        try {
            if (!latch.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                return null;
            }
        } catch (InterruptedException e) {
            return null;
        } finally {
            context.unregisterReceiver(receiver);
        }
        return new Intent(action).putExtra("result", result[0]);
    }
}
