/*
 * Stand-in for android.graphics.pdf.PdfDocument's native part (under Robolectric startPage throws
 * "document is closed!"): a shadow whose pages are drawn on real bitmaps (Robolectric's NATIVE
 * graphics mode) and whose writeTo writes a real PDF, through Apache PDFBox, holding each finished
 * page as a picture of the page's size.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class PdfWriter {
    /** Pixels per point: two, so the text stays sharp when the PDF is zoomed. */
    private static final int PX = 2;
    private final List<Bitmap> pages = new ArrayList<>();
    private Bitmap drawing;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        drawing = Bitmap.createBitmap(info.getPageWidth() * PX, info.getPageHeight() * PX, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(drawing);
        cv.drawColor(Color.WHITE); cv.scale(PX, PX);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, cv), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add(drawing);
        ReflectionHelpers.callInstanceMethod(page, "finish");
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        try (PDDocument pdf = new PDDocument()) {
            for (Bitmap b : pages) {
                int w = b.getWidth(), h = b.getHeight();
                int[] px = new int[w * h];
                b.getPixels(px, 0, w, 0, 0, w, h);
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                img.setRGB(0, 0, w, h, px, 0, w);
                PDPage p = new PDPage(new PDRectangle(w / (float) PX, h / (float) PX));
                pdf.addPage(p);
                try (PDPageContentStream cs = new PDPageContentStream(pdf, p)) {
                    cs.drawImage(LosslessFactory.createFromImage(pdf, img), 0, 0, w / (float) PX, h / (float) PX);
                }
            }
            pdf.save(out);
        }
    }
}
