package au.com.lanbelix.invoices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

// TODO(skeleton) filled in by the reminders issue.
final class Scheduler {
    private Scheduler() {}
    static boolean add(Context ctx, String id, long when, String phone, String text, String label) { throw new UnsupportedOperationException(); }
    static boolean addNote(Context ctx, String id, long when, String title, String text) { throw new UnsupportedOperationException(); }
    static void remove(Context ctx, String id) {}
    static JSONObject statusOf(Context ctx, String id) { return null; }
    static void rearmAll(Context ctx) {}

    public static class Alarm extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent intent) {}
    }
}
