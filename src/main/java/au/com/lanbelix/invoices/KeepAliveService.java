/*
 * Foreground service that posts a low-importance ongoing notification, whose tap reopens
 * MainActivity, and holds a partial wake-lock while long work runs. Each start refreshes the
 * notification text under the same id, while the wake-lock is taken only once per service instance
 * and released in onDestroy.
 */
package au.com.lanbelix.invoices;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Shows an ongoing notification and holds a partial wake-lock (up to 30 minutes)
 * while the app does long AI work.
 */
public class KeepAliveService extends Service {
  static final String CH = "work";
  static final String EXTRA = "text";
  private PowerManager.WakeLock lock;

  @Override public IBinder onBind(Intent i) { return null; }

  @Override public int onStartCommand(Intent i, int f, int id) {
    // A null intent or a missing extra falls back to the default text.
    String txt = (i != null && i.getStringExtra(EXTRA) != null) ? i.getStringExtra(EXTRA) : "AI is working";
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Creating a channel that already exists doesn't add a second one, so repeated starts can run
    // this line.
    nm.createNotificationChannel(new NotificationChannel(CH, "AI working", NotificationManager.IMPORTANCE_LOW));

    Intent open = new Intent(this, MainActivity.class);
    open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    // Request code 2 with FLAG_UPDATE_CURRENT reuses one PendingIntent across starts.
    // FLAG_IMMUTABLE is required from Android 12.
    PendingIntent pi = PendingIntent.getActivity(this, 2, open,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    Notification n = new Notification.Builder(this, CH)
        .setSmallIcon(R.drawable.ic_stat_gp)
        .setContentTitle("ShopMate AI")
        .setContentText(txt + " - tap to return")
        .setContentIntent(pi)
        .setOngoing(true)
        .build();

    // From API 29 the foreground service type is passed explicitly. Reusing id 7 replaces the
    // earlier notification instead of adding another.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      startForeground(7, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    else startForeground(7, n);

    // Repeat starts keep the held lock, so the 30-minute timeout counts from the first start, not
    // the latest.
    if (lock == null) {
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "shopmate:ai");
      lock.acquire(30 * 60 * 1000L);
    }
    // The system doesn't restart the service if it is killed.
    return START_NOT_STICKY;
  }

  @Override public void onDestroy() {
    // isHeld is checked because the lock may already have timed out after 30 minutes.
    if (lock != null && lock.isHeld()) lock.release();
    lock = null;
    super.onDestroy();
  }
}
