/*
 * Holds helpers shared by the activity and by Unity scripts. The debuggable flag comes from the
 * application flags. getPathFromUri turns a picked Uri into a file path by trying its scheme, then
 * its authority, then a _data query. release clears every callback holder in the package.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

public class AndroidSystem {

    // First read in the activity's onCreate, after its super.onCreate has set currentActivity.
    public static boolean debuggable = isDebuggable();

    /**
     * Returns false where no activity is set yet, since the flags are read from the current
     * activity.
     */
    private static boolean isDebuggable() {
        Activity activity = UnityPlayer.currentActivity;
        return activity != null && (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    // The file path that a picker's Uri stands for, or null where none can be found. Document Uris
    // are told apart by their authority.
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
            // The limit of 2 keeps any further colons in the path part.
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);  // "primary:Download/a.txt"
            // Only the primary volume maps to a path; another volume id, such as "1234-5678",
            // gives null.
            return "primary".equals(split[0]) ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
        }
        if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);  // "image:42"
            Uri contentUri = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    : "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : null;
            // The number after the colon is looked up as the _id row. For "image:42", the images
            // table is queried with _id 42.
            return contentUri == null ? null : getDataColumn(context, contentUri, "_id=?", new String[] {split[1]});
        }
        // Any other Uri, such as a plain content Uri, is asked for its _data column directly.
        return getDataColumn(context, uri, null, null);
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            // A null cursor, or one with no rows, gives null. try-with-resources skips closing a
            // null resource, so no close fails.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    // Drops every callback, so that nothing is sent to a game that is gone.
    public static void release() {
        AndroidBroadcastReceiver.release();
        AndroidHardKey.release();
        AndroidResults.release();
    }
}
