/*
 * Checks the activity features of the bridge that wait for a result to come back: permission
 * requests, image, camera, text and document pickers, printing and PDF sharing, scanning an
 * invoice, factory reset, the labels screen, content shared into the app, biometric unlock and bar
 * colours. Docs is registered as a content provider under the docs authority, so pickers can be
 * answered with working content URIs. doc writes a file for it to serve, and answer hands the
 * picker its result through the activity shadow. Replies are read through Page under each callback
 * id, and several tests then check the document kept in lastdoc.bin.
 */
package au.com.lanbelix.invoices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;

import java.io.File;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadow.api.Shadow;

import stubs.Page;
import stubs.PrintSheet;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** A documents app: content://docs/<name> is files/<name>, typed by its extension. */
    public static class Docs extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The type comes only from the file name, so logo.png reads as image/png and notes.txt as
         * text/plain whatever the bytes are.
         */
        @Override public String getType(Uri u) { return URLConnection.guessContentTypeFromName(u.getLastPathSegment()); }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{u.getLastPathSegment()});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException {
            // The last path segment names a file in the app's files directory, which is where doc
            // writes it.
            return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), u.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    /**
     * Short arrays whose type comes from the names they are saved under; the PDF text is not a
     * readable invoice, which the scan error case uses.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2}, PDF = "%PDF-1.4 bill".getBytes();
    ActivityController<Activity> ctl;
    Activity a;
    Bridge b;

    @Before public void start() {
        Robolectric.setupContentProvider(Docs.class, "docs");
        ctl = Page.launch();
        a = ctl.get();
        b = Page.bridge(a);
    }

    Uri doc(String name, byte[] bytes) throws Exception {
        Files.write(new File(a.getFilesDir(), name).toPath(), bytes);
        return Uri.parse("content://docs/" + name);
    }

    /** The person answers the picker the app opened: picks data, or backs out when it's null. */
    Intent answer(Intent data) {
        // Takes the next activity started for a result, so the picker must already have been
        // opened; a null data backs out with RESULT_CANCELED.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(r.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        return r.intent;
    }

    static String url(String mime, byte[] b) { return "data:" + mime + ";base64," + Base64.encodeToString(b, Base64.NO_WRAP); }

    byte[] keptDoc() throws Exception { return Files.readAllBytes(new File(a.getCacheDir(), "lastdoc.bin").toPath()); }

    @Test public void askPermissionsRepliesOnceAnswered() throws Exception {
        b.askPermissions("perm");
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // Exactly these two permissions are asked, and no reply for the callback may reach the
        // page until the result comes in.
        assertArrayEquals(new String[]{Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS}, req.requestedPermissions);
        assertFalse(Page.calls.toString().contains("\"perm\""));
        shadowOf(a.getApplication()).grantPermissions(req.requestedPermissions);
        // The grant is set on the shadow first so the later askPermissions sees them held, then
        // the result is delivered as the system would.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(Page.reply("perm").getBoolean("ok"));
        // Granted: nothing more to ask.
        b.askPermissions("perm2");
        assertTrue(Page.reply("perm2").getBoolean("ok"));
        // The same request object shows the second call asked nothing new.
        assertEquals(req, shadowOf(a).getLastRequestedPermission());
    }

    @Test public void picturesFromPickersAndCamera() throws Exception {
        b.pickImage("img", "{}");
        assertEquals("image/*", answer(new Intent().setData(doc("logo.png", PNG))).getType());
        assertEquals(url("image/png", PNG), Page.reply("img").getString("dataUrl"));
        b.pickPhoto("photo", "{}");
        answer(new Intent().setData(doc("me.png", PNG)));
        assertEquals(url("image/png", PNG), Page.reply("photo").getString("dataUrl"));
        // The camera app writes where it is told.
        b.pickCam("cam", "{}");
        ShadowActivity.IntentForResult cam = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
        // The test writes the picture to the EXTRA_OUTPUT URI itself, as a camera app would; the
        // reply is then typed image/jpeg whatever the bytes.
        try (OutputStream os = a.getContentResolver().openOutputStream(cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
            os.write(PNG);
        }
        // The camera returns no data intent; the picture is read from the URI the app handed out.
        shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, null);
        assertEquals(url("image/jpeg", PNG), Page.reply("cam").getString("dataUrl"));
    }

    @Test public void cancelledPickerRepliesAnError() throws Exception {
        b.pickText("none", "{}");
        answer(null);
        JSONObject r = Page.reply("none");
        assertFalse(r.getBoolean("ok"));
        // Backing out of the picker gives ok false with this message.
        assertEquals("Nothing was chosen", r.optString("error"));
    }

    @Test public void printOpensTheSheetAndPdfIsShared() throws Exception {
        b.print("pr", "{\"html\":\"<p>Hi</p>\",\"name\":\"Labels\",\"paper\":\"letter\"}");
        assertTrue(Page.reply("pr").getBoolean("ok"));
        assertEquals("Labels", PrintSheet.name);
        // Letter paper is expected in landscape, as PrintSheet recorded it.
        assertEquals(PrintAttributes.MediaSize.NA_LETTER.asLandscape(), PrintSheet.attributes.getMediaSize());
        b.sharePdfHtml("pdf", "{\"html\":\"<p>Take-off</p>\",\"filename\":\"Job 7.pdf\"}");
        assertTrue(Page.reply("pdf").getBoolean("ok"));
        // The PDF lands in the cache pdf folder under the given name, space and all.
        byte[] pdf = Files.readAllBytes(new File(a.getCacheDir(), "pdf/Job 7.pdf").toPath());
        assertEquals("%PDF", new String(pdf, 0, 4));
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("application/pdf", send.getType());
        // It is shared through the app's files authority, with the space percent-encoded as %20.
        assertEquals("content://au.com.lanbelix.invoices.files/pdf/Job%207.pdf", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString());
    }

    @Test public void scanDocReadsAnInvoiceInRowsAndKeepsIt() throws Exception {
        JSONObject inv = PdfTest.invoice(3);
        // Quantity 2 at $2.50 gives an amount of 5.00, and the pattern wants that item's price and
        // amount on the same row of text.
        inv.getJSONArray("lines").getJSONObject(1).put("price", "$2.50").put("qty", "2");
        byte[] pdf = PdfMaker.make(inv);
        b.scanDoc("scan", "{}");
        answer(new Intent().setData(doc("inv.pdf", pdf)));
        String text = Page.reply("scan").getString("text");
        // A line item, its price and amount on one row, and the total (Tesseract may miss a lone "2").
        assertTrue(text, text.matches("(?s).*\\nItem 1\\b[^\\n]*2\\.50[^\\n]*5\\.00\\b.*"));
        assertTrue(text, text.contains("150.00"));
        // The picked PDF is kept byte for byte in lastdoc.bin.
        assertArrayEquals(pdf, keptDoc());
        // A file that can't be read: an error, and the document is kept all the same.
        b.scanDoc("bad", "{}");
        // A file that fails to read still replaces the kept document.
        answer(new Intent().setData(doc("bill.pdf", PDF)));
        assertFalse(Page.reply("bad").getBoolean("ok"));
        assertArrayEquals(PDF, keptDoc());
    }

    @Test public void pickTextAndPickDocsIntoTheImportArea() throws Exception {
        b.pickText("txt", "{}");
        answer(new Intent().setData(doc("notes.txt", "milk 2\n".getBytes())));
        JSONObject t = Page.reply("txt");
        assertEquals("milk 2\n", t.getString("text"));
        assertEquals("notes.txt", t.getString("name"));

        b.pickDocs("docs", "{}");
        Intent two = new Intent();
        // Several picks arrive as ClipData, and the reply lists them by index in pick order with
        // their display names.
        two.setClipData(new ClipData("docs", new String[]{"*/*"}, new ClipData.Item(doc("bill.pdf", PDF))));
        two.getClipData().addItem(new ClipData.Item(doc("logo.png", PNG)));
        answer(two);
        JSONArray files = Page.reply("docs").getJSONArray("files");
        assertEquals("[{\"i\":0,\"name\":\"bill.pdf\"},{\"i\":1,\"name\":\"logo.png\"}]", files.toString());
        // Index 1 is the PNG, which becomes the kept document; an index past the list, such as 9,
        // gives ok false.
        b.useImport("use", "{\"i\":1}");
        assertTrue(Page.reply("use").getBoolean("ok"));
        assertArrayEquals(PNG, keptDoc());
        b.useImport("use9", "{\"i\":9}");
        assertFalse(Page.reply("use9").getBoolean("ok"));
    }

    @Test public void factoryResetAsksThenWipes() throws Exception {
        CloudAi.setKey(a, "key");
        // A saved cloud key and a file under files/ads are the data the reset is expected to
        // remove.
        File kept = new File(a.getFilesDir(), "ads/ad.jpg");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), PNG);
        b.factoryReset("no", "{}");
        // Declining replies ok false and leaves both the key and the file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(Page.reply("no").getBoolean("ok"));
        assertTrue(CloudAi.hasKey(a) && kept.exists());
        b.factoryReset("yes", "{}");
        // Confirming replies ok and removes both.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Page.reply("yes").getBoolean("ok"));
        assertFalse(CloudAi.hasKey(a));
        assertFalse(kept.exists());
    }

    @Test public void labelsScreenTurnsLandscapeAndBack() throws Exception {
        b.openLabels("l", "{}");
        // The labels screen forces sensor landscape, and closing it returns to unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        b.closeLabels("l", "{}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
    }

    @Test public void sharedContentIsHandedOverOnce() throws Exception {
        // The ar extra travels on the same share intent as the text and the PDF stream.
        ctl.newIntent(new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra("ar", "42")
                .putExtra(Intent.EXTRA_TEXT, "From Bob").putExtra(Intent.EXTRA_STREAM, doc("bill.pdf", PDF)));
        JSONObject s = new JSONObject(b.takeShared());
        assertEquals("From Bob", s.getString("text"));
        assertEquals("[{\"i\":0,\"name\":\"bill.pdf\"}]", s.getJSONArray("files").toString());
        // A second take returns an empty string, so shared content is handed over once; ar behaves
        // the same below.
        assertEquals("", b.takeShared());
        assertTrue(b.hasAr());
        assertEquals("42", b.takeAr());
        assertFalse(b.hasAr());
        assertEquals("", b.takeAr());
    }

    @Test public void unlockWithTheBiometricSheet() throws Exception {
        ((ShadowBiometricManager) Shadow.extract(a.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        assertTrue(new JSONObject(b.info()).getBoolean("bio"));
        b.unlock("bio", "{\"device\":true}");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(Page.reply("bio").getBoolean("ok"));
        b.unlock("bio2", "{}");
        // On failure the reply carries the prompt's error text.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelled by you");
        assertEquals("Cancelled by you", Page.reply("bio2").getString("error"));
    }

    @Test public void setBarsTintsAndRefusesABadColour() throws Exception {
        b.setBars("bars", "{\"status\":\"#112233\",\"nav\":\"#FFFFFF\",\"lightNav\":true,\"lightStatus\":false}");
        assertTrue(Page.reply("bars").getBoolean("ok"));
        // The #RRGGBB colour becomes opaque, so #112233 reads back as 0xFF112233.
        assertEquals(0xFF112233, a.getWindow().getStatusBarColor());
        assertEquals(0xFFFFFFFF, a.getWindow().getNavigationBarColor());
        int f = a.getWindow().getDecorView().getSystemUiVisibility();
        // Masking both light flags shows lightNav set and lightStatus cleared.
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, f & (View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
        b.setBars("bad", "{\"status\":\"blue-ish\"}");
        assertFalse(Page.reply("bad").getBoolean("ok"));
        // A colour that can't be parsed gives ok false and leaves the earlier status colour in
        // place.
        assertEquals(0xFF112233, a.getWindow().getStatusBarColor());
    }
}
