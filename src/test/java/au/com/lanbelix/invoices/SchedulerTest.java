/*
 * Exercises the bridge's on-phone scheduler for SMS and notification jobs against Robolectric's
 * alarm, SMS and notification shadows. r() makes a fresh callback id for each call and reads the
 * page's reply. status() asks for one job's record. fire() delivers the next alarm's
 * PendingIntent, then polls status until the job leaves the waiting state. Jobs use T to stay
 * pending, or a when of 1 to be due as soon as their alarm is sent. SEND_SMS and
 * POST_NOTIFICATIONS are granted before each test.
 */
package au.com.lanbelix.invoices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSmsManager;

import stubs.Page;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
    /**
     * Static, so callback ids such as c1 and c2 stay distinct across all tests in the run.
     */
    static int n;
    /**
     * A trigger time in milliseconds far in the future, so these alarms never fall due during a
     * test.
     */
    static final long T = 4102444800000L; // 2100-01-01
    Bridge b;
    Context app = RuntimeEnvironment.getApplication();
    ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    interface Call { void run(String cb) throws Exception; }

    static JSONObject r(Call c) throws Exception { String cb = "c" + ++n; c.run(cb); return Page.reply(cb); }

    @Before public void start() {
        // The person allowed SMS and notifications when the app asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.SEND_SMS,
                android.Manifest.permission.POST_NOTIFICATIONS);
        b = Page.bridge(Page.launch().get());
    }

    JSONObject status(String id) throws Exception {
        // optJSONObject gives null when the reply has no record for the id.
        return r(cb -> b.status(cb, "{\"ids\":[\"" + id + "\"]}")).getJSONObject("sms").optJSONObject(id);
    }

    /** Sends the next alarm's PendingIntent as the system does, and waits for the job to run. */
    JSONObject fire(String id) throws Exception {
        // getNextScheduledAlarm removes the earliest alarm as it returns it, so each fire consumes
        // one alarm.
        am.getNextScheduledAlarm().operation.send();
        // Polls up to 500 times at 10 ms, about five seconds, until the state is no longer
        // waiting.
        for (int i = 0; i < 500; i++, Thread.sleep(10)) {
            JSONObject s = status(id);
            if (!"waiting".equals(s.getString("state"))) return s;
        }
        throw new AssertionError("job " + id + " never ran");
    }

    Notification note(String id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the id's hashCode, the id the job is expected to
        // post it under.
        return shadowOf(nm).getNotification(id.hashCode());
    }

    @Test public void scheduleSmsIsExactWithTheGrant() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        JSONObject out = r(cb -> b.schedule(cb, "{\"id\":\"r1\",\"when\":" + T
            + ",\"label\":\"Pay\",\"sms\":{\"phone\":\"0400\",\"text\":\"Hi\"}}"));
        // With exact alarms allowed, the alarm is an exact RTC_WAKEUP at T that may fire while
        // idle. The reply has only an sms entry, because no email part was asked for.
        assertTrue(out.getJSONObject("sms").getBoolean("exact"));
        assertFalse(out.has("email"));
        ScheduledAlarm a = am.getNextScheduledAlarm();
        assertEquals(T, a.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, a.getWindowLengthMs());
        assertTrue(a.isAllowWhileIdle());
        assertEquals("waiting", status("r1").getString("state"));
    }

    @Test public void notifyAtAndScheduleManyAreInexactWithoutTheGrant() throws Exception {
        assertFalse(r(cb -> b.notifyAt(cb, "{\"items\":[{\"id\":\"n1\",\"when\":" + T + ",\"title\":\"Call\"}]}")).getBoolean("exact"));
        assertFalse(r(cb -> b.scheduleMany(cb, "{\"items\":[{\"id\":\"m1\",\"when\":" + T
            + ",\"phone\":\"1\",\"text\":\"a\"},{\"id\":\"m2\",\"when\":" + (T + 1) + ",\"phone\":\"2\",\"text\":\"b\"}]}")).getBoolean("exact"));
        List<ScheduledAlarm> all = am.getScheduledAlarms();
        // Without the grant, one notification item and two SMS items give three alarms, each with
        // the heuristic window, and both replies report exact as false.
        assertEquals(3, all.size());
        for (ScheduledAlarm a : all) assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, a.getWindowLengthMs());
        assertEquals(T + 1, status("m2").getLong("at"));
    }

    @Test public void cancelForgetsTheJobAndItsAlarm() throws Exception {
        r(cb -> b.scheduleMany(cb, "{\"items\":[{\"id\":\"k1\",\"when\":" + T + ",\"phone\":\"1\",\"text\":\"a\"}]}"));
        // Cancelling an unknown id alongside a real one still answers ok, and afterwards status
        // lists neither id.
        assertTrue(r(cb -> b.cancel(cb, "{\"ids\":[\"k1\",\"nope\"]}")).getBoolean("ok"));
        assertTrue(am.getScheduledAlarms().isEmpty());
        assertEquals(0, r(cb -> b.status(cb, "{\"ids\":[\"k1\",\"nope\"]}")).getJSONObject("sms").length());
    }

    @Test public void atTheTimeTheSmsIsSentAndTheNoteShown() throws Exception {
        ShadowSmsManager.setDefaultSmsSubscriptionId(1);
        // The 13-character phrase repeated 20 times gives 260 characters, past the 160 of a single
        // SMS. It must therefore go out as a multipart message whose parts join back into the
        // text.
        String text = "Invoice due. ".repeat(20);
        r(cb -> b.scheduleMany(cb, "{\"items\":[{\"id\":\"s1\",\"when\":1,\"phone\":\"0400\",\"text\":\"" + text + "\",\"label\":\"Pay\"}]}"));
        assertEquals("sent", fire("s1").getString("state"));
        ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getSmsManagerForSubscriptionId(1));
        assertEquals("0400", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        List<String> parts = sms.getLastSentMultipartTextMessageParams().getParts();
        assertTrue(parts.size() > 1);
        assertEquals(text, String.join("", parts));
        // The note shown after sending takes the job's label as its title.
        assertEquals("Pay", shadowOf(note("s1")).getContentTitle());

        r(cb -> b.notifyAt(cb, "{\"items\":[{\"id\":\"n1\",\"when\":1,\"title\":\"Call Bo\",\"text\":\"re quote\"}]}"));
        assertEquals("shown", fire("n1").getString("state"));
        Notification n = note("n1");
        assertEquals("Call Bo", shadowOf(n).getContentTitle());
        assertEquals("re quote", shadowOf(n).getContentText());
        assertEquals(R.drawable.ic_stat_gp, n.getSmallIcon().getResId());
        // Tapping the note opens MainActivity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test public void anSmsThatCannotBeSentIsFailedWithTheError() throws Exception {
        ShadowSmsManager.setDefaultSmsSubscriptionId(1);
        // With no phone number the send throws. The job is marked failed with the SMS manager's
        // message, and the note carries that message too.
        r(cb -> b.scheduleMany(cb, "{\"items\":[{\"id\":\"f1\",\"when\":1,\"text\":\"Hi\",\"label\":\"Pay\"}]}"));
        JSONObject s = fire("f1");
        assertEquals("failed", s.getString("state"));
        assertEquals("Invalid destinationAddress", s.getString("error"));
        assertTrue(shadowOf(note("f1")).getContentText().toString().contains("Invalid destinationAddress"));
    }

    @Test public void afterARestartWaitingJobsAreArmedAgain() throws Exception {
        ShadowSmsManager.setDefaultSmsSubscriptionId(1);
        r(cb -> b.scheduleMany(cb, "{\"items\":[{\"id\":\"d1\",\"when\":1,\"phone\":\"1\",\"text\":\"a\"},"
            + "{\"id\":\"w1\",\"when\":" + T + ",\"phone\":\"2\",\"text\":\"b\"}]}"));
        // d1 is due at once and is sent, while w1 stays waiting at T.
        fire("d1");
        am.getNextScheduledAlarm(); // the restart drops the alarms
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // After the boot broadcast, the main looper is idled until an alarm appears. The extra 200
        // ms lets any further alarms arrive, so the check sees that only w1 is armed again, not
        // the already sent d1.
        for (int i = 0; i < 500 && am.getScheduledAlarms().isEmpty(); i++, Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        assertEquals(1, am.getScheduledAlarms().size());
        assertEquals(T, am.peekNextScheduledAlarm().getTriggerAtMs());
    }
}
