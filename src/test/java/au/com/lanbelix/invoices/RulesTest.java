package au.com.lanbelix.invoices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test public void withLinkFillsOrDropsTheLinkLine() {
        assertEquals("Hi\nView: U and U\nThanks", Bridge.withLink("Hi\nView: {link} and {link}\nThanks", "U"));
        assertEquals("Hi\nThanks", Bridge.withLink("\nHi\nView: {link}\nThanks\n", ""));
        assertEquals("Hi", Bridge.withLink("Hi\n{link}", null));
    }

    @Test public void adIdsAreCleanedAndNoPhotoDeletes() throws Exception {
        AdStore.save(ctx, "../ad 1", "data:image/jpeg;base64,/9j/AA==");
        File f = new File(ctx.getFilesDir(), "ads/ad1.jpg");
        assertTrue(f.exists());
        assertEquals("data:image/jpeg;base64,/9j/AA==", AdStore.load(ctx, "ad1"));
        AdStore.save(ctx, "ad1", "");
        assertFalse(f.exists());
        assertEquals("", AdStore.load(ctx, "ad1"));
    }

    @Test public void errorsAlwaysCarryText() {
        assertEquals("{\"ok\":false,\"error\":\"Something went wrong\"}", Json.err(null).toString());
        assertEquals("\"a\\\"b\"", Json.quote("a\"b"));
        assertEquals("\"\"", Json.quote(null));
    }
}
