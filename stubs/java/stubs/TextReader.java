/*
 * Stand-in for ML Kit's text recognizer, a native library that only runs on a phone: a shadow of
 * TextRecognition whose getClient hands each picture to Tesseract (Debian's tesseract-ocr, run as
 * `tesseract <png> - tsv`) and turns its blocks and lines, with their boxes, into ML Kit's own Text.
 * Only what DocReader calls is there: process(InputImage) and close().
 * getClient first does what a phone's process start does through MlKitInitProvider, which
 * Robolectric makes only when something asks for it: MlKitContext.initializeIfNeeded.
 * Photos: Robolectric's MediaStore.Images.Media.getBitmap (what InputImage.fromFilePath calls)
 * gives a blank 100x100 bitmap, so Photos lets the phone's own getBitmap decode the file.
 */
package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(value = TextRecognition.class, isInAndroidSdk = false)
public class TextReader {
    @Implementation
    protected static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication());
        return (TextRecognizer) Proxy.newProxyInstance(TextRecognizer.class.getClassLoader(),
                new Class<?>[]{TextRecognizer.class}, (self, m, args) -> {
                    if (m.getName().equals("close")) return null;
                    if (m.getName().equals("process") && args[0] instanceof InputImage) {
                        InputImage image = (InputImage) args[0];
                        // Completed (or failed) at once, on the caller's thread.
                        return Tasks.call(Runnable::run, () -> read(image));
                    }
                    throw new UnsupportedOperationException(m.toString());
                });
    }

    /** The picture as a PNG through Tesseract; its error, if it fails. */
    private static Text read(InputImage image) throws Exception {
        Bitmap bmp = image.getBitmapInternal();
        if (bmp == null) throw new IOException("Only bitmaps are read here");
        File png = File.createTempFile("ocr", ".png");
        try {
            try (OutputStream o = new FileOutputStream(png)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, o); }
            Process p = new ProcessBuilder("tesseract", png.getPath(), "-", "tsv").start();
            String tsv = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("tesseract: " + err.trim());
            return text(tsv, image);
        } finally { png.delete(); }
    }

    /** Tesseract's TSV rows: level, page, block, paragraph, line, word, left, top, width, height,
     *  confidence, text. Level 2 is a block, 4 a line, 5 a word. */
    private static Text text(String tsv, InputImage image) {
        // Boxes by block ("b") and line ("b.paragraph.line"), in Tesseract's order; words by line.
        Map<String, Rect> blocks = new LinkedHashMap<>(), lines = new LinkedHashMap<>();
        Map<String, StringBuilder> words = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] c = row.split("\t", -1);
            if (c.length < 12 || !c[0].matches("[245]")) continue;
            int x = Integer.parseInt(c[6]), y = Integer.parseInt(c[7]);
            Rect box = new Rect(x, y, x + Integer.parseInt(c[8]), y + Integer.parseInt(c[9]));
            String line = c[2] + "." + c[3] + "." + c[4];
            if (c[0].equals("2")) blocks.put(c[2], box);
            else if (c[0].equals("4")) lines.put(line, box);
            else if (!c[11].isBlank()) {
                StringBuilder w = words.computeIfAbsent(line, k -> new StringBuilder());
                w.append(w.length() > 0 ? " " : "").append(c[11].trim());
            }
        }
        List<Text.TextBlock> out = new ArrayList<>();
        for (Map.Entry<String, Rect> b : blocks.entrySet()) {
            List<Text.Line> in = new ArrayList<>();
            for (Map.Entry<String, Rect> l : lines.entrySet()) {
                StringBuilder w = words.get(l.getKey());
                if (w == null || !l.getKey().startsWith(b.getKey() + ".")) continue;
                // Angle and confidence, which DocReader doesn't read, are left at 0.
                in.add(new Text.Line(w.toString(), l.getValue(), corners(l.getValue()), "en",
                        image.getCoordinatesMatrix(), new ArrayList<>(), 0f, 0f));
            }
            if (!in.isEmpty()) out.add(new Text.TextBlock(join(in, Text.Line::getText), b.getValue(),
                    corners(b.getValue()), "en", image.getCoordinatesMatrix(), in));
        }
        return new Text(join(out, Text.TextBlock::getText), out);
    }

    private static <T> String join(List<T> parts, Function<T, String> text) {
        return parts.stream().map(text).collect(Collectors.joining("\n"));
    }

    private static List<Point> corners(Rect r) {
        return Arrays.asList(new Point(r.left, r.top), new Point(r.right, r.top),
                new Point(r.right, r.bottom), new Point(r.left, r.bottom));
    }

    /** The phone's MediaStore.Images.Media.getBitmap, over Robolectric's blank one. */
    @Implements(MediaStore.Images.Media.class)
    public static class Photos {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws IOException {
            return reflector(Media.class).getBitmap(cr, uri);
        }

        @ForType(MediaStore.Images.Media.class)
        interface Media {
            @Static @Direct Bitmap getBitmap(ContentResolver cr, Uri uri) throws IOException;
        }
    }
}
