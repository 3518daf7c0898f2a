/*
 * Keeps the user's chosen folder (a tree URI and its display name) in private preferences, then
 * uses it to save invoice PDFs and to run a per-business inbox. save picks a route: with a stored
 * tree it finds or creates folders through DocumentsContract, otherwise on Android 10+ it inserts
 * into MediaStore Downloads. Both routes write one file per name and delete other PDFs in the same
 * folder that start with the caller's prefix. bizLeaf resolves the ShopMate, business and leaf
 * folders for inboxList and inboxDone, which need a stored tree on every Android version. Folder
 * and file names pass through clean before use.
 */
package au.com.lanbelix.invoices;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Where invoice PDFs go: a folder the user picked (SAF tree URI), or Download/ShopMate on
 * Android 10+ when none was picked. Files land in "ShopMate/<folder>/<file>".
 * Children are addressed by document id so names with spaces are never mangled.
 */
final class FolderStore {
  /**
   * Preference file with two keys: "tree" holds the tree URI string and "name" its display name.
   * An empty "tree" means no folder was picked.
   */
  private static final String PREFS = "gp_folder";
  /**
   * Top folder name. When the picked folder is itself named this (in any case), files go straight
   * into it instead of into a nested ShopMate folder.
   */
  static final String NAME = "ShopMate";
  static final String INBOX = "To read";   // phone reads + AI-checks from here
  static final String DONE = "Read";       // files move here after reading

