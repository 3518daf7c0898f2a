/*
 * Covers the bridge calls that touch shared storage: keeping invoice PDFs by month, picking and
 * forgetting a folder, reading a picked contact, the phone inbox and ad pictures. Each test
 * installs a temporary folder as the phone's storage and checks paths such as Download/...
 * directly under it. answer() responds to pickers by feeding a result to the last activity started
 * for a result, and each call's reply is read with Page.reply.
 */
package au.com.lanbelix.invoices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Page;
import stubs.Phone;
import stubs.PhoneContacts;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File phone;
    Activity a;
    Bridge b;

    @Before public void start() throws Exception {
        phone = tmp.newFolder("phone");
        Phone.install(phone);
        a = Page.launch().get();
        b = Page.bridge(a);
    }

    JSONObject keep(String cb, String name) throws Exception {
        // Asks for a phone copy of a three-line invoice in folder Jan/2025 with prefix INV-12. The
        // slash in the folder name becomes a space on disk.
        b.keep(cb, new JSONObject().put("pdf", PdfTest.invoice(3)).put("phone", true).put("folder", "Jan/2025")
                .put("filename", name).put("prefix", "INV-12").toString());
        return Page.reply(cb).getJSONObject("phone");
    }

    /**
     * Sorted so that comparisons do not depend on listing order. A path that is not a directory
     * makes list() return null.
     */
    static String[] names(File dir) { String[] n = dir.list(); Arrays.sort(n); return n; }

    @Test public void keepWithoutAFolderGoesToDownloadsOneVersionPerPrefix() throws Exception {
        assertTrue(keep("keepDl1", "INV-12 v1.pdf").getBoolean("ok"));
        assertTrue(keep("keepDl2", "INV-12 v2.pdf").getBoolean("ok"));
        File month = new File(phone, "Download/ShopMate/Jan 2025");
        // The second keep removes the first version, since both names start with the prefix, which
        // leaves only v2.
        assertArrayEquals(new String[]{"INV-12 v2.pdf"}, names(month));
        try (PDDocument d = Loader.loadPDF(new File(month, "INV-12 v2.pdf"))) { assertEquals(1, d.getNumberOfPages()); }
    }

    /** The person picks u in the picker the activity opened. */
    void answer(Uri u) {
        // Pairs the result with the last intent started for a result, so the call that opened the
        // picker must run first.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(u));
    }

    JSONObject pick(String cb, String path) throws Exception {
        new File(phone, path).mkdirs();
        b.pickFolder(cb, "{}");
        // The tree URI names the primary volume and the path. The folder is created first so that
        // the picked tree exists.
        answer(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:" + path));
        return Page.reply(cb);
    }

    @Test public void pickShowAndForgetTheFolder() throws Exception {
        // Picking a plain folder puts the app's own folder inside it, so picking Invoices is
        // reported with that subfolder added.
        assertEquals("Invoices/ShopMate", pick("pickInvoices", "Invoices").getString("name"));
        JSONObject info = new JSONObject(b.folderInfo());
        assertTrue(info.getBoolean("picked"));
        assertEquals("this phone", info.getString("app"));
        b.clearFolder();
        info = new JSONObject(b.folderInfo());
        assertFalse(info.getBoolean("picked"));
        // After clearing, saving falls back to the app's folder under Download.
        assertEquals("Download/ShopMate", info.getString("name"));
    }

    @Test public void aPickedShopMateFolderIsUsedAsItIs() throws Exception {
        // A picked folder that already bears the app folder's name is used as it is, with no
        // second one nested inside.
        assertEquals("ShopMate", pick("pickShopMate", "Documents/ShopMate").getString("name"));
        new File(phone, "Documents/ShopMate/Jan 2025").mkdirs();
        Files.write(new File(phone, "Documents/ShopMate/Jan 2025/INV-12 v1.pdf").toPath(), new byte[]{1});
        // The existing v1 in the month folder is replaced by v2, and no extra folder level
        // appears.
        assertTrue(keep("keepTree", "INV-12 v2.pdf").getBoolean("ok"));
        assertArrayEquals(new String[]{"Jan 2025"}, names(new File(phone, "Documents/ShopMate")));
        File kept = new File(phone, "Documents/ShopMate/Jan 2025/INV-12 v2.pdf");
        assertArrayEquals(new String[]{"INV-12 v2.pdf"}, names(kept.getParentFile()));
        try (PDDocument d = Loader.loadPDF(kept)) { assertEquals(1, d.getNumberOfPages()); }
    }

    @Test public void readContactsGivesThePickedPhone() throws Exception {
        PhoneContacts.add(7, "Ann Lee", "0400 111 222");
        // This number is stored with spaces at both ends, and the reply is expected to trim them.
        // Only the picked contact comes back, with its row id as a string.
        Uri bob = PhoneContacts.add(9, "Bob", " 0411 333 444 ");
        b.readContacts("contact", "{}");
        answer(bob);
        JSONObject c = Page.reply("contact").getJSONArray("contacts").getJSONObject(0);
        assertEquals("9", c.getString("id"));
        assertEquals("Bob", c.getString("name"));
        assertEquals("[\"0411 333 444\"]", c.getJSONArray("phones").toString());
    }

    @Test public void inboxNeedsAFolderThenGathersUsesAndFilesAway() throws Exception {
        String scan = new JSONObject().put("phone", true).put("folder", "Cafe").toString();
        b.inboxScan("inbox0", scan);
        // Before any folder is picked, the phone part fails with an error asking for one.
        assertTrue(Page.reply("inbox0").getString("phoneErr").startsWith("To read files on this phone, choose a folder first"));
        pick("pickForInbox", "Invoices");
        // Scanning folder Cafe reads the To read folder inside the picked tree.
        File inbox = new File(phone, "Invoices/ShopMate/Cafe/To read");
        inbox.mkdirs();
        byte[] bill = PdfMaker.make(PdfTest.invoice(1));
        Files.write(new File(inbox, "bill.pdf").toPath(), bill);
        Files.write(new File(inbox, "note.txt").toPath(), new byte[]{1});
        Files.write(new File(inbox, "shelf.jpg").toPath(), new byte[]{2});
        b.inboxScan("inbox1", scan);
        JSONArray files = Page.reply("inbox1").getJSONArray("files");
        // Of the three files, only the PDF and the JPEG are listed, with bill.pdf first; the text
        // file is left out.
        assertEquals(2, files.length());
        assertEquals("bill.pdf", files.getJSONObject(0).getString("name"));
        b.useImport("useImport", new JSONObject().put("i", files.getJSONObject(0).getInt("i")).toString());
        assertTrue(Page.reply("useImport").getBoolean("ok"));
        // Using an import copies that file's exact bytes into lastdoc.bin in the cache.
        assertArrayEquals(bill, Files.readAllBytes(new File(a.getCacheDir(), "lastdoc.bin").toPath()));
        b.inboxDone("inboxDone", new JSONObject().put("folder", "Cafe").put("items", files).toString());
        // Passing the scanned items back moves both into a Read folder beside To read, and the
        // unlisted text file stays where it was.
        assertEquals(2, Page.reply("inboxDone").getInt("moved"));
        assertArrayEquals(new String[]{"note.txt"}, names(inbox));
        assertArrayEquals(new String[]{"bill.pdf", "shelf.jpg"}, names(new File(inbox.getParentFile(), "Read")));
    }

    @Test public void adFilesSaveLoadDeleteAndGoToTheGallery() throws Exception {
        String jpg = "data:image/jpeg;base64," + Base64.encodeToString(new byte[]{(byte) 0xFF, (byte) 0xD8, 7}, Base64.NO_WRAP);
        b.adFile("adSave", new JSONObject().put("op", "save").put("name", "ad/1").put("dataUrl", jpg).toString());
        assertTrue(Page.reply("adSave").getBoolean("ok"));
        b.adFile("adLoad", new JSONObject().put("op", "load").put("name", "ad/1").toString());
        assertEquals(jpg, Page.reply("adLoad").getString("dataUrl"));
        b.adFile("adDelete", new JSONObject().put("op", "delete").put("name", "ad/1").toString());
        Page.reply("adDelete");
        b.adFile("adLoad2", new JSONObject().put("op", "load").put("name", "ad/1").toString());
        // After a delete, loading the same name gives an empty data URL, not an error.
        assertEquals("", Page.reply("adLoad2").getString("dataUrl"));
        b.adFile("adGallery", new JSONObject().put("op", "gallery").put("dataUrl", jpg).put("title", "Sale: 1/2").toString());
        assertTrue(Page.reply("adGallery").getBoolean("ok"));
        File[] pics = new File(phone, "Pictures/ShopMate AI").listFiles();
        assertEquals(1, pics.length);
        // The title's colon and slash are dropped and a run of digits is added, so Sale: 1/2
        // becomes Sale 12, then digits, then .jpg.
        assertTrue(pics[0].getName().matches("Sale 12 \\d+\\.jpg"));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, 7}, Files.readAllBytes(pics[0].toPath()));
    }
}
