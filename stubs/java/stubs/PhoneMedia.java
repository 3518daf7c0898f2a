/*
 * Stand-in for MediaStore's Downloads and Images collections (authority "media") over a folder on
 * disk, the phone's shared storage: insert (display name, relative path) makes the file
 * <folder>/<relative path>/<name>, a query by relative path ("relative_path=?") lists that
 * folder's files, and a row's uri opens (to read or write) or deletes the file behind it. Mime
 * types are read off the names' extensions; a collection has its directory type.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhoneMedia extends ContentProvider {
    private final File root;
    /** Row ids: a file's place in this list plus one, given the first time the file is seen. */
    private final List<File> ids = new ArrayList<>();

    PhoneMedia(File root) { this.root = root; }

    private Uri row(Uri collection, File f) {
        if (!ids.contains(f)) ids.add(f);
        return ContentUris.withAppendedId(collection, ids.indexOf(f) + 1);
    }
    private File file(Uri uri) { return ids.get((int) ContentUris.parseId(uri) - 1); }

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri uri, ContentValues v) {
        File f = new File(new File(root, v.getAsString(MediaColumns.RELATIVE_PATH)), v.getAsString(MediaColumns.DISPLAY_NAME));
        f.getParentFile().mkdirs();
        try { if (!f.createNewFile()) return null; } catch (IOException e) { return null; }
        return row(uri, f);
    }

    /** Only the query the app makes: the files in one relative path. */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (!(MediaColumns.RELATIVE_PATH + "=?").equals(selection)) throw new UnsupportedOperationException(selection);
        MatrixCursor c = new MatrixCursor(projection);
        File[] files = new File(root, args[0]).listFiles(File::isFile);
        if (files != null) { Arrays.sort(files); for (File f : files) {
            c.newRow().add(MediaColumns._ID, ContentUris.parseId(row(uri, f))).add(MediaColumns.DISPLAY_NAME, f.getName())
                    .add(MediaColumns.RELATIVE_PATH, args[0]).add(MediaColumns.MIME_TYPE, PhoneFolders.mime(f));
        }}
        return c;
    }

    /** A row has its file's type; a collection its directory type, as on a phone. */
    @Override public String getType(Uri uri) {
        if (!uri.getLastPathSegment().matches("\\d+"))
            return uri.getPathSegments().contains("images") ? MediaStore.Images.Media.CONTENT_TYPE : MediaStore.Downloads.CONTENT_TYPE;
        return PhoneFolders.mime(file(uri));
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public int delete(Uri uri, String where, String[] args) { return file(uri).delete() ? 1 : 0; }

    @Override public int update(Uri uri, ContentValues v, String where, String[] args) { throw new UnsupportedOperationException(); }
}
