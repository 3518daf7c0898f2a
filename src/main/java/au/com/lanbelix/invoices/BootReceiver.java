package au.com.lanbelix.invoices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Re-creates the scheduled alarms (Scheduler.rearmAll). The work moves to a background
 *  thread because onReceive runs on the main thread. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The application context is kept because the receiver's own context isn't meant to be
        // used after onReceive returns.
        final Context app = ctx.getApplicationContext();
        final PendingResult pr = goAsync();       // keeps the receiver alive while the thread works
        new Thread(new Runnable() { @Override public void run() {
            // finish() runs even if rearmAll throws, so the broadcast is always released.
            try { Scheduler.rearmAll(app); }
            finally { pr.finish(); }
        }}).start();
    }
}
