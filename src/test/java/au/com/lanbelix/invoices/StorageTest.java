package au.com.lanbelix.invoices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.DocumentsContract;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Page;
import stubs.Phone;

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
        b.keep(cb, new JSONObject().put("pdf", PdfTest.invoice(3)).put("phone", true).put("folder", "Jan/2025")
                .put("filename", name).put("prefix", "INV-12").toString());
        return Page.reply(cb).getJSONObject("phone");
    }

    static String[] names(File dir) { String[] n = dir.list(); Arrays.sort(n); return n; }

    @Test public void keepWithoutAFolderGoesToDownloadsOneVersionPerPrefix() throws Exception {
        assertTrue(keep("k1", "INV-12 v1.pdf").getBoolean("ok"));
        assertTrue(keep("k2", "INV-12 v2.pdf").getBoolean("ok"));
        File month = new File(phone, "Download/ShopMate/Jan 2025");
        assertArrayEquals(new String[]{"INV-12 v2.pdf"}, names(month));
        try (PDDocument d = Loader.loadPDF(new File(month, "INV-12 v2.pdf"))) { assertEquals(1, d.getNumberOfPages()); }
    }

    @Test public void aPickedShopMateFolderIsUsedAsItIs() throws Exception {
        new File(phone, "Documents/ShopMate/Jan 2025").mkdirs();
        Files.write(new File(phone, "Documents/ShopMate/Jan 2025/INV-12 v1.pdf").toPath(), new byte[]{1});
        FolderStore.set(a, DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Documents/ShopMate"), "ShopMate");
        assertTrue(keep("k", "INV-12 v2.pdf").getBoolean("ok"));
        assertArrayEquals(new String[]{"Jan 2025"}, names(new File(phone, "Documents/ShopMate")));
        File kept = new File(phone, "Documents/ShopMate/Jan 2025/INV-12 v2.pdf");
        assertArrayEquals(new String[]{"INV-12 v2.pdf"}, names(kept.getParentFile()));
        try (PDDocument d = Loader.loadPDF(kept)) { assertEquals(1, d.getNumberOfPages()); }
    }

    @Test public void adFilesSaveLoadDeleteAndGoToTheGallery() throws Exception {
        String jpg = "data:image/jpeg;base64," + Base64.encodeToString(new byte[]{(byte) 0xFF, (byte) 0xD8, 7}, Base64.NO_WRAP);
        b.adFile("s", new JSONObject().put("op", "save").put("name", "ad/1").put("dataUrl", jpg).toString());
        assertTrue(Page.reply("s").getBoolean("ok"));
        b.adFile("l", new JSONObject().put("op", "load").put("name", "ad/1").toString());
        assertEquals(jpg, Page.reply("l").getString("dataUrl"));
        b.adFile("d", new JSONObject().put("op", "delete").put("name", "ad/1").toString());
        Page.reply("d");
        b.adFile("l2", new JSONObject().put("op", "load").put("name", "ad/1").toString());
        assertEquals("", Page.reply("l2").getString("dataUrl"));
        b.adFile("g", new JSONObject().put("op", "gallery").put("dataUrl", jpg).put("title", "Sale: 1/2").toString());
        assertTrue(Page.reply("g").getBoolean("ok"));
        File[] pics = new File(phone, "Pictures/ShopMate AI").listFiles();
        assertEquals(1, pics.length);
        assertTrue(pics[0].getName().matches("Sale 12 \\d+\\.jpg"));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, 7}, Files.readAllBytes(pics[0].toPath()));
    }
}
