/*
 * The start command's console: stands in for the page's script and the person using the phone.
 * It launches the app under Robolectric as Android does (the launcher entry of the real manifest;
 * MainActivity.onCreate does the rest), with the stand-ins from stubs/ running, then reads lines
 * from standard input: `method [json array of arguments]` calls that method on the object the
 * activity gave the WebView as "Android" and prints what it returns and every call the activity
 * makes into the page as it comes. `:result <uri>...` answers the picker the activity has open
 * (no uri: cancelled; a camera gets the picture's bytes), a permission prompt (granted), the
 * unlock sheet (`:result ok`; nothing: cancelled) or a dialog (`:result yes` presses its positive
 * button, anything else its negative one) or the exact-alarm settings screen (`:result yes` allows
 * exact alarms, anything else leaves them off).
 * `:contact <id> <number> <name>` adds a phone row to the contacts and prints its uri.
 * `:reboot` restarts the phone: its alarms are gone, then BOOT_COMPLETED goes to the receivers the
 * manifest declares for it. `:intent <json>` is another app handing the running activity something:
 * {"action", "type", "text", "streams": [uris], "ar"}, delivered as a new intent (onNewIntent).
 * A line ending in ` &` waits only until its work first prints something; the rest prints as it
 * comes, with the lines after it (so `aiStop []` can reach an answer still streaming).
 * After each line it also prints, one line each, what newly appeared outside the page: activities
 * and services started (their intents), services stopped, notifications, the clipboard's text, SMS
 * the phone sent, emails the Apps Script stand-in sent, alarms set, wake-locks held and released,
 * the orientation the activity asks for and the bar colours. As the system does, it creates a
 * started service the manifest declares (once), hands it each start and destroys it when stopped.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SmsManager;

import au.com.lanbelix.invoices.Bridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class Console {
    private int shown, mailed;
    private ActivityController<Activity> ctl;
    private Activity act;
    /** Notifications and alarms already printed; below, the last clip, SMS, orientation and bars. */
    private final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    private ClipData clip;
    private ShadowSmsManager.TextMultipartParams sms;
    private String orientation, bars;
    private static ShadowActivity.PermissionsRequest answered;
    /** Services running, by class; wake-locks seen and whether each was held; the work of ` &` lines still running. */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final Map<PowerManager.WakeLock, Boolean> locks = new IdentityHashMap<>();
    private final Set<Thread> pending = new HashSet<>();
    private int startId;
    private static final String END = new String("end of input");

    public static void main(String[] args) {
        Result r = new JUnitCore().run(Console.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        StubServer.start();
        Phone.install(new File("target/phone"));
        // The phone has a SIM for the reminders' SMS.
        ShadowSmsManager.setDefaultSmsSubscriptionId(1);
        ctl = Page.launch();
        act = ctl.get();
        Bridge bridge = Page.bridge(act);
        System.out.println("started " + act.getClass().getName());
        orientation = orientation();
        bars = bars();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try { for (String l; (l = in.readLine()) != null; ) lines.add(l); } catch (java.io.IOException ignored) {}
            lines.add(END);
        }, "console input");
        reader.setDaemon(true);
        reader.start();
        for (String line; (line = next(lines)) != END; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            boolean first = line.endsWith(" &");
            if (first) line = line.substring(0, line.length() - 2).trim();
            Set<Thread> before = workers();
            try {
                if (line.startsWith(":result")) answer(act, line.substring(7).trim());
                else if (line.startsWith(":contact ")) {
                    String[] c = line.substring(9).trim().split("\\s+", 3);
                    System.out.println("=> " + PhoneContacts.add(Long.parseLong(c[0]), c[2], c[1]));
                }
                else if (line.equals(":reboot")) {
                    // Robolectric registered the manifest's receivers at start; the broadcast reaches them.
                    act.getSystemService(AlarmManager.class).cancelAll();
                    act.getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                }
                else if (line.startsWith(":intent ")) ctl.newIntent(shared(new JSONObject(line.substring(8))));
                else call(bridge, line);
            } catch (Exception e) {
                System.out.println("! " + (e.getCause() != null ? e.getCause() : e));
            }
            settle(before, first);
            if (first) for (Thread t : workers()) if (!before.contains(t)) pending.add(t);
        }
        settle(workers(), false);
    }

    /** The next line of input; while it is awaited, the work of ` &` lines goes on printing. */
    private String next(BlockingQueue<String> lines) throws InterruptedException {
        for (String line; ; ) {
            if ((line = lines.poll(10, TimeUnit.MILLISECONDS)) != null) return line;
            if (pending.isEmpty()) continue;
            pending.removeIf(t -> !t.isAlive());
            shadowOf(Looper.getMainLooper()).idle();
            print();
        }
    }

    private static void call(Bridge bridge, String line) throws Exception {
        int sp = line.indexOf(' ');
        String name = sp < 0 ? line : line.substring(0, sp);
        JSONArray a = new JSONArray(sp < 0 ? "[]" : line.substring(sp + 1));
        for (Method m : Bridge.class.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != a.length()) continue;
            Object[] v = new Object[a.length()];
            Class<?>[] t = m.getParameterTypes();
            for (int i = 0; i < v.length; i++)
                v[i] = t[i] == boolean.class ? a.getBoolean(i) : a.isNull(i) ? null : a.getString(i);
            Object r = m.invoke(bridge, v);
            if (m.getReturnType() != void.class) System.out.println("=> " + r);
            return;
        }
        throw new Exception("No bridge method " + name + " taking " + a.length() + " arguments");
    }

    private static void answer(Activity act, String rest) throws Exception {
        ShadowActivity sa = shadowOf(act);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.getButton("yes".equals(rest) ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            return;
        }
        if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
            if (rest.isEmpty()) ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelled");
            else ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            return;
        }
        ShadowActivity.PermissionsRequest pr = sa.getLastRequestedPermission();
        if (pr != null && pr != answered) {
            answered = pr;
            shadowOf(act.getApplication()).grantPermissions(pr.requestedPermissions);
            int[] granted = new int[pr.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            act.onRequestPermissionsResult(pr.requestCode, pr.requestedPermissions, granted);
            return;
        }
        ShadowActivity.IntentForResult open = sa.getNextStartedActivityForResult();
        if (open == null) throw new Exception("Nothing is waiting for an answer");
        if (Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM.equals(open.intent.getAction())) {
            if ("yes".equals(rest)) ShadowAlarmManager.setCanScheduleExactAlarms(true);
            return;
        }
        String[] uris = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        if (uris.length == 0) { sa.receiveResult(open.intent, Activity.RESULT_CANCELED, null); return; }
        Intent data = new Intent();
        Uri out = open.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        if (out != null) {
            // The camera app writes the picture where it was asked to.
            try (InputStream i = act.getContentResolver().openInputStream(Uri.parse(uris[0]));
                 OutputStream o = act.getContentResolver().openOutputStream(out)) { i.transferTo(o); }
        } else {
            data.setData(Uri.parse(uris[0]));
            if (uris.length > 1) {
                ClipData clip = ClipData.newRawUri("", Uri.parse(uris[0]));
                for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(Uri.parse(uris[i])));
                data.setClipData(clip);
            }
        }
        sa.receiveResult(open.intent, Activity.RESULT_OK, data);
    }

    /** Another app's share as Android hands it over: action, type, text, stream uris and the "ar" extra. */
    private static Intent shared(JSONObject o) throws Exception {
        Intent i = new Intent(o.getString("action")).setType(o.optString("type", null));
        if (o.has("text")) i.putExtra(Intent.EXTRA_TEXT, o.getString("text"));
        if (o.has("ar")) i.putExtra("ar", o.getString("ar"));
        JSONArray s = o.optJSONArray("streams");
        ArrayList<Uri> uris = new ArrayList<>();
        for (int k = 0; s != null && k < s.length(); k++) uris.add(Uri.parse(s.getString(k)));
        if (Intent.ACTION_SEND_MULTIPLE.equals(i.getAction())) i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        else if (!uris.isEmpty()) i.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        return i;
    }

    /** The app's own background threads (Bridge and the receivers start unnamed ones). */
    private static Set<Thread> workers() {
        Set<Thread> s = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.isAlive() && t.getName().startsWith("Thread-")) s.add(t);
        return s;
    }

    /** Runs the main looper, printing what reaches the page, until the work the line started and
     *  that of earlier ` &` lines ends (first: until it first prints something). */
    private void settle(Set<Thread> before, boolean first) throws InterruptedException {
        long end = System.currentTimeMillis() + 180000, quiet = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Set<Thread> now = workers();
            now.removeAll(before);
            pending.removeIf(t -> !t.isAlive());
            now.addAll(pending);
            boolean printed = print() | (now.isEmpty() && fireDue());
            quiet = printed || !now.isEmpty() ? 0 : quiet + 1;
            if (quiet > 20 || printed && first) return;
            Thread.sleep(10);
        }
    }

    /** The system's part: an alarm whose time has come goes off, one at a time (settle waits for
     *  the work it starts), so each SMS it sends is seen. */
    private boolean fireDue() {
        AlarmManager am = act.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (a.triggerAtTime > System.currentTimeMillis()) continue;
            am.cancel(a.operation);
            try { a.operation.send(); return true; } catch (PendingIntent.CanceledException ignored) {}
        }
        return false;
    }

    private boolean print() {
        boolean any;
        synchronized (Page.calls) {
            any = shown < Page.calls.size();
            while (shown < Page.calls.size()) System.out.println("<= " + Page.calls.get(shown++));
        }
        return outside() | any;
    }

    /** Prints what newly appeared outside the page, one line each; true if anything did. */
    private boolean outside() {
        List<String> out = new ArrayList<>();
        Deque<Intent> started = new ArrayDeque<>();
        // Robolectric hands the started activities back last first.
        for (Intent i; (i = shadowOf(act).getNextStartedActivity()) != null; ) started.push(i);
        for (Intent i : started) out.add("activity: " + describe(i));
        for (Intent i; (i = shadowOf(act).getNextStartedService()) != null; ) {
            out.add("service started: " + i.getComponent().getClassName() + " " + q(i.getStringExtra("text")));
            try { start(i); } catch (Exception e) { out.add("! " + e); }
        }
        for (Intent i; (i = shadowOf(act).getNextStoppedService()) != null; ) {
            out.add("service stopped: " + i.getComponent().getClassName());
            ServiceController<?> s = services.remove(i.getComponent().getClassName());
            if (s != null) s.destroy();
        }
        ShadowSmsManager.TextMultipartParams m = shadowOf(SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId())).getLastSentMultipartTextMessageParams();
        if (m != sms && (sms = m) != null) out.add("sms sent to " + m.getDestinationAddress() + ": " + q(m.getParts().toArray()));
        NotificationManager nm = act.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) if (seen.add(n))
            out.add("notification: " + q(n.extras.getCharSequence(Notification.EXTRA_TITLE)) + " " + q(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        ClipData c = act.getSystemService(ClipboardManager.class).getPrimaryClip();
        if (c != clip && (clip = c) != null) out.add("clipboard: " + q(c.getItemAt(0).getText()));
        while (mailed < AppsScript.outbox.size()) {
            JSONObject e = AppsScript.outbox.get(mailed++);
            out.add("email sent to " + e.optString("to") + ": " + q(e.optString("subject")) + " attachment " + e.optString("attachment"));
        }
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(act.getSystemService(AlarmManager.class)).getScheduledAlarms()) if (seen.add(a))
            out.add("alarm: " + shadowOf(a.operation).getSavedIntent().getAction() + " at " + Instant.ofEpochMilli(a.triggerAtTime));
        PowerManager.WakeLock w = ShadowPowerManager.getLatestWakeLock();
        if (w != null) locks.putIfAbsent(w, false);
        locks.replaceAll((l, held) -> {
            if (l.isHeld() != held) out.add("wake lock " + (held ? "released: " : "held: ") + shadowOf(l).getTag());
            return l.isHeld();
        });
        String o = orientation(), b = bars();
        if (!o.equals(orientation)) out.add("orientation: " + (orientation = o));
        if (!b.equals(bars)) out.add("bars: " + (bars = b));
        out.forEach(System.out::println);
        return !out.isEmpty();
    }

    /** The system's part for a started service: the one the manifest declares is created if it isn't
     *  running, and each start reaches the same instance through onStartCommand. */
    private void start(Intent i) throws Exception {
        String name = act.getPackageManager().getServiceInfo(i.getComponent(), 0).name;
        ServiceController<?> s = services.get(name);
        if (s == null) services.put(name, s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
        s.withIntent(i).startCommand(0, ++startId);
    }

    private String orientation() { return ActivityInfo.screenOrientationToString(act.getRequestedOrientation()); }

    @SuppressWarnings("deprecation")
    private String bars() {
        return String.format("status #%06X, navigation #%06X", act.getWindow().getStatusBarColor() & 0xFFFFFF,
                act.getWindow().getNavigationBarColor() & 0xFFFFFF);
    }

    /** An intent as a line: action, data, type, package, extras; a chooser's title and the intent it offers. */
    private static String describe(Intent i) {
        if (Intent.ACTION_CHOOSER.equals(i.getAction()))
            return "chooser " + q(i.getCharSequenceExtra(Intent.EXTRA_TITLE)) + " offering " + describe(i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class));
        StringBuilder s = new StringBuilder(i.getAction());
        if (i.getData() != null) s.append(' ').append(i.getData());
        if (i.getType() != null) s.append(" type ").append(i.getType());
        if (i.getPackage() != null) s.append(" package ").append(i.getPackage());
        Bundle x = i.getExtras();
        if (x != null) for (String k : new TreeSet<>(x.keySet())) s.append(' ').append(k).append('=').append(q(x.get(k)));
        return s.toString();
    }

    /** A value on one line: text quoted, arrays listed. */
    private static String q(Object v) {
        if (v instanceof Object[]) {
            StringJoiner j = new StringJoiner(", ", "[", "]");
            for (Object o : (Object[]) v) j.add(q(o));
            return j.toString();
        }
        return v instanceof CharSequence ? "\"" + v.toString().replace("\n", "\\n") + "\"" : String.valueOf(v);
    }
}
