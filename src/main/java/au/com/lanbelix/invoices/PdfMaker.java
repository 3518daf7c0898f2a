/*
 * Renders one invoice, given as a JSON object, into the bytes of a PDF with Android's PdfDocument.
 * make() uses a fresh instance for each call because the drawing helpers share instance state: the
 * document, the open page and its canvas, the page counter and the footer. build() draws top to
 * bottom on a running y measured in millimetres. It goes through the coloured header band with an
 * optional logo, the bill-to and from columns, the date strip, the item table and the totals, then
 * the payment and specials boxes and a wrapped note. It starts a new page whenever y passes a
 * fixed limit, and each page receives the footer when it is finished.
 */
package au.com.lanbelix.invoices;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Lays out an invoice as an A4 portrait PDF using millimetre coordinates.
final class PdfMaker {
    /**
     * Points per millimetre (72 / 25.4), so the 210 x 297 mm sheet maps to about the 595 x 842
     * point page. M is the side margin in mm.
     */
    private static final float MM = 2.8346457f;
    private static final float W = 210f, H = 297f, M = 16f;
    /**
     * Gold and orange until build() replaces both with the "accent" colour and a darker shade of it.
     */
    private int accent = Color.rgb(0xE3, 0xA2, 0x1A);
    private int accentDark = Color.rgb(0xE9, 0x78, 0x2B);
    private static final int INK = Color.rgb(0x1B, 0x22, 0x30);
    private static final int MUTED = Color.rgb(0x5D, 0x65, 0x73);
    private static final int LINE = Color.rgb(0xDD, 0xE1, 0xD8);

    /**
     * page and cv are valid only between newPage() and finishPage(). text, rect and hline draw on
     * cv, so a page must be open when they are called.
     */
    private final PdfDocument doc = new PdfDocument();
    private PdfDocument.Page page;
    private Canvas cv;
    private int pageNo = 0;
    /**
     * build() sets this before its first newPage(), so every page, including the first, gets the
     * footer when it is finished.
     */
    private String footer = "";

    static byte[] make(JSONObject d) throws Exception { return new PdfMaker().build(d); }

    private static JSONObject obj(JSONObject o, String k) {
        // Returns an empty object for a missing key, so optString lookups fall back to their
        // defaults without null checks.
        JSONObject x = o.optJSONObject(k); return x == null ? new JSONObject() : x;
    }

