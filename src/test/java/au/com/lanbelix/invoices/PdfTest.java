package au.com.lanbelix.invoices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Page;

@RunWith(RobolectricTestRunner.class)
public class PdfTest {
    /** An invoice of n lines: 30 lines run onto a second A4 page. */
    static JSONObject invoice(int n) throws Exception {
        JSONArray lines = new JSONArray();
        for (int i = 0; i < n; i++) lines.put(new JSONObject().put("name", "Item " + i).put("qty", "1").put("amount", "$5.00"));
        return new JSONObject().put("number", "INV-12").put("lines", lines).put("totalText", "$150.00")
                .put("business", new JSONObject().put("name", "Lanbelix"));
    }

    @Test public void shareWritesThePdfAndOffersIt() throws Exception {
        Activity a = Page.launch().get();
        Page.bridge(a).share("s1", new JSONObject().put("pdf", invoice(30)).put("filename", "INV/12.pdf").toString());
        assertTrue(Page.reply("s1").getBoolean("ok"));
        File f = new File(a.getCacheDir(), "pdf/INV12.pdf");
        try (PDDocument d = Loader.loadPDF(f)) {
            assertEquals(2, d.getNumberOfPages());
            assertEquals(595f, d.getPage(0).getMediaBox().getWidth(), 0.01f);
        }
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://au.com.lanbelix.invoices.files/pdf/INV12.pdf", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).toString());
    }
}
