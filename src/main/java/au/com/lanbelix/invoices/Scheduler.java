package au.com.lanbelix.invoices;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.SmsManager;

import org.json.JSONObject;

/**
 * Reminders kept on the phone: an SMS to send or a notification to show at a set time. Each job
 * is a JSON string in private preferences under its id, with an alarm that runs Alarm at its time.
 */
final class Scheduler {
    private Scheduler() {}
    static final String CH = "reminders";

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) Json.put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    private static SharedPreferences jobs(Context c) { return c.getSharedPreferences("jobs", Context.MODE_PRIVATE); }

    static boolean add(Context ctx, String id, long when, String phone, String text, String label) {
        return put(ctx, id, obj("kind", "sms", "when", when, "phone", phone, "text", text, "label", label));
    }

    static boolean addNote(Context ctx, String id, long when, String title, String text) {
        return put(ctx, id, obj("kind", "note", "when", when, "title", title, "text", text));
    }

    /** Keeps the job as waiting (replacing one under the same id) and arms its alarm. */
    private static boolean put(Context ctx, String id, JSONObject job) {
        Json.put(job, "state", "waiting");
        jobs(ctx).edit().putString(id, job.toString()).commit();
        return arm(ctx, id, job.optLong("when"));
    }

    /** Exact where the app may (below API 31 always, from 31 with the user's grant); a past time fires at once. */
    private static boolean arm(Context ctx, String id, long when) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms();
        if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, alarm(ctx, id));
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, alarm(ctx, id));
        return exact;
    }

    // The id as the action keeps each job's PendingIntent apart.
    private static PendingIntent alarm(Context ctx, String id) {
        return PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, Alarm.class).setAction(id),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void remove(Context ctx, String id) {
        if (!jobs(ctx).contains(id)) return;
        ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(alarm(ctx, id));
        jobs(ctx).edit().remove(id).commit();
    }

    private static JSONObject job(Context ctx, String id) {
        try { return new JSONObject(jobs(ctx).getString(id, null)); } catch (Exception e) { return null; }
    }

    /** {state, at, error?}: at is the job's time while waiting, then the time it ran. */
    static JSONObject statusOf(Context ctx, String id) {
        JSONObject j = job(ctx, id);
        if (j == null) return null;
        JSONObject s = obj("state", j.optString("state"), "at", j.optLong("at", j.optLong("when")));
        if (j.has("error")) Json.put(s, "error", j.optString("error"));
        return s;
    }

    static void rearmAll(Context ctx) {
        for (String id : jobs(ctx).getAll().keySet()) {
            JSONObject j = job(ctx, id);
            if (j != null && "waiting".equals(j.optString("state"))) arm(ctx, id, j.optLong("when"));
        }
    }

    /** Sends the SMS or shows the note, then records how it went. */
    static void run(Context ctx, String id) {
        JSONObject j = job(ctx, id);
        if (j == null || !"waiting".equals(j.optString("state"))) return;
        if ("note".equals(j.optString("kind"))) {
            notify(ctx, id, j.optString("title"), j.optString("text"));
            Json.put(j, "state", "shown");
        } else {
            String phone = j.optString("phone");
            try {
                // The manager for the default SMS subscription; a long text goes in several parts.
                SmsManager sm = SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId());
                sm.sendMultipartTextMessage(phone, null, sm.divideMessage(j.optString("text")), null, null);
                Json.put(j, "state", "sent");
            } catch (Exception e) {
                Json.put(j, "state", "failed");
                Json.put(j, "error", e.getMessage() == null ? e.toString() : e.getMessage());
            }
            notify(ctx, id, j.optString("label"), j.has("error")
                ? "SMS to " + phone + " not sent: " + j.optString("error") : "SMS sent to " + phone);
        }
        Json.put(j, "at", System.currentTimeMillis());
        jobs(ctx).edit().putString(id, j.toString()).commit();
    }

    /** A notification under the job's id whose tap opens MainActivity. */
    private static void notify(Context ctx, String id, String title, String text) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CH, "Reminders", NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(ctx, id.hashCode(), open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        nm.notify(id.hashCode(), new Notification.Builder(ctx, CH)
            .setSmallIcon(R.drawable.ic_stat_gp)
            .setColor(ctx.getColor(R.color.gp_gold))
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build());
    }

    /** Runs a job at its time, on a background thread as BootReceiver does. */
    public static class Alarm extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent intent) {
            final Context app = ctx.getApplicationContext();
            final String id = intent.getAction();
            final PendingResult pr = goAsync();
            new Thread(new Runnable() { @Override public void run() {
                try { Scheduler.run(app, id); }
                finally { pr.finish(); }
            }}).start();
        }
    }
}
