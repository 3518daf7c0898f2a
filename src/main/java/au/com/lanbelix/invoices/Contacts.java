/*
 * Queries the given uri for contact id, display name and phone number, and returns the first row
 * as the only entry of a contacts array added to the object from Json.ok(). The entry also gets
 * empty emails, address and company fields.
 */
package au.com.lanbelix.invoices;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads ONE contact row (id, name, phone) from the given uri. Returns a single-entry
 *  {contacts:[...]} batch carrying Android's own contact id. */
final class Contacts {
    private Contacts() {}

    static JSONObject readOne(Context context, Uri uri) throws Exception {
        Cursor cur = context.getContentResolver().query(
                uri, new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, null);
        // A null cursor and a cursor with no rows both end in the same exception.
        if (cur == null) throw new Exception("Couldn't read that contact");
        JSONObject contact = new JSONObject();
        try {
            if (!cur.moveToFirst()) throw new Exception("Couldn't read that contact");
            // String.valueOf turns a null id into the text "null".
            contact.put("id", String.valueOf(cur.getString(0)));
            contact.put("name", cur.getString(1) == null ? "" : cur.getString(1));
            JSONArray phones = new JSONArray();
            // The number is trimmed; a missing number leaves phones empty.
            if (cur.getString(2) != null) phones.put(cur.getString(2).trim());
            contact.put("phones", phones);
            contact.put("emails", new JSONArray());
            contact.put("address", "");
            contact.put("company", "");
        } finally { cur.close(); }
        JSONObject out = Json.ok();
        out.put("contacts", new JSONArray().put(contact));
        return out;
    }
}
