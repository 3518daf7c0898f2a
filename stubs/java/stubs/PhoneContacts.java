/*
 * Stand-in for the phone's contacts (authority com.android.contacts): phone rows (contact_id,
 * display_name and data1, the number) that a test or the console adds with add(). A row's uri, as
 * the contact picker hands it back, queries that row; any other uri queries them all.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

public class PhoneContacts extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();

    /** Adds a phone row to the installed contacts and returns its uri. */
    public static Uri add(long contactId, String name, String number) {
        ContentValues v = new ContentValues();
        v.put("contact_id", contactId); v.put("display_name", name); v.put("data1", number);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
    }

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri uri, ContentValues v) {
        rows.add(new ContentValues(v));
        return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, rows.size());
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor c = new MatrixCursor(projection);
        boolean one = uri.getLastPathSegment().matches("\\d+");
        for (int i = 0; i < rows.size(); i++) {
            if (one && ContentUris.parseId(uri) != i + 1) continue;
            Object[] row = new Object[projection.length];
            for (int k = 0; k < projection.length; k++) row[k] = rows.get(i).get(projection[k]);
            c.addRow(row);
        }
        return c;
    }

    @Override public String getType(Uri uri) { return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE; }
    @Override public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues v, String where, String[] args) { throw new UnsupportedOperationException(); }
}