    private void newPage() {
        // Finishes the current page, with its footer, before opening the next, so only one page is
        // ever open.
        if (page != null) finishPage();
        pageNo++;
        // A4 in points
        PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(595, 842, pageNo).create();
        page = doc.startPage(pi); cv = page.getCanvas();
    }
    private void finishPage() {
        // Centred footer with its baseline 10 mm above the bottom edge.
        if (!footer.isEmpty()) text(footer, W/2f, H-10f, 8.5f, MUTED, false, Paint.Align.CENTER);
        doc.finishPage(page); page = null;
    }
    private Paint paint(float size, int color, boolean bold, Paint.Align a) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setTextSize(size); p.setColor(color);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL));
        p.setTextAlign(a); return p;
    }
    private void text(String s, float x, float y, float size, int color, boolean bold, Paint.Align a) {
        // Null or empty strings draw nothing, so callers pass optional fields straight through.
        if (s == null || s.isEmpty()) return;
        cv.drawText(s, x*MM, y*MM, paint(size, color, bold, a));
    }
    private void rect(float x, float y, float w, float h, int color, float radius) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setColor(color); p.setStyle(Paint.Style.FILL);
        RectF r = new RectF(x*MM, y*MM, (x+w)*MM, (y+h)*MM);
        if (radius > 0) cv.drawRoundRect(r, radius*MM, radius*MM, p); else cv.drawRect(r, p);
    }
    private void hline(float x1, float x2, float y, int color, float w) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setColor(color); p.setStrokeWidth(w);
        cv.drawLine(x1*MM, y*MM, x2*MM, y*MM, p);
    }
    /**
     * Greedily adds space-separated words to a line while its measured width stays within widthMm.
     * It measures with the same size and weight used for drawing. Each newline-separated paragraph
     * yields at least one line, so an empty paragraph yields an empty line and a null string
     * yields none.
     */
    private List<String> wrap(String s, float widthMm, float size, boolean bold) {
        List<String> lines = new ArrayList<>();
        if (s == null) return lines;
        Paint p = paint(size, INK, bold, Paint.Align.LEFT);
        float maxPx = widthMm * MM;
        for (String para : s.split("\n", -1)) {
            String[] words = para.split(" ");
            StringBuilder cur = new StringBuilder();
            for (String w : words) {
                String test = cur.length() == 0 ? w : cur + " " + w;
                if (p.measureText(test) <= maxPx) { cur.setLength(0); cur.append(test); }
                else {
                    // A word that does not fit first flushes the line built so far, then starts
                    // the next line.
                    if (cur.length() > 0) lines.add(cur.toString());
                    // break very long words
                    while (p.measureText(w) > maxPx && w.length() > 1) {
                        // A word wider than a whole line is cut into pieces that fit. Each piece
                        // takes at least one character so the loop always advances, and the last
                        // piece begins the next line.
                        int n = p.breakText(w, true, maxPx, null);
                        if (n <= 0) n = 1;
                        lines.add(w.substring(0, n)); w = w.substring(n);
                    }
                    cur.setLength(0); cur.append(w);
                }
            }
            lines.add(cur.toString());
        }
        return lines;
    }
    private static Bitmap decodeLogo(String dataUrl) {
        if (dataUrl == null || dataUrl.isEmpty()) return null;
        try {
            // Accepts a data URL or bare Base64 by decoding everything after the first comma. Bad
            // Base64 or undecodable image data returns null, and the logo is then left out.
            int c = dataUrl.indexOf(',');
            String b64 = c >= 0 ? dataUrl.substring(c + 1) : dataUrl;
            byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) { return null; }
    }

    private byte[] build(JSONObject d) throws Exception {
        JSONObject biz = obj(d, "business"), cust = obj(d, "customer");
        footer = d.optString("footer", "");
        newPage();
        String acc = d.optString("accent", "");
        // Only a six-digit hex colour replaces the defaults. accentDark keeps the same hue and
        // saturation with the HSV value scaled to 78%.
        if (acc.matches("#[0-9a-fA-F]{6}")) {
            accent = Color.parseColor(acc);
            float[] hsv = new float[3]; Color.colorToHSV(accent, hsv); hsv[2] *= 0.78f; accentDark = Color.HSVToColor(hsv);
        }
        // Weighted luminance picks the header text colour: below 0.55 gives white, otherwise the
        // dark ink. Example: #336699 gives (0.299*51 + 0.587*102 + 0.114*153)/255 ≈ 0.36, so the
        // text is white.
        double lum = (0.299*Color.red(accent)+0.587*Color.green(accent)+0.114*Color.blue(accent))/255.0;
        int headInk = lum < 0.55 ? Color.WHITE : INK;
        rect(0,0,W,34,accent,0); rect(0,34,W,2,accentDark,0);
        float tx = M;
        Bitmap logo = decodeLogo(d.optString("logo", ""));
        if (logo != null) {
            // logoSize is a percentage clamped to 40–250%. The box is 24*fit mm high (at most 32)
            // and 40*fit mm wide (at most 90). The image keeps its aspect ratio, fitted to the
            // height first and shrunk to the width if too wide. Example: logoSize 100 and a
            // 400x100 image give a 24x40 box; 24*4 = 96 > 40, so it is drawn 40 x 10 mm.
            double fit = Math.max(0.4, Math.min(2.5, d.optDouble("logoSize", 100) / 100.0));
            float bh = (float) Math.min(32, 24 * fit);
            float bw = (float) Math.min(90, 40 * fit);
            float lar = (float) logo.getWidth() / logo.getHeight();
            float lw = bh * lar, lh = bh;
            if (lw > bw) { lw = bw; lh = bw / lar; }
            String lp = d.optString("logoPos", "left");
            // Centre places the logo mid-page, right ends it at 146 mm, and anything else uses the
            // left margin. logoX and logoY are mm offsets added after the logo is centred
            // vertically in the 34 mm band.
            float lx = "center".equals(lp) ? (W - lw) / 2f : "right".equals(lp) ? 146f - lw : M;
            lx += (float) d.optDouble("logoX", 0);
            float ly = (34f - lh) / 2f + (float) d.optDouble("logoY", 0);
            RectF dst = new RectF(lx*MM, ly*MM, (lx+lw)*MM, (ly+lh)*MM);
            Paint logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            cv.drawBitmap(logo, null, dst, logoPaint);
            // Only a left-placed logo pushes the business name and tagline right, by its width
            // plus a 5 mm gap.
            if ("left".equals(lp)) tx = M + lw + 5;
        }
        text(biz.optString("name", "Invoice"), tx, 16, 22, headInk, true, Paint.Align.LEFT);
        text(biz.optString("tagline", ""), tx, 23, 9.5f, headInk, false, Paint.Align.LEFT);
        text(d.optString("title", "INVOICE"), W - M, 16, 16, headInk, true, Paint.Align.RIGHT);
        text(d.optString("number", ""), W - M, 23, 11, headInk, false, Paint.Align.RIGHT);

        float y = 48;
        text(d.optString("toLabel", "BILL TO"), M, y, 8, MUTED, true, Paint.Align.LEFT);
        text("FROM", W/2f + 5, y, 8, MUTED, true, Paint.Align.LEFT);
        y += 6;
        List<String> toLines = new ArrayList<>(), fromLines = new ArrayList<>();
        if (!cust.optString("name","").isEmpty()) toLines.add(cust.optString("name"));
        for (String k : new String[]{"address","phone","email"}) if (!cust.optString(k,"").isEmpty()) toLines.add(cust.optString(k));
        if (!biz.optString("name","").isEmpty()) fromLines.add(biz.optString("name"));
        if (!biz.optString("abn","").isEmpty()) fromLines.add("ABN " + biz.optString("abn"));
        for (String k : new String[]{"address","phone","email"}) if (!biz.optString(k,"").isEmpty()) fromLines.add(biz.optString(k));
        for (int i = 0; i < toLines.size(); i++) {
            // Each party line is wrapped only to take its first line, so text wider than the
            // column (half the page less margin and a 4 mm gap) is dropped. The first line is
            // bold.
            List<String> w = wrap(toLines.get(i), W/2f - M - 4, 10.5f, i == 0);
            text(w.isEmpty() ? "" : w.get(0), M, y + i*5, 10.5f, INK, i == 0, Paint.Align.LEFT);
        }
        for (int i = 0; i < fromLines.size(); i++) {
            List<String> w = wrap(fromLines.get(i), W/2f - M - 4, 10.5f, i == 0);
            text(w.isEmpty() ? "" : w.get(0), W/2f + 5, y + i*5, 10.5f, INK, i == 0, Paint.Align.LEFT);
        }
        // Advances past the taller of the two columns at 5 mm per line, plus 6 mm.
        y += Math.max(toLines.size(), fromLines.size()) * 5 + 6;

        rect(M, y, W - 2*M, 12, Color.rgb(0xF3,0xF5,0xF1), 2);
        text(d.optString("dateLabel", "Invoice date") + ": " + d.optString("dateText", ""), M + 4, y + 7.5f, 9.5f, INK, false, Paint.Align.LEFT);
        String due = d.optString("dueText", "");
        if (!due.isEmpty()) text(d.optString("dueLabel", "Payment due") + ": " + due, W - M - 4, y + 7.5f, 9.5f, INK, true, Paint.Align.RIGHT);
        y += 22;

        JSONArray cols = d.optJSONArray("cols");
        // The header labels sit at the same x positions as the row values below. QTY, PRICE and
        // AMOUNT are right-aligned, and each label falls back to its default when cols is absent
        // or short.
        text(cols != null ? cols.optString(0, "ITEM") : "ITEM", M, y, 8, MUTED, true, Paint.Align.LEFT);
        text(cols != null ? cols.optString(1, "QTY") : "QTY", M + 109, y, 8, MUTED, true, Paint.Align.RIGHT);
        text(cols != null ? cols.optString(2, "PRICE") : "PRICE", M + 146, y, 8, MUTED, true, Paint.Align.RIGHT);
        text(cols != null ? cols.optString(3, "AMOUNT") : "AMOUNT", M + 178, y, 8, MUTED, true, Paint.Align.RIGHT);
        hline(M, W - M, y + 2, INK, 1.1f);
        y += 8;

        JSONArray lines = d.optJSONArray("lines");
        if (lines == null) lines = new JSONArray();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject ln = lines.optJSONObject(i); if (ln == null) continue;
            // A row starting past 250 mm moves to a new page at y = 20. The check comes before the
            // row is drawn, so a long wrapped name can run past that limit.
            if (y > H - 47) { newPage(); y = 20; }
            // Item names wrap to 95 mm (210 - 32 - 83), which keeps them clear of the QTY column.
            List<String> w = wrap(ln.optString("name",""), W - 2*M - 83, 10.5f, false);
            for (int k = 0; k < w.size(); k++) text(w.get(k), M, y + k*5, 10.5f, INK, false, Paint.Align.LEFT);
            text(ln.optString("qty",""), M + 109, y, 10.5f, INK, false, Paint.Align.RIGHT);
            text(ln.optString("price",""), M + 146, y, 10.5f, INK, false, Paint.Align.RIGHT);
            text(ln.optString("amount",""), M + 178, y, 10.5f, INK, false, Paint.Align.RIGHT);
            // Each wrapped line takes 5 mm plus 2 mm padding, and the divider sits 3 mm above the
            // row's bottom. Example: two lines give rowH 12, a divider at y+9 and the next row at
            // y+14.
            float rowH = Math.max(1, w.size()) * 5 + 2;
            hline(M, W - M, y + rowH - 3, LINE, 0.6f);
            y += rowH + 2;
        }
        y += 2;

        JSONArray totals = d.optJSONArray("totals");
        if (totals != null && totals.length() > 0) {
            for (int i = 0; i < totals.length(); i++) {
                JSONArray t = totals.optJSONArray(i); if (t == null) continue;
                // Each totals entry is an array of label, value and an optional big flag. Big rows
                // get a heavier rule above them, larger type and 9 mm of spacing instead of 6.
                boolean big = t.optBoolean(2, false);
                if (big) { hline(M + 104, W - M, y - 3, INK, 1.1f); y += 3; }
                text(t.optString(0, ""), W - M - 44, y, big ? 13 : 10, big ? INK : MUTED, big, Paint.Align.RIGHT);
                text(t.optString(1, ""), W - M, y, big ? 15 : 10.5f, INK, big, Paint.Align.RIGHT);
                y += big ? 9 : 6;
            }
            String gst = d.optString("gstText", "");
            if (!gst.isEmpty()) { text(gst, W - M, y, 8.5f, MUTED, false, Paint.Align.RIGHT); y += 5; }
            y += 4;
        } else {
            String gst = d.optString("gstText", "");
            if (!gst.isEmpty()) { text(gst, W - M, y, 9.5f, MUTED, false, Paint.Align.RIGHT); y += 7; }
            // Without a totals array, a single Total line is built from totalText.
            text("Total  " + d.optString("totalText", ""), W - M, y + 2, 15, INK, true, Paint.Align.RIGHT);
            y += 12;
        }

        // Bottom block
        if (y > H - 72) { newPage(); y = 20; }
        JSONArray bank = d.optJSONArray("bank"); if (bank == null) bank = new JSONArray();
        // Five millimetres per payment line plus 10 mm for the title, or zero when there are no
        // payment lines.
        float bankH = bank.length() == 0 ? 0 : bank.length()*5 + 10;
        JSONArray specials = d.optJSONArray("specials");
        List<String[]> specRows = new ArrayList<>();
        if (specials != null) for (int i = 0; i < specials.length(); i++) {
            JSONObject s = specials.optJSONObject(i); if (s == null) continue;
            List<String> tl = wrap(s.optString("title",""), 64f, 9.5f, true);
            // The first line of each wrapped title is tagged "b" and drawn bold. Further title
            // lines and the detail lines are tagged "n". Both are wrapped to the 64 mm box width.
            for (int k = 0; k < tl.size(); k++) specRows.add(new String[]{k==0?"b":"n", tl.get(k)});
            String det = s.optString("detail","");
            if (!det.isEmpty()) for (String detailLine : wrap(det, 64f, 9.5f, false)) specRows.add(new String[]{"n", detailLine});
        }
        // The specials box is at least as tall as the payment box. With no specials, specH equals
        // bankH, so the advance below also covers the payment box.
        float specH = specRows.isEmpty() ? bankH : Math.max(bankH, specRows.size()*5 + 12);
        if (bank.length() > 0) {
            rect(M, y, 100, bankH, Color.rgb(0xF6,0xF3,0xEA), 2);
            text(d.optString("bankTitle", "How to pay"), M + 4, y + 7, 10, INK, true, Paint.Align.LEFT);
            for (int i = 0; i < bank.length(); i++) text(bank.optString(i), M + 4, y + 13 + i*5, 9.5f, INK, false, Paint.Align.LEFT);
        }
        if (!specRows.isEmpty()) {
            float sx = 122f;
            rect(sx, y, W - M - sx, specH, Color.rgb(0xFF,0xF4,0xD6), 2);
            rect(sx, y, 1.5f, specH, accentDark, 0);
            text("Specials", sx + 5, y + 7, 10, INK, true, Paint.Align.LEFT);
            for (int i = 0; i < specRows.size(); i++) text(specRows.get(i)[1], sx + 5, y + 13 + i*5, 9.5f, INK, "b".equals(specRows.get(i)[0]), Paint.Align.LEFT);
        }
        // Moves below the taller box plus an 8 mm gap, or not at all when both boxes are empty.
        y += specH + (specH > 0 ? 8 : 0);

        String note = d.optString("note", "");
        if (!note.isEmpty()) {
            for (String nl : wrap(note, W - 2*M, 10, false)) {
                // Each wrapped note line checks the page limit separately, so a long note can
                // continue onto new pages.
                if (y > H - 19) { newPage(); y = 20; }
                text(nl, M, y, 10, INK, false, Paint.Align.LEFT);
                y += 5;
            }
        }

        // The last page must be finished before writeTo(). The document is closed afterwards, so
        // an instance produces only one PDF.
        finishPage();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.writeTo(out); doc.close();
        return out.toByteArray();
    }
}
