/*
 * The start command's console: stands in for the page's script and the person using the phone.
 * It launches the app under Robolectric as Android does (the launcher entry of the real manifest;
 * MainActivity.onCreate does the rest), with the stand-ins from stubs/ running, then reads lines
 * from standard input: `method [json array of arguments]` calls that method on the object the
 * activity gave the WebView as "Android" and prints what it returns and every call the activity
 * makes into the page as it comes. `:result <uri>...` answers the picker the activity has open
 * (no uri: cancelled; a camera gets the picture's bytes), a permission prompt (granted), the
 * unlock sheet (`:result ok`; nothing: cancelled) or a dialog (`:result yes` presses its positive
 * button, anything else its negative one).
 * `:contact <id> <number> <name>` adds a phone row to the contacts and prints its uri.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import au.com.lanbelix.invoices.Bridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Console {
    private int shown;
    private Activity act;
    private static ShadowActivity.PermissionsRequest answered;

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
        act = Page.launch().get();
        Bridge bridge = Page.bridge(act);
        System.out.println("started " + act.getClass().getName());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            Set<Thread> before = workers();
            try {
                if (line.startsWith(":result")) answer(act, line.substring(7).trim());
                else if (line.startsWith(":contact ")) {
                    String[] c = line.substring(9).trim().split("\\s+", 3);
                    System.out.println("=> " + PhoneContacts.add(Long.parseLong(c[0]), c[2], c[1]));
                }
                else call(bridge, line);
            } catch (Exception e) {
                System.out.println("! " + (e.getCause() != null ? e.getCause() : e));
            }
            settle(before);
        }
        settle(workers());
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

    /** The app's own background threads (Bridge and the receivers start unnamed ones). */
    private static Set<Thread> workers() {
        Set<Thread> s = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.isAlive() && t.getName().startsWith("Thread-")) s.add(t);
        return s;
    }

    /** Runs the main looper, printing what reaches the page, until the work the line started ends. */
    private void settle(Set<Thread> before) throws InterruptedException {
        long end = System.currentTimeMillis() + 180000, quiet = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean printed = fireDue() | print();
            Set<Thread> now = workers();
            now.removeAll(before);
            quiet = printed || !now.isEmpty() ? 0 : quiet + 1;
            if (quiet > 20) return;
            Thread.sleep(10);
        }
    }

    /** The system's part: an alarm whose time has come goes off. */
    private boolean fireDue() {
        AlarmManager am = act.getSystemService(AlarmManager.class);
        boolean any = false;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (a.triggerAtTime > System.currentTimeMillis()) continue;
            am.cancel(a.operation);
            try { a.operation.send(); any = true; } catch (PendingIntent.CanceledException ignored) {}
        }
        return any;
    }

    private boolean print() {
        synchronized (Page.calls) {
            boolean any = shown < Page.calls.size();
            while (shown < Page.calls.size()) System.out.println("<= " + Page.calls.get(shown++));
            return any;
        }
    }
}
