package com.torlalin.signalstrength.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.torlalin.signalstrength.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ocrserver.OcrServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here: mvn -B test -Dtest=CallerExample [-Dwo_attribute=NAME]. It plays the
 * calling app and the device around the real CameraActivity, against the OCR server's stand-in,
 * and prints the values that the app shows and the result that it returns.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallerExample {

    @Test
    public void captureAndReadAMeter() throws Exception {
        OcrServer server = new OcrServer();
        // Set before the activity is launched, so that the app's requests reach this OcrServer.
        System.setProperty("signalstrength.base_url", server.url());
        // Granted up front: with CAMERA denied the activity ends with its permission message
        // before the camera opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        CameraActivity activity = Device.toPreview(System.getProperty("wo_attribute", "meter1"));
        // The activity can end at launch, at saving or on a server error; then only its result is
        // printed.
        if (!activity.isFinishing()) {
            Dialog values = Device.accept(activity);
            if (!activity.isFinishing()) {
                System.out.println(((TextView) values.findViewById(R.id.tvExtractedValues)).getText());
                // Accepting the values is what hands them back as the result.
                values.findViewById(R.id.btnAccept).performClick();
            }
        }
        Intent result = shadowOf(activity).getResultIntent();
        System.out.println("status: " + result.getStringExtra("status"));
        System.out.println("message: " + result.getStringExtra("message"));
        System.out.println("json: " + result.getStringExtra("json"));
        // Only the length is printed: the Base64 JPEG is far too long to read.
        System.out.println("ThumbBase64: " + result.getStringExtra("ThumbBase64").length() + " characters");
        server.stop();
    }
}
