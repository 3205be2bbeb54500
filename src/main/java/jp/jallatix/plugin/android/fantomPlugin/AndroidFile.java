/*
 * Both methods open a stream through the ContentResolver in try-with-resources, so the stream is
 * closed even when reading, writing or charset conversion throws.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Reads and writes the text behind a Uri through the ContentResolver. Failures are thrown.
public class AndroidFile {

    public static String loadTextUri(Context context, Uri uri, String encoding) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // All bytes are gathered before decoding, so a multibyte character split across two
            // 4096-byte reads still decodes whole.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(encoding);
        }
    }

    // Writes text in place of what was there.
    public static void saveTextUri(Context context, Uri uri, String text, String encoding) throws IOException {
        // Mode "wt" truncates, so a text shorter than the old content leaves none of the old
        // content behind.
        try (OutputStream out = context.getContentResolver().openOutputStream(uri, "wt")) {
            out.write(text.getBytes(encoding));
        }
    }
}
