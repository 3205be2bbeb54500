/*
 * Extends the Unity player activity to turn results from launched activities into string messages
 * for AndroidResults. The request codes handled are 1, 10, 11 and 20 to 24. For each one,
 * onActivityResult stores a string under a key with setResult and then calls invoke with that same
 * key. A successful result is decoded from the returned Intent, which gives joined recognition
 * text, image JSON, a file path, loaded text or a saved name. A cancelled or failed result becomes
 * a cancel text or an error text. The lifecycle hooks match the volume-key activity: debug error
 * reporting, receiver resume and pause, and a release on destroy.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

// Unity Activity, you can override the Android.Activity.
public class ReceiveResultsOnUnityPlayerActivity extends UnityPlayerActivity {

    /**
     * Scratch buffer for joining recognition results. It is static, so all instances share it, and
     * it is cleared both before and after each use.
     */
    private static final StringBuilder strBuilder = new StringBuilder(128);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ErrorReporter is installed as the default uncaught exception handler only when
        // AndroidSystem.debuggable is set.
        if (AndroidSystem.debuggable) {
            Thread.setDefaultUncaughtExceptionHandler(new ErrorReporter());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AndroidBroadcastReceiver.onResume();
    }

    @Override
    protected void onPause() {
        // The receiver is paused before the superclass pause, in the reverse order to onResume.
        AndroidBroadcastReceiver.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AndroidSystem.release();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK outcome decodes the Intent, and every other result code goes to the second
        // switch. Request codes with no case are ignored.
        if (resultCode == Activity.RESULT_OK) { // If the result is valid
            switch (requestCode) {
                case 1:
                    // Retrieve speech recognition
                    if (data.hasExtra(RecognizerIntent.EXTRA_RESULTS)) {
                        // The alternatives are joined with newlines, so ["hello", "yellow"]
                        // becomes "hello\nyellow". A separator is added only once the builder
                        // already holds text.
                        List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        strBuilder.setLength(0);
                        for (String str : results) {
                            if (strBuilder.length() > 0) strBuilder.append("\n");
                            strBuilder.append(str);
                        }
                        AndroidResults.setResult("RESULTS_RECOGNITION", strBuilder.toString());
                        AndroidResults.invoke("RESULTS_RECOGNITION");
                        // The buffer is cleared again so the joined text does not stay in the
                        // static buffer between calls.
                        strBuilder.setLength(0);
                    }
                    break;

                case 10:
                    AndroidResults.setResult("RESULTS_WIFI_SETTINGS", "SUCCESS_WIFI_SETTINGS");
                    AndroidResults.invoke("RESULTS_WIFI_SETTINGS");
                    break;

                case 11:
                    AndroidResults.setResult("RESULTS_BLUETOOTH_ENABLE", "SUCCESS_BLUETOOTH_ENABLE");
                    AndroidResults.invoke("RESULTS_BLUETOOTH_ENABLE");
                    break;

                case 20:
                    try {
                        Uri uri = data.getData();
                        // The content URI is turned into a file path. A null or empty path sends
                        // ERROR_GALLERY_GET_PATH_FAILURE under ERROR_GALLERY_UNKNOWN instead of
                        // RESULTS_GALLERY.
                        String imagePath = AndroidSystem.getPathFromUri(this, uri);

                        if (!AndroidSystem.isNullOrEmpty(imagePath)) {
                            JSONObject resJson = new JSONObject();
                            resJson.put("path", imagePath);

                            // Width and height are added only when getSize reports no error. The
                            // JSON is therefore either {"path":…} alone or
                            // {"path":…,"width":…,"height":…}.
                            AndroidImage.Info info = AndroidImage.getSize(imagePath);
                            if (AndroidSystem.isNullOrEmpty(info.error)) {
                                resJson.put("width", info.width);
                                resJson.put("height", info.height);
                            }

                            AndroidResults.setResult("RESULTS_GALLERY", resJson.toString());
                            AndroidResults.invoke("RESULTS_GALLERY");
                        }
                        else {
                            AndroidResults.setResult("ERROR_GALLERY_UNKNOWN", "ERROR_GALLERY_GET_PATH_FAILURE");
                            AndroidResults.invoke("ERROR_GALLERY_UNKNOWN");
                        }
                    } catch (Exception ex) {
                        // Any exception from path lookup, size reading or JSON building is
                        // reported with its message under the gallery error key.
                        AndroidResults.setResult("ERROR_GALLERY_UNKNOWN", ex.getMessage());
                        AndroidResults.invoke("ERROR_GALLERY_UNKNOWN");
                    }
                    break;

                case 21:
                    try {
                        Uri uri = data.getData();
                        // Success and failure share the RESULTS_OPEN_DOCUMENT key, so the listener
                        // must tell a path from an error text by its content. Invoke runs once
                        // after the try in every outcome.
                        String path = AndroidSystem.getPathFromUri(this, uri);
                        if (!AndroidSystem.isNullOrEmpty(path)) {
                            AndroidResults.setResult("RESULTS_OPEN_DOCUMENT", path);
                        }
                        else {
                            AndroidResults.setResult("RESULTS_OPEN_DOCUMENT", "ERROR_OPEN_DOCUMENT_GET_PATH_FAILURE");
                        }
                    } catch (Exception ex) {
                        AndroidResults.setResult("RESULTS_OPEN_DOCUMENT", ex.getMessage());
                    }
                    AndroidResults.invoke("RESULTS_OPEN_DOCUMENT");
                    break;

                case 22:
                    try {
                        Uri uri = data.getData();
                        // The encoding is read from the tag stored under RESULTS_LOAD_TEXT, with
                        // "UTF-8" passed as the default. A null text is sent as an empty string.
                        String encoding = (String)AndroidResults.getTag("RESULTS_LOAD_TEXT", "UTF-8");
                        String text = AndroidFile.loadTextUri(this, uri, encoding);
                        if (text == null) {
                            text = "";
                        }
                        AndroidResults.setResult("RESULTS_LOAD_TEXT", text);
                        AndroidResults.invoke("RESULTS_LOAD_TEXT");

                    } catch (Exception ex) {
                        // The text here is ex.toString(), which includes the exception class name.
                        // The gallery and document branches send only getMessage().
                        AndroidResults.setResult("ERROR_LOAD_TEXT_UNKOWN", ex.toString());
                        AndroidResults.invoke("ERROR_LOAD_TEXT_UNKOWN");
                        break;
                    }
                    break;

                case 23:
                    try {
                        Uri uri = data.getData();
                        String path = AndroidSystem.getPathFromUri(this, uri);
                        // This follows the open-document pattern: a path, a path-failure text or
                        // an exception message is sent under the one RESULTS_CREATE_DOCUMENT key.
                        if (!AndroidSystem.isNullOrEmpty(path)) {
                            AndroidResults.setResult("RESULTS_CREATE_DOCUMENT", path);
                        }
                        else {
                            AndroidResults.setResult("RESULTS_CREATE_DOCUMENT", "ERROR_CREATE_DOCUMENT_GET_PATH_FAILURE");
                        }
                    } catch (Exception ex) {
                        AndroidResults.setResult("RESULTS_CREATE_DOCUMENT", ex.getMessage());
                    }
                    AndroidResults.invoke("RESULTS_CREATE_DOCUMENT");
                    break;

                case 24:
                    try {
                        Uri uri = data.getData();
                        @SuppressWarnings({"unchecked"})
                        Map<String, Object> param = (Map<String, Object>)AndroidResults.getTag("RESULTS_SAVE_TEXT", null);
                        if (param != null) {
                            String text = (String)param.get("text");
                            String encoding = (String)param.get("encoding");
                            AndroidFile.saveTextUri(this, uri, text, encoding);
                            
                            // The reported name is the part after the colon when the last path
                            // segment splits into exactly two parts, and otherwise the whole first
                            // part. So "abc:notes.txt" gives "notes.txt". A null segment throws,
                            // and the catch reports it.
                            String[] arr = uri.getLastPathSegment().split(":");
                            AndroidResults.setResult("RESULTS_SAVE_TEXT", arr.length == 2 ? arr[1] : arr[0]);
                            AndroidResults.invoke("RESULTS_SAVE_TEXT");
                        }
                        
                    } catch (Exception ex) {
                        AndroidResults.setResult("ERROR_SAVE_TEXT_UNKOWN", ex.toString());
                        AndroidResults.invoke("ERROR_SAVE_TEXT_UNKOWN");
                        break;
                    }
                    break;
            }
        }
        else {
            // RESULT_CANCELED produces a cancel or close text, and any other code produces an
            // error text with that code appended. For example, resultCode 5 gives "…, resultCode =
            // 5". Request code 1 has no case here, so a non-OK speech result sends no callback.
            switch(requestCode) {
                case 10:
                    if (resultCode == Activity.RESULT_CANCELED) { // Close
                        AndroidResults.setResult("RESULTS_WIFI_SETTINGS", "CLOSED_WIFI_SETTINGS");
                    }
                    else {
                        AndroidResults.setResult("RESULTS_WIFI_SETTINGS", "ERROR_WIFI_SETTINGS_UNKNOWN, resultCode = " + resultCode);
                    }
                    AndroidResults.invoke("RESULTS_WIFI_SETTINGS");
                    break;

                case 11:
                    if (resultCode == Activity.RESULT_CANCELED) { // Cancel
                        AndroidResults.setResult("RESULTS_BLUETOOTH_ENABLE", "CANCEL_BLUETOOTH_ENABLE");
                    }
                    else {
                        AndroidResults.setResult("RESULTS_BLUETOOTH_ENABLE", "ERROR_BLUETOOTH_ENABLE_UNKOWN, resultCode = " + resultCode);
                    }
                    AndroidResults.invoke("RESULTS_BLUETOOTH_ENABLE");
                    break;

                case 20:
                    if (resultCode == Activity.RESULT_CANCELED) { // Cancel
                        // Cancellations of the gallery, load-text and save-text requests go under
                        // their error keys. Wi-Fi, Bluetooth and the document requests keep their
                        // result keys.
                        AndroidResults.setResult("ERROR_GALLERY_UNKNOWN", "CANCEL_GALLERY");
                    } else {
                        AndroidResults.setResult("ERROR_GALLERY_UNKNOWN", "ERROR_GALLERY_UNKNOWN, resultCode = " + resultCode);
                    }
                    AndroidResults.invoke("ERROR_GALLERY_UNKNOWN");
                    break;

                case 21:
                    if (resultCode == Activity.RESULT_CANCELED) { // Cancel
                        AndroidResults.setResult("RESULTS_OPEN_DOCUMENT", "CANCEL_OPEN_DOCUMENT");
                    }
                    else {
                        AndroidResults.setResult("RESULTS_OPEN_DOCUMENT", "ERROR_OPEN_DOCUMENT_UNKOWN, resultCode = " + resultCode);
                    }
                    AndroidResults.invoke("RESULTS_OPEN_DOCUMENT");
                    break;

                case 22:
                    if (resultCode == Activity.RESULT_CANCELED) { // Cancel
                        AndroidResults.setResult("ERROR_LOAD_TEXT_UNKOWN", "CANCEL_LOAD_TEXT");
                    } else {
                        AndroidResults.setResult("ERROR_LOAD_TEXT_UNKOWN", "ERROR_LOAD_TEXT_UNKOWN, resultCode = " + resultCode);
                    }
                    AndroidResults.invoke("ERROR_LOAD_TEXT_UNKOWN");
                    break;

                case 23:
                    if (resultCode == Activity.RESULT_CANCELED) { // Cancel
                        AndroidResults.setResult("RESULTS_CREATE_DOCUMENT", "CANCEL_CREATE_DOCUMENT");
                    }
                    else {
                        AndroidResults.setResult("RESULTS_CREATE_DOCUMENT", "ERROR_CREATE_DOCUMENT_UNKOWN, resultCode = " + resultCode);
                    }
                    AndroidResults.invoke("RESULTS_CREATE_DOCUMENT");
                    break;

                case 24:
                    if (resultCode == Activity.RESULT_CANCELED) { // Cancel
                        AndroidResults.setResult("ERROR_SAVE_TEXT_UNKOWN", "CANCEL_SAVE_TEXT");
                    } else {
                        AndroidResults.setResult("ERROR_SAVE_TEXT_UNKOWN", "ERROR_SAVE_TEXT_UNKOWN, resultCode = " + resultCode);
                    }
                    AndroidResults.invoke("ERROR_SAVE_TEXT_UNKOWN");
                    break;
            }
        }
    }
}
