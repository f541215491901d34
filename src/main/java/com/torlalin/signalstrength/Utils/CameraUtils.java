package com.torlalin.signalstrength.Utils;

import android.content.Context;
import android.media.MediaScannerConnection;

public class CameraUtils {

    /**
     * Has the media scanner scan the new photo, so that it shows in the device's gallery.
     */
    public static void refreshGallery(Context context, String filePath) {
        // A null MIME type lets the scanner infer the type from the file extension; no callback is
        // wanted.
        MediaScannerConnection.scanFile(context, new String[]{filePath}, null, null);
    }
}
