/*
 * Robolectric tests that drive the result-receiving activity as Android would. result() starts a
 * request, feeds back a result code and intent, and returns the message the game got. TestProvider
 * answers the ContentResolver calls the plugin makes, serving real files from external storage and
 * made-up _data rows. The paths, texts and JSON checked here therefore come out of the plugin's
 * own lookups.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReceiveResultsOnUnityPlayerActivityTest {

    /**
     * Registered below as a provider authority, so document Uris under it both resolve to files
     * and are recognised by getPathFromUri as external storage.
     */
    private static final String STORAGE = "com.android.externalstorage.documents";
    private static final Charset SHIFT_JIS = Charset.forName("Shift_JIS");

    // Serves external storage files by document id, and a _data row made of the Uri and argument.
    public static class TestProvider extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // "primary:Download/a.txt" becomes Download/a.txt under the external storage
            // directory, the same file that getPathFromUri names.
            File file = new File(Environment.getExternalStorageDirectory(), DocumentsContract.getDocumentId(uri).split(":")[1]);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The row encodes the query. The images Uri with argument "42" gives
            // "/external/images/media/42", and a Uri queried without arguments gives its own path.
            cursor.addRow(new Object[] {uri.getPath() + (args == null ? "" : "/" + args[0])});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final ActivityController<ReceiveResultsOnUnityPlayerActivity> controller =
            Robolectric.buildActivity(ReceiveResultsOnUnityPlayerActivity.class).setup();
    private final File text = new File(Environment.getExternalStorageDirectory(), "Download/a.txt");
    private final Uri textUri = DocumentsContract.buildDocumentUri(STORAGE, "primary:Download/a.txt");

    {
        Robolectric.setupContentProvider(TestProvider.class, STORAGE);
        text.getParentFile().mkdirs();
    }

    @After
    public void tearDown() {
        AndroidSystem.release();
    }

    // Starts the request as a Unity script does, hands its result back as Android does and returns
    // what reached the game.
    private String result(String key, Object tag, int requestCode, int resultCode, Intent data) {
        // Clearing the log makes get(0) the message for this call alone.
        ShadowLog.clear();
        AndroidResults.setCallback(key, "Game", "OnResult", tag);
        Intent request = new Intent("request" + requestCode);
        controller.get().startActivityForResult(request, requestCode);
        // receiveResult finds the request code by this intent and calls onActivityResult with it.
        shadowOf(controller.get()).receiveResult(request, resultCode, data);
        return HardVolKeyOnUnityPlayerActivityTest.sent().get(0).substring("Game.OnResult: ".length());
    }

    private String ok(String key, Object tag, int requestCode, Uri uri) {
        return result(key, tag, requestCode, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void speechResultsAreJoinedWithNewlines() {
        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("hello", "hollow")));
        // Recognition candidates arrive as a list and go out joined by newline characters.
        assertEquals("hello\nhollow", result("RESULTS_RECOGNITION", null, 1, Activity.RESULT_OK, data));
    }

    @Test
    public void wifiSettingsAndBluetoothEnableReportSuccessCloseAndError() {
        assertEquals("SUCCESS_WIFI_SETTINGS", ok("RESULTS_WIFI_SETTINGS", null, 10, null));
        assertEquals("CLOSED_WIFI_SETTINGS", result("RESULTS_WIFI_SETTINGS", null, 10, Activity.RESULT_CANCELED, null));
        // 5 is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so it lands in the error branch
        // with the code appended.
        assertEquals("ERROR_WIFI_SETTINGS_UNKNOWN, resultCode = 5", result("RESULTS_WIFI_SETTINGS", null, 10, 5, null));
        assertEquals("SUCCESS_BLUETOOTH_ENABLE", ok("RESULTS_BLUETOOTH_ENABLE", null, 11, null));
        assertEquals("CANCEL_BLUETOOTH_ENABLE", result("RESULTS_BLUETOOTH_ENABLE", null, 11, Activity.RESULT_CANCELED, null));
        assertEquals("ERROR_BLUETOOTH_ENABLE_UNKOWN, resultCode = 5", result("RESULTS_BLUETOOTH_ENABLE", null, 11, 5, null));
    }

    @Test
    public void galleryGivesThePathAndTheImageSize() throws Exception {
        File png = new File(controller.get().getCacheDir(), "image.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // For a file Uri, the path is taken from the Uri itself and the size comes from
        // AndroidImage, 3 by 2 here.
        JSONObject json = new JSONObject(ok("RESULTS_GALLERY", null, 20, Uri.fromFile(png)));
        assertEquals(png.getPath(), json.getString("path"));
        assertEquals(3, json.getInt("width"));
        assertEquals(2, json.getInt("height"));

        // No image: the size lookup reports an error, and the path goes out alone.
        Files.write(text.toPath(), "no image".getBytes());
        json = new JSONObject(ok("RESULTS_GALLERY", null, 20, Uri.fromFile(text)));
        assertEquals(text.getPath(), json.getString("path"));
        assertFalse(json.has("width"));
    }

    @Test
    public void galleryReportsCancelAndMissingPathsOnItsErrorKey() {
        assertEquals("CANCEL_GALLERY", result("ERROR_GALLERY_UNKNOWN", null, 20, Activity.RESULT_CANCELED, null));
        // An http Uri has neither a file scheme nor a known document authority, so no path comes
        // back and the result goes to the error key instead of RESULTS_GALLERY.
        assertEquals("ERROR_GALLERY_GET_PATH_FAILURE", ok("ERROR_GALLERY_UNKNOWN", null, 20, Uri.parse("http://example.invalid/a.png")));
    }

    @Test
    public void openAndCreateDocumentGiveThePath() {
        // textUri resolves through the primary-volume branch to the external storage directory
        // plus "/Download/a.txt", which is text.getPath().
        assertEquals(text.getPath(), ok("RESULTS_OPEN_DOCUMENT", null, 21, textUri));
        assertEquals(text.getPath(), ok("RESULTS_CREATE_DOCUMENT", null, 23, textUri));
    }

    @Test
    public void loadTextReadsTheTagsEncoding() throws Exception {
        Files.write(text.toPath(), "日本語のテキスト".getBytes(SHIFT_JIS));
        // The tag is the encoding name; decoding these Shift_JIS bytes as anything else would not
        // give back the text.
        assertEquals("日本語のテキスト", ok("RESULTS_LOAD_TEXT", "Shift_JIS", 22, textUri));
    }

    @Test
    public void saveTextWritesInPlaceAndGivesThePathInsideStorage() throws Exception {
        // The old content is longer than the new text, so the check below also proves that the
        // write truncates.
        Files.write(text.toPath(), "a longer text that was there before".getBytes());
        Map<String, Object> tag = Map.of("text", "保存する", "encoding", "Shift_JIS");
        // The result is the part of the document id after "primary:", not an absolute path.
        assertEquals("Download/a.txt", ok("RESULTS_SAVE_TEXT", tag, 24, textUri));
        assertEquals("保存する", new String(Files.readAllBytes(text.toPath()), SHIFT_JIS));
    }

    @Test
    public void getPathFromUriReadsMediaAndContentRows() {
        Robolectric.setupContentProvider(TestProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(TestProvider.class, "jp.test");
        Uri image = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:42");
        // A media document: "image:42" is queried against the images table with _id 42.
        assertEquals("/external/images/media/42", AndroidSystem.getPathFromUri(controller.get(), image));
        // A plain content Uri is queried directly, without a selection, so the row is its own
        // path.
        assertEquals("/files/b.txt", AndroidSystem.getPathFromUri(controller.get(), Uri.parse("content://jp.test/files/b.txt")));
        // A non-primary volume id gives null.
        assertNull(AndroidSystem.getPathFromUri(controller.get(), DocumentsContract.buildDocumentUri(STORAGE, "1234-5678:a.txt")));
    }

    @Test
    public void nothingReachesTheGameAfterTheActivityIsDestroyed() {
        AndroidBroadcastReceiver.setCallback("jp.test.ACTION", "Game", "OnBroadcast");
        AndroidHardKey.setKeyVolumeCallback("Game", "OnKey");
        AndroidResults.setCallback("RESULTS_WIFI_SETTINGS", "Game", "OnResult", null);
        // The test expects the destroyed activity to have dropped every callback, so none of the
        // three calls below sends anything.
        controller.pause().stop().destroy();

        // A new activity resumes the receivers that are still bound.
        Robolectric.buildActivity(ReceiveResultsOnUnityPlayerActivity.class).setup();
        HardVolKeyOnUnityPlayerActivityTest.broadcast();
        AndroidHardKey.invokeKeyVolumeUp();
        AndroidResults.invoke("RESULTS_WIFI_SETTINGS");
        assertTrue(HardVolKeyOnUnityPlayerActivityTest.sent().isEmpty());
    }
}
