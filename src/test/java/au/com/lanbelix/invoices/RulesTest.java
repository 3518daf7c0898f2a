/*
 * Pins down small rules the bridge's jobs depend on: filling links into message text, cleaning ad
 * ids, PDF page breaks, header colours and totals, the contact-read error, and the JSON error and
 * quoting helpers. The PDF checks load PdfMaker's output with PDFBox and compare the page images
 * pixel by pixel through pages(), inked() and same().
 */
package au.com.lanbelix.invoices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test public void withLinkFillsOrDropsTheLinkLine() {
        // Every {link} is filled in. With an empty or null link, the line holding it is dropped,
        // and blank lines at either end go too.
        assertEquals("Hi\nView: U and U\nThanks", Bridge.withLink("Hi\nView: {link} and {link}\nThanks", "U"));
        assertEquals("Hi\nThanks", Bridge.withLink("\nHi\nView: {link}\nThanks\n", ""));
        assertEquals("Hi", Bridge.withLink("Hi\n{link}", null));
    }

    @Test public void adIdsAreCleanedAndNoPhotoDeletes() throws Exception {
        // The id ../ad 1 is saved as ad1.jpg, with its dots, slash and space stripped. Saving an
        // empty data URL under that id then deletes the file.
        AdStore.save(ctx, "../ad 1", "data:image/jpeg;base64,/9j/AA==");
        File f = new File(ctx.getFilesDir(), "ads/ad1.jpg");
        assertTrue(f.exists());
        AdStore.save(ctx, "ad1", "");
        assertFalse(f.exists());
    }

    /** Each page of a PDF that PdfMaker made, as the picture the PdfDocument stand-in wrote (2 px a point). */
    private static List<BufferedImage> pages(JSONObject d) throws Exception {
        // Images are collected page by page in page order, and the tests read the list size as the
        // page count.
        List<BufferedImage> out = new ArrayList<>();
        try (PDDocument doc = Loader.loadPDF(PdfMaker.make(d))) {
            for (PDPage p : doc.getPages())
                for (COSName n : p.getResources().getXObjectNames())
                    out.add(((PDImageXObject) p.getResources().getXObject(n)).getImage());
        }
        return out;
    }

    private static JSONObject invoice(int lines) throws Exception { return PdfTest.invoice(lines).put("footer", "Thanks"); }

    private static boolean inked(BufferedImage img, int x0, int y0, int x1, int y1) {
        // With alpha masked off, any pixel that is not pure white counts as ink. The box is
        // half-open, covering x0 to x1-1 and y0 to y1-1.
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if ((img.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) return true;
        return false;
    }

    @Test public void pdfRowsBreakOntoNewPagesEachWithItsFooter() throws Exception {
        assertEquals(1, pages(invoice(10)).size());
        List<BufferedImage> p = pages(invoice(30));
        assertEquals(2, p.size());
        // The footer sits centred 10 mm above the bottom edge.
        for (BufferedImage img : p) assertTrue(inked(img, 560, 1600, 630, 1630));
    }

    @Test public void pdfHeaderTakesTheAccentColour() throws Exception {
        // Pixel (10,10) lies in the header. It shows E3A21A with no accent and also with the name
        // blue, while a # hex accent is used as given.
        assertEquals(0xE3A21A, pages(invoice(1)).get(0).getRGB(10, 10) & 0xFFFFFF);
        assertEquals(0xE3A21A, pages(invoice(1).put("accent", "blue")).get(0).getRGB(10, 10) & 0xFFFFFF);
        BufferedImage img = pages(invoice(1).put("accent", "#2050A0")).get(0);
        assertEquals(0x2050A0, img.getRGB(10, 10) & 0xFFFFFF);
        // The band under the header is the same hue at 78% of its brightness.
        float[] hsv = new float[3];
        android.graphics.Color.colorToHSV(img.getRGB(10, 200), hsv);
        // For 2050A0 the brightness is A0 / 255 ≈ 0.627, so the band at y 200 should read 0.78 ×
        // 0.627 ≈ 0.489.
        assertEquals(0.78f * 0xA0 / 255f, hsv[2], 0.01f);
    }

    @Test public void totalsArrayReplacesTheTotalLine() throws Exception {
        JSONArray totals = new JSONArray().put(new JSONArray().put("Subtotal").put("$90")).put(new JSONArray().put("Total").put("$99").put(true));
        BufferedImage a = pages(invoice(1).put("totals", totals)).get(0), b = pages(invoice(1).put("totals", totals).put("totalText", "$1")).get(0);
        BufferedImage c = pages(invoice(1)).get(0), d = pages(invoice(1).put("totalText", "$1")).get(0);
        // a equal to b shows that totalText is ignored when a totals array is given. c differing
        // from d shows that totalText is drawn otherwise. a differing from c shows that the totals
        // rows replace the single line.
        assertTrue(same(a, b));
        assertFalse(same(c, d));
        assertFalse(same(a, c));
    }

    private static boolean same(BufferedImage a, BufferedImage b) {
        // Compares over a's size only, so b must be at least as large as a.
        for (int y = 0; y < a.getHeight(); y++) for (int x = 0; x < a.getWidth(); x++) if (a.getRGB(x, y) != b.getRGB(x, y)) return false;
        return true;
    }

    @Test public void aContactUriWithNoRowIsAnError() throws Exception {
        stubs.Phone.install(new File(ctx.getFilesDir(), "phone"));
        // No contact row exists for id 7, and readOne is expected to throw with exactly this
        // message.
        try { Contacts.readOne(ctx, android.net.Uri.parse("content://com.android.contacts/data/7")); fail(); }
        catch (Exception e) { assertEquals("Couldn't read that contact", e.getMessage()); }
    }

    @Test public void errorsAlwaysCarryText() {
        // A null error still yields the fixed message. quote escapes inner quotes and turns null
        // into an empty JSON string.
        assertEquals("{\"ok\":false,\"error\":\"Something went wrong\"}", Json.err(null).toString());
        assertEquals("\"a\\\"b\"", Json.quote("a\"b"));
        assertEquals("\"\"", Json.quote(null));
    }
}
