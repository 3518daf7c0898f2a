/*
 * Stand-in for PdfRenderer's native PDF engine (android.graphics.pdf.PdfProcessor over pdfium,
 * which under Robolectric fails in PdfRenderer's constructor): a shadow that opens the PDF with
 * Apache PDFBox and gives PdfRenderer and its Page the page count, each page's size in points and
 * the page drawn into a Bitmap. PdfRenderer's own code runs unchanged on top of it.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = PdfProcessor.class, isInAndroidSdk = false)
public class PdfReader {
    private PDDocument doc;

    @Implementation
    protected void __constructor__() {}

    /** Reads the whole file; the caller still closes its descriptor. */
    @Implementation
    protected void create(ParcelFileDescriptor in, LoadParams params) throws IOException {
        doc = Loader.loadPDF(new FileInputStream(in.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getNumPages() { return doc.getNumberOfPages(); }

    private PDRectangle box(int page) { return doc.getPage(page).getMediaBox(); }

    @Implementation
    protected int getPageWidth(int page) { return Math.round(box(page).getWidth()); }

    @Implementation
    protected int getPageHeight(int page) { return Math.round(box(page).getHeight()); }

    @Implementation
    protected void retainPage(int page) {}

    @Implementation
    protected void releasePage(int page) {}

    /** Draws the page over the bitmap, stretched to fill it (the callers pass no clip or matrix). */
    @Implementation
    protected void renderPage(int page, Bitmap out, Rect clip, Matrix m, RenderParams p, boolean b) throws IOException {
        int w = out.getWidth(), h = out.getHeight();
        int[] px = new int[w * h];
        out.getPixels(px, 0, w, 0, 0, w, h);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, w, h, px, 0, w);
        Graphics2D g = img.createGraphics();
        new PDFRenderer(doc).renderPageToGraphics(page, g, w / box(page).getWidth(), h / box(page).getHeight());
        g.dispose();
        img.getRGB(0, 0, w, h, px, 0, w);
        out.setPixels(px, 0, w, 0, 0, w, h);
    }

    @Implementation
    protected void ensurePdfDestroyed() throws IOException {
        if (doc != null) doc.close();
        doc = null;
    }
}
