package au.com.lanbelix.invoices;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/** The phone's SMS composer, filled in; nothing is sent until the user sends it. */
final class Sms {
    private Sms() {}

    static JSONObject open(Context ctx, String phone, String text) {
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(phone)));
        i.putExtra("sms_body", text);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { ctx.getApplicationContext().startActivity(i); }
        catch (ActivityNotFoundException e) { return Json.err("No SMS app found"); }
        return Json.ok();
    }
}
