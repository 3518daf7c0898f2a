/*
 * Recognises text in an image or a PDF with the ML Kit Latin recogniser and returns it as plain
 * text laid out row by row. read chooses a path from the content type. PDFs have at most four
 * pages rendered to white-backed bitmaps, while images are read straight from the uri. Both paths
 * feed each OCR result to rows, which groups lines by vertical position, and flush writes each
 * group left to right.
 */
package au.com.lanbelix.invoices;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Reads printed text off a saved photo or PDF (Google ML Kit on-device OCR), rebuilt as
 *  ROWS so multi-column documents (supplier invoices, price lists) keep their line items
 *  together. */
final class DocReader {
    private DocReader() {}

    static String read(Context ctx, Uri uri) throws Exception {
        String type = ctx.getContentResolver().getType(uri);
        // The recogniser is closed in the outer finally on every path, including when an exception
        // is thrown.
        TextRecognizer rec = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        try {
            // Any content type containing "pdf" takes the render path; a null or any other type is
            // treated as an image.
            if (type != null && type.contains("pdf")) {
                StringBuilder out = new StringBuilder();
                ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd == null) throw new Exception("Can't open the PDF");
                PdfRenderer pr;
                // If PdfRenderer rejects the file, the descriptor is closed here, because the
                // finally below has not been entered yet.
                try { pr = new PdfRenderer(pfd); } catch (Exception e) { pfd.close(); throw e; }
                try {
                    int pages = Math.min(pr.getPageCount(), 4);
                    for (int i = 0; i < pages; i++) {
                        PdfRenderer.Page page = pr.openPage(i);
                        // Scales so the longer side is about 2200 px, but never more than 2.5
                        // times; a 612×792 page gets min(2.5, 2.78) = 2.5, and a 2000×3000 page
                        // gets 0.733, giving about 1467×2200.
                        float scale = Math.min(2.5f, 2200f / Math.max(page.getWidth(), page.getHeight()));
                        Bitmap bmp = Bitmap.createBitmap(
                                Math.round(page.getWidth() * scale), Math.round(page.getHeight() * scale),
                                Bitmap.Config.ARGB_8888);
                        // Fills the bitmap with white first, so areas the page does not paint are
                        // white rather than transparent.
                        new Canvas(bmp).drawColor(Color.WHITE);
                        page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        page.close();
                        // Pages after the first are preceded by a marker such as "--- page 2 ---".
                        if (i > 0) out.append("\n--- page ").append(i + 1).append(" ---\n");
                        // Tasks.await blocks until OCR finishes, so read must run off the main
                        // thread.
                        out.append(rows(Tasks.await(rec.process(InputImage.fromBitmap(bmp, 0)))));
                        // Frees the bitmap's pixel memory before the next page is rendered.
                        bmp.recycle();
                    }
                } finally { pr.close(); pfd.close(); }
                return out.toString();
            }
            return rows(Tasks.await(rec.process(InputImage.fromFilePath(ctx, uri))));
        } finally { rec.close(); }
    }

    /** Group recognised lines into rows (by vertical centre), each row left→right —
     *  keeps "item | qty | price" together the way it reads on a page. */
    private static String rows(Text vt) {
        List<Text.Line> lines = new ArrayList<>();
        for (Text.TextBlock b : vt.getTextBlocks())
            for (Text.Line l : b.getLines())
                if (l.getBoundingBox() != null) lines.add(l);
        Collections.sort(lines, (a, b) -> Integer.compare(
                a.getBoundingBox().centerY(), b.getBoundingBox().centerY()));
        StringBuilder out = new StringBuilder();
        List<Text.Line> row = new ArrayList<>();
        // rowTop and rowBottom track the combined vertical extent of all lines in the current row.
        int rowTop = 0, rowBottom = 0;
        for (Text.Line l : lines) {
            Rect box = l.getBoundingBox();
            int h = Math.max(1, box.height());
            // same row = this line's centre sits below the row's top and a quarter line-height above its bottom
            boolean sameRow = !row.isEmpty()
                    && box.centerY() > rowTop && box.centerY() < rowBottom - h * 0.25;
            if (!row.isEmpty() && !sameRow) { flush(row, out); row.clear(); }
            // The first line of a row sets the row's extent, and later lines only widen it.
            if (row.isEmpty()) { rowTop = box.top; rowBottom = box.bottom; }
            else { rowTop = Math.min(rowTop, box.top); rowBottom = Math.max(rowBottom, box.bottom); }
            row.add(l);
        }
        // The last row is written after the loop, because the loop only flushes when a new row
        // starts.
        if (!row.isEmpty()) flush(row, out);
        return out.toString().trim();
    }

    private static void flush(List<Text.Line> row, StringBuilder out) {
        // Within a row, lines are ordered by their left edge, so columns read left to right.
        Collections.sort(row, (a, b) -> Integer.compare(
                a.getBoundingBox().left, b.getBoundingBox().left));
        for (int i = 0; i < row.size(); i++) {
            // Three spaces separate columns, for example "Widget   2   9.50".
            if (i > 0) out.append("   ");
            out.append(row.get(i).getText());
        }
        out.append('\n');
    }
}
