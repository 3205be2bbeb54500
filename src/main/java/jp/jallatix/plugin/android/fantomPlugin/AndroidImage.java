/*
 * Gets an image file's width and height, or an error text in their place.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.graphics.BitmapFactory;

public class AndroidImage {

    public static class Info {
        public int width;
        public int height;
        public String error;  // set where the file is missing or is no image
    }

    // Reads the bounds of the image only, without loading its pixels.
    public static Info getSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        Info info = new Info();
        // A failed decode leaves outWidth at -1, so a missing file or a non-image file lands here.
        // A 3x2 PNG gives width 3 and height 2.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            info.error = "ERROR_IMAGE_GET_SIZE_FAILURE, path = " + path;
        }
        else {
            info.width = options.outWidth;
            info.height = options.outHeight;
        }
        return info;
    }
}
