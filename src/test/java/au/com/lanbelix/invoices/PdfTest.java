/*
 * Tests the invoice PDF path through the page bridge. share() writes a PDF into the cache and
 * offers it to a chooser as a content URI. pdfChunk() followed by renderPdf() rebuilds a base64
 * PDF sent in pieces and renders one page as a JPEG data URL. Each test launches the activity,
 * calls the bridge with a callback id, and reads the answer back with Page.reply under that id.
 * The invoice() builder is also used by the rules and storage tests.
 */
package au.com.lanbelix.invoices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;

import java.io.File;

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
        // Every row has the same quantity and amount, so only n changes the layout; the total text
        // stays $150.00 whatever n is.
        for (int i = 0; i < n; i++) lines.put(new JSONObject().put("name", "Item " + i).put("qty", "1").put("amount", "$5.00"));
        return new JSONObject().put("number", "INV-12").put("lines", lines).put("totalText", "$150.00")
                .put("business", new JSONObject().put("name", "Lanbelix"));
    }

    @Test public void shareWritesThePdfAndOffersIt() throws Exception {
        Activity a = Page.launch().get();
        // The slash in the requested filename is dropped on disk, so INV/12.pdf is looked for as
        // INV12.pdf under the cache's pdf folder.
        Page.bridge(a).share("share", new JSONObject().put("pdf", invoice(30)).put("filename", "INV/12.pdf").toString());
        assertTrue(Page.reply("share").getBoolean("ok"));
        File f = new File(a.getCacheDir(), "pdf/INV12.pdf");
        try (PDDocument d = Loader.loadPDF(f)) {
            assertEquals(2, d.getNumberOfPages());
            assertEquals(595f, d.getPage(0).getMediaBox().getWidth(), 0.01f);
        }
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream is that same file, exposed through the app's content authority rather
        // than as a file path.
        assertEquals("content://au.com.lanbelix.invoices.files/pdf/INV12.pdf", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).toString());
    }

    @Test public void pdfSentInPiecesRendersAPage() throws Exception {
        Activity a = Page.launch().get();
        Bridge b = Page.bridge(a);
        String pdf = Base64.encodeToString(PdfMaker.make(invoice(30)), Base64.NO_WRAP);
        // Dividing by 8 and then multiplying by 4 gives about half the length, rounded down to a
        // multiple of 4, so each piece holds whole base64 groups. For 1003 characters it gives 125
        // × 4 = 500.
        int half = pdf.length() / 8 * 4;
        b.pdfChunk("chunk0", new JSONObject().put("key", "k-1").put("idx", 0).put("b64", pdf.substring(0, half)).toString());
        assertTrue(Page.reply("chunk0").getBoolean("ok"));
        b.pdfChunk("chunk1", new JSONObject().put("key", "k-1").put("idx", 1).put("b64", pdf.substring(half)).toString());
        assertTrue(Page.reply("chunk1").getBoolean("ok"));
        // Page 9 is past the end, and the reply is expected to clamp it to page index 1 of 2. A
        // maxDim of 842 equals the A4 long side, so the picture comes out at one pixel per point.
        b.renderPdf("render", new JSONObject().put("key", "k1").put("page", 9).put("maxDim", 842).toString());
        JSONObject r = Page.reply("render");
        assertEquals(2, r.getInt("count"));
        assertEquals(1, r.getInt("page"));
        assertEquals(595, r.getInt("ptW"));
        assertEquals(842, r.getInt("ptH"));
        // Skipping 23 characters removes the data:image/jpeg;base64, prefix before the JPEG is
        // decoded.
        byte[] jpg = Base64.decode(r.getString("dataUrl").substring(23), Base64.DEFAULT);
        Bitmap bmp = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        assertEquals(595, bmp.getWidth());
        assertEquals(842, bmp.getHeight());
        // The page's ink is there: the first item row on page 2 starts 20 mm down.
        int dark = 0;
        for (int x = 40; x < 120; x++) for (int y = 45; y < 65; y++) if (Color.red(bmp.getPixel(x, y)) < 128) dark++;
        assertTrue(dark > 20);
    }
}