  private FolderStore() {}

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** True on Android 10+, where saving to Download works without a picked folder. */
  static boolean autoOk() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q; }

  /**
   * Stores the tree URI and its name. A null name is kept as empty, so the later equalsIgnoreCase
   * checks never see null. This method takes no URI permission itself, while clear releases one.
   */
  static void set(Context ctx, Uri tree, String displayName) {
    prefs(ctx).edit().putString("tree", tree.toString())
        .putString("name", displayName == null ? "" : displayName).apply();
  }

  static void clear(Context ctx) {
    String old = prefs(ctx).getString("tree", "");
    // Any failure to release the permission is ignored, so the stored choice is still wiped below.
    if (!old.isEmpty()) { try {
      ctx.getContentResolver().releasePersistableUriPermission(Uri.parse(old),
          Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); }
      catch (Exception ignore) {} }
    prefs(ctx).edit().clear().apply();
  }

  /**
   * Builds the status for the storage setting. "picked" is true only with a stored tree, while
   * "set" is also true on Android 10+, where Download works without one.
   */
  static JSONObject info(Context ctx) {
    JSONObject r = new JSONObject();
    String uri = prefs(ctx).getString("tree", "");
    String nm = prefs(ctx).getString("name", "");
    Json.put(r, "picked", !uri.isEmpty());
    Json.put(r, "set", !uri.isEmpty() || autoOk());
    if (!uri.isEmpty()) {
      Json.put(r, "app", appName(Uri.parse(uri).getAuthority()));
      // Example: a picked folder "Invoices" shows "Invoices/ShopMate". A folder named "shopmate"
      // shows as "shopmate", because saves go straight into it. An unknown (empty) name shows
      // "ShopMate".
      Json.put(r, "name", NAME.equalsIgnoreCase(nm) ? nm : (nm.isEmpty() ? "" : nm + "/") + NAME);
    } else {
      Json.put(r, "app", "this phone");
      Json.put(r, "name", autoOk() ? "Download/" + NAME : "");
    }
    return r;
  }

  /**
   * Matches lower-cased substrings of the provider authority to a label. A null or unrecognised
   * authority gives an empty string.
   */
  static String appName(String authority) {
    String a = authority == null ? "" : authority.toLowerCase();
    if (a.contains("skydrive") || a.contains("onedrive")) return "OneDrive";
    if (a.contains("google.android.apps.docs")) return "Google Drive";
    if (a.contains("dropbox")) return "Dropbox";
    if (a.contains("externalstorage")) return "this phone";
    return "";
  }

  /**
   * Queries the display name of the tree's root document and returns the first row's value. It
   * returns empty when there is no row or any exception is thrown.
   */
  static String nameOf(Context ctx, Uri tree) {
    try {
      Uri doc = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
      try (Cursor c = ctx.getContentResolver().query(doc, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
        if (c != null && c.moveToFirst()) return c.getString(0);
      }
    } catch (Exception ignore) {}
    return "";
  }

  /**
   * Replaces each run of backslash, slash, colon, star, question mark, quote, angle bracket or
   * pipe with a space, then collapses whitespace and trims. For example, "Jan/Feb: week 3" becomes
   * "Jan Feb week 3". Null gives empty, which callers treat as "skip this folder level".
   */
  private static String clean(String n) { return n == null ? "" : n.replaceAll("[\\\\/:*?\"<>|]+", " ").replaceAll("\\s+", " ").trim(); }

  /** Save a PDF into the picked folder as ShopMate/<folder>/<file>, or into Download/ShopMate without one. */
  static JSONObject save(Context ctx, String monthTitle, String fileName, String prefix, byte[] pdf) {
    String uri = prefs(ctx).getString("tree", "");
    // No folder picked? Save to Download/ShopMate on this phone.
    // Only demand a pick on a pre-Android-10 phone.
    if (uri.isEmpty()) {
      if (autoOk()) return saveDownloads(ctx, monthTitle, fileName, prefix, pdf);
      return Json.err("This phone needs a folder chosen: Settings → Invoice storage → Choose folder.");
    }
    // The stored string is parsed back into a URI on every call. A lost grant shows up inside
    // saveTree as a SecurityException.
    return saveTree(ctx, Uri.parse(uri), monthTitle, fileName, prefix, pdf);
  }

  /**
   * Write the PDF into Download/ShopMate/<folder>/<file> via MediaStore.
   */
  private static JSONObject saveDownloads(Context ctx, String month, String fileName, String prefix, byte[] pdf) {
    ContentResolver cr = ctx.getContentResolver();
    String m = clean(month);
    // The relative path always ends in a slash. For example, month "Jan/Feb" gives
    // "Download/ShopMate/Jan Feb/", and an empty month puts the file directly in
    // "Download/ShopMate/". The query below matches this exact string.
    String rel = Environment.DIRECTORY_DOWNLOADS + "/ShopMate/" + (m.isEmpty() ? "" : m + "/");
    String name = clean(fileName);
    Uri files = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
    try {
      Uri existing = null;
      // Find this file and delete other PDFs in the same folder that start with the same prefix,
      // so the folder keeps one version of each document.
      try (Cursor c = cr.query(files, new String[]{MediaStore.Downloads._ID,
              MediaStore.Downloads.DISPLAY_NAME}, MediaStore.Downloads.RELATIVE_PATH + "=?",
              new String[]{rel}, null)) {
        // A row whose name equals the cleaned target is kept so it can be overwritten. Any other
        // PDF starting with prefix is deleted. With prefix "INV-12" and target "INV-12 v2.pdf", an
        // older "INV-12 v1.pdf" goes. A null or empty prefix deletes nothing. The prefix is
        // compared uncleaned.
        while (c != null && c.moveToNext()) {
          String dn = c.getString(1); if (dn == null) continue;
          Uri item = ContentUris.withAppendedId(files, c.getLong(0));
          if (dn.equals(name)) existing = item;
          else if (prefix != null && !prefix.isEmpty() && dn.startsWith(prefix)
                   && dn.toLowerCase().endsWith(".pdf")) {
            // Delete failures are ignored, so one stuck file doesn't stop the save.
            try { cr.delete(item, null, null); } catch (Exception ignore) {}
          }
        }
      }
      if (existing == null) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Downloads.DISPLAY_NAME, name);
        v.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
        v.put(MediaStore.Downloads.RELATIVE_PATH, rel);
        // insert can return null, which the next check turns into an error result.
        existing = cr.insert(files, v);
      }
      if (existing == null) return Json.err("Couldn't save in Download/ShopMate");
      // Mode "wt" truncates, so a shorter new PDF leaves no tail of the old file's bytes.
      try (OutputStream os = cr.openOutputStream(existing, "wt")) {
        if (os == null) return Json.err("Couldn't save in Download/ShopMate");
        os.write(pdf);
      }
      return Json.ok();
    } catch (Exception e) {
      return Json.err("Couldn't save in Download/ShopMate: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
    }
  }

  /**
   * Scans parentId's children for a case-insensitive display-name match and returns the first
   * match's document URI. It returns null when nothing matches or when the query gives no cursor.
   */
  private static Uri child(ContentResolver cr, Uri tree, String parentId, String name) {
    Uri ch = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId);
    try (Cursor c = cr.query(ch, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
      while (c != null && c.moveToNext()) {
        if (name.equalsIgnoreCase(c.getString(1)))
          return DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0));
      }
    }
    return null;
  }

  /**
   * Find-or-create for one folder level. It throws when the provider returns no new folder, so
   * callers stop instead of carrying on with a null parent.
   */
  private static Uri dir(ContentResolver cr, Uri tree, Uri parentUri, String parentId, String name) throws Exception {
    Uri found = child(cr, tree, parentId, name);
    if (found != null) return found;
    Uri made = DocumentsContract.createDocument(cr, parentUri, DocumentsContract.Document.MIME_TYPE_DIR, name);
    if (made == null) throw new Exception("Couldn't make the folder " + name);
    return made;
  }

  /** Resolve ShopMate→<business>→<leaf> under the chosen root; create what's missing. Returns {tree, leafUri, leafId}. */
  private static Object[] bizLeaf(Context ctx, String bizName, String leaf) throws Exception {
    // Unlike save, there is no Download fallback here: the inbox needs a picked tree on every
    // version, and only the message differs.
    String uri = prefs(ctx).getString("tree", "");
    if (uri.isEmpty()) throw new Exception(autoOk()
        ? "To read files on this phone, choose a folder first: Settings → Invoice storage → Choose folder."
        : "This phone needs a folder chosen: Settings → Invoice storage → Choose folder.");
    Uri tree = Uri.parse(uri);
    ContentResolver cr = ctx.getContentResolver();
    String rootId = DocumentsContract.getTreeDocumentId(tree);
    Uri rootUri = DocumentsContract.buildDocumentUriUsingTree(tree, rootId);
    // parentUri and parentId move down one level together. Each step needs both: the URI to create
    // under and the id to list children.
    Uri parentUri = rootUri; String parentId = rootId;
    // Same rule as saveTree: a picked folder named ShopMate is used as the ShopMate level itself.
    if (!NAME.equalsIgnoreCase(prefs(ctx).getString("name", ""))) {
      parentUri = dir(cr, tree, parentUri, parentId, NAME);
      parentId = DocumentsContract.getDocumentId(parentUri);
    }
    // An empty business name drops that level, giving ShopMate/<leaf>.
    String b = clean(bizName);
    if (!b.isEmpty()) {
      parentUri = dir(cr, tree, parentUri, parentId, b);
      parentId = DocumentsContract.getDocumentId(parentUri);
    }
    parentUri = dir(cr, tree, parentUri, parentId, leaf);
    parentId = DocumentsContract.getDocumentId(parentUri);
    // Callers read index 0 as the tree, 1 as the leaf URI and 2 as the leaf id.
    return new Object[]{tree, parentUri, parentId};
  }

  /** List up to 30 pending photos/PDFs in ShopMate→<business>→To read. Each: {uri,name,mime}. */
  static JSONArray inboxList(Context ctx, String bizName) throws Exception {
    Object[] leaf = bizLeaf(ctx, bizName, INBOX);
    Uri tree = (Uri) leaf[0];
    JSONArray out = new JSONArray();
    Uri ch = DocumentsContract.buildChildDocumentsUriUsingTree(tree, (String) leaf[2]);
    try (Cursor c = ctx.getContentResolver().query(ch, new String[]{
        DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
      // Stops once 30 entries are kept. Rows that are neither image nor PDF, folders included, are
      // skipped and don't count toward the limit.
      while (c != null && c.moveToNext() && out.length() < 30) {
        String mime = c.getString(2) == null ? "" : c.getString(2);
        if (!mime.startsWith("image/") && !mime.contains("pdf")) continue;
        JSONObject o = new JSONObject();
        // The URI is built on the same tree, so inboxDone can move or read it under the same
        // grant.
        o.put("uri", DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0)).toString());
        o.put("name", c.getString(1));
        o.put("mime", mime);
        out.put(o);
      }
    } catch (SecurityException se) {
      throw new Exception("The app lost access to your folder. Choose it again in Settings → Invoice storage.");
    }
    return out;
  }

  /** After reading: move the inbox file into ShopMate→<business>→Read (create if needed). */
  static void inboxDone(Context ctx, String bizName, String fileUri) throws Exception {
    ContentResolver cr = ctx.getContentResolver();
    // Resolves both leaves, creating Read if missing. The inbox URI is the source parent that
    // moveDocument needs.
    Object[] inbox = bizLeaf(ctx, bizName, INBOX);
    Object[] done = bizLeaf(ctx, bizName, DONE);
    Uri src = Uri.parse(fileUri);
    // A null result or any exception from the move falls through to the copy-and-delete path
    // below.
    try { if (DocumentsContract.moveDocument(cr, src, (Uri) inbox[1], (Uri) done[1]) != null) return; }
    catch (Exception ignore) {}
    // Manual move fallback: copy bytes to Read, then delete from inbox.
    String type = cr.getType(src);
    // Name used when the source's display name can't be read.
    String nm = "file";
    try (Cursor c = cr.query(src, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null,null,null)) {
      if (c != null && c.moveToFirst()) nm = c.getString(0); }
    Uri dst = DocumentsContract.createDocument(cr, (Uri) done[1], type == null ? "application/octet-stream" : type, nm);
    if (dst == null) throw new Exception("Couldn't move " + nm);
    try (InputStream in = cr.openInputStream(src); OutputStream out = cr.openOutputStream(dst, "wt")) {
      // Copies in 64 KiB chunks and stops at the first read that returns 0 or -1. A null stream on
      // either side copies nothing.
      byte[] buf = new byte[65536]; int n; while (in != null && out != null && (n = in.read(buf)) > 0) out.write(buf, 0, n); }
    // Reached only if creating and copying didn't throw, so the source is removed only after its
    // bytes were written to Read.
    DocumentsContract.deleteDocument(cr, src);
  }

  private static JSONObject saveTree(Context ctx, Uri tree, String monthTitle, String fileName, String prefix, byte[] pdf) {
    ContentResolver cr = ctx.getContentResolver();
    try {
      String rootId = DocumentsContract.getTreeDocumentId(tree);
      Uri rootUri = DocumentsContract.buildDocumentUriUsingTree(tree, rootId);

      Uri parentUri; String parentId; String pickedName = prefs(ctx).getString("name", "");
      // A picked folder named ShopMate (any case) is used directly as the ShopMate level.
      if (NAME.equalsIgnoreCase(pickedName)) { parentUri = rootUri; parentId = rootId; }
      else {
        parentUri = dir(cr, tree, rootUri, rootId, NAME);
        parentId = DocumentsContract.getDocumentId(parentUri);
      }
      // If the month is empty after cleaning, the file lands directly in the ShopMate folder.
      String month = clean(monthTitle);
      if (!month.isEmpty()) {
        parentUri = dir(cr, tree, parentUri, parentId, month);
        parentId = DocumentsContract.getDocumentId(parentUri);
      }

      // Same keep-one-version pass as saveDownloads, run over the children of the month folder: an
      // exact, case-sensitive name match is reused, and other PDFs starting with prefix are
      // deleted.
      String name = clean(fileName);
      Uri existing = null;
      Uri ch = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId);
      try (Cursor c = cr.query(ch, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
        while (c != null && c.moveToNext()) {
          String dn = c.getString(1); if (dn == null) continue;
          Uri item = DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0));
          if (dn.equals(name)) existing = item;
          else if (prefix != null && !prefix.isEmpty() && dn.startsWith(prefix) && dn.toLowerCase().endsWith(".pdf")) {
            try { DocumentsContract.deleteDocument(cr, item); } catch (Exception ignore) {}
          }
        }
      }
      // A new document is created only when no exact match was found. The returned URI is written
      // to, whatever name the provider gave it.
      if (existing == null) existing = DocumentsContract.createDocument(cr, parentUri, "application/pdf", name);
      if (existing == null) return Json.err("Couldn't save in that folder");
      try (OutputStream os = cr.openOutputStream(existing, "wt")) {
        if (os == null) return Json.err("Couldn't save in that folder");
        os.write(pdf);
      }
      return Json.ok();
    } catch (SecurityException se) {
      return Json.err("The app lost access to your folder. Choose it again in Settings → Invoice storage.");
    } catch (Exception e) {
      return Json.err("Couldn't save in your folder: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
    }
  }
}
