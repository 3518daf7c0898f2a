/*
 * Stand-in for the phone's external-storage documents provider (com.android.externalstorage.documents,
 * whose trees ACTION_OPEN_DOCUMENT_TREE grants) over a folder on disk, the phone's shared storage:
 * document ids are "primary:<path under the folder>" as on a phone. It lists children, looks a
 * document up (display name, mime type), creates folders and files, opens them to read or write,
 * deletes and moves them; DocumentsProvider's own code does the rest (tree checks, DocumentsContract
 * calls). Query is a shadow: Robolectric hands a ContentResolver query to the provider's old
 * five-argument query, which DocumentsProvider refuses, so it goes to the Bundle form a phone uses.
 */
package stubs;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentProvider;

public class PhoneFolders extends DocumentsProvider {
    static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};
    private final File root;

    PhoneFolders(File root) { this.root = root; }

    private File file(String id) { return new File(root, id.substring(id.indexOf(':') + 1)); }
    private String id(File f) { return "primary:" + root.toPath().relativize(f.toPath()); }

    /** The mime type a phone gives by the name's extension; folders have their own. */
    static String mime(File f) {
        if (f.isDirectory()) return Document.MIME_TYPE_DIR;
        String t = URLConnection.guessContentTypeFromName(f.getName());
        return t == null ? "application/octet-stream" : t;
    }

    private void row(MatrixCursor c, File f) {
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, id(f)).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, mime(f)).add(Document.COLUMN_SIZE, f.length());
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor queryRoots(String[] projection) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[]{Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID});
        c.newRow().add(Root.COLUMN_ROOT_ID, "primary").add(Root.COLUMN_DOCUMENT_ID, id(root));
        return c;
    }

    @Override public Cursor queryDocument(String id, String[] projection) throws FileNotFoundException {
        File f = file(id);
        if (!f.exists()) throw new FileNotFoundException(id);
        MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
        row(c, f);
        return c;
    }

    @Override public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
        File[] kids = file(parentId).listFiles();
        if (kids != null) { Arrays.sort(kids); for (File f : kids) row(c, f); }
        return c;
    }

    @Override public boolean isChildDocument(String parentId, String id) {
        return id.startsWith(parentId.endsWith(":") ? parentId : parentId + "/");
    }

    /** A name already taken gets " (1)", " (2)"... before its extension, as on a phone. */
    @Override public String createDocument(String parentId, String mimeType, String displayName) throws FileNotFoundException {
        boolean dir = Document.MIME_TYPE_DIR.equals(mimeType);
        int dot = dir ? -1 : displayName.lastIndexOf('.');
        String base = dot > 0 ? displayName.substring(0, dot) : displayName, ext = dot > 0 ? displayName.substring(dot) : "";
        File f = new File(file(parentId), displayName);
        for (int n = 1; f.exists(); n++) f = new File(file(parentId), base + " (" + n + ")" + ext);
        try { if (!(dir ? f.mkdir() : f.createNewFile())) throw new IOException("can't create"); }
        catch (IOException e) { throw new FileNotFoundException(displayName + ": " + e.getMessage()); }
        return id(f);
    }

    @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public void deleteDocument(String id) throws FileNotFoundException {
        if (!file(id).delete()) throw new FileNotFoundException(id);
    }

    @Override public String moveDocument(String id, String parentId, String targetParentId) throws FileNotFoundException {
        File to = new File(file(targetParentId), file(id).getName());
        if (to.exists() || !file(id).renameTo(to)) throw new FileNotFoundException(id);
        return id(to);
    }

    @Implements(DocumentsProvider.class)
    public static class Query extends ShadowContentProvider {
        @RealObject private DocumentsProvider real;

        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return real.query(uri, projection, (Bundle) null, (CancellationSignal) null);
        }
    }
}
