package au.com.lanbelix.invoices;

import android.content.Context;

import org.json.JSONObject;

// TODO(skeleton) filled in by the reminders issue.
final class Sms {
    private Sms() {}
    static JSONObject open(Context ctx, String phone, String text) { return Json.err("TODO"); }
}
