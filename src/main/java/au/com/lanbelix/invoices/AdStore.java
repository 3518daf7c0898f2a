/*
 * Keeps one JPEG per ad id in an "ads" folder under the app's private files directory, and can
 * also copy a rendered image into the public Pictures collection. Every id passes through safe
 * before it becomes a file name, so save, load and delete resolve the same path for the same id.
 * save writes the bytes that Social.fromDataUrl returns, or deletes the file when the data URL is
 * empty. load turns the stored bytes back into a JPEG data URL, and toGallery picks MediaStore or
 * a direct file write depending on the Android version.
 */
package au.com.lanbelix.invoices;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Saved ads + their photos, kept ON THE PHONE (private app storage). Each ad is one JPG.
 */
final class AdStore {
    private AdStore() {}

    /**
     * Creates the folder on demand, so callers need no setup step before writing.
     */
    private static File dir(Context c) {
        File d = new File(c.getFilesDir(), "ads");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * Keeps only ASCII letters, digits, underscore and hyphen; for example "ad/7 x" becomes
     * "ad7x", so an id cannot reach outside the ads folder.
     */
    private static String safe(String id) { return id.replaceAll("[^A-Za-z0-9_\\-]", ""); }

    static void save(Context c, String id, String dataUrl) throws Exception {
        // A null or empty data URL means the photo was removed, so the stored file is deleted
        // instead of written.
        if (dataUrl == null || dataUrl.isEmpty()) { new File(dir(c), safe(id) + ".jpg").delete(); return; }
        FileOutputStream fo = new FileOutputStream(new File(dir(c), safe(id) + ".jpg"));
        try { fo.write(Social.fromDataUrl(dataUrl)); } finally { fo.close(); }
    }

    /** Returns the photo as a data URL, or "" if no photo is saved. */
    static String load(Context c, String id) throws Exception {
        File f = new File(dir(c), safe(id) + ".jpg");
        if (!f.exists()) return "";
        byte[] bytes = new byte[(int)f.length()];
        FileInputStream in = new FileInputStream(f);
        // A single read may return fewer bytes than asked for, so the loop keeps reading until the
        // array is full or the stream ends.
        try { int read, off = 0; while (off < bytes.length && (read = in.read(bytes, off, bytes.length - off)) >= 0) off += read; }
        finally { in.close(); }
        // NO_WRAP keeps the base64 text on one line, as a data URL needs.
        return "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    static void delete(Context c, String id) {
        new File(dir(c), safe(id) + ".jpg").delete();
        // Also removes a "_photo.jpg" file for the same id; deleting a file that does not exist
        // just does nothing.
        new File(dir(c), safe(id) + "_photo.jpg").delete();
    }

    /** Save a render (a JPG as a data URL) into the phone's PUBLIC Pictures folder,
     *  so it shows up in the gallery / Photos. Scoped storage on Android 10+, plain file on older. */
    static void toGallery(Context c, String dataUrl, String title) throws Exception {
        byte[] bytes = Social.fromDataUrl(dataUrl);
        // Removes characters that are not allowed in file names and appends the current time in
        // milliseconds, so saving the same title twice gives two files; a null or empty title uses
        // the fixed default.
        String name = (title == null || title.isEmpty() ? "ShopMate ad" : title)
                .replaceAll("[\\\\/:*?\"<>|]", "") + " " + System.currentTimeMillis() + ".jpg";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/ShopMate AI");
            // insert and openOutputStream can each return null, and both cases end in the same
            // user-facing exception.
            Uri uri = c.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) throw new Exception("Couldn't save to the gallery");
            OutputStream os = c.getContentResolver().openOutputStream(uri);
            if (os == null) throw new Exception("Couldn't save to the gallery");
            try { os.write(bytes); } finally { os.close(); }
        } else {
            // Before Android 10, the image is written directly into a subfolder of the public
            // Pictures directory.
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ShopMate AI");
            if (!dir.exists()) dir.mkdirs();
            FileOutputStream os = new FileOutputStream(new File(dir, name));
            try { os.write(bytes); } finally { os.close(); }
        }
    }
}
