package com.torlalin.signalstrength.ui.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.torlalin.signalstrength.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device and the calling app around CameraActivity under Robolectric: free storage and
 * RAM, the network, the camera app that writes its photo, and the main looper that callbacks land on.
 */
final class Device {

    static ActivityController<CameraActivity> launch(String woAttribute, int storageMb, int ramMb, boolean network) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .putExtra("WO_attribute", woAttribute);
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent);
        CameraActivity activity = controller.get();
        // ShadowStatFs counts 4096-byte blocks, so 256 blocks make 1 MB: 1000 MB is 256000 free
        // blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, storageMb * 256, storageMb * 256);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // Long arithmetic: 3000 MB would already overflow an int (3000 × 1048576 > 2^31).
        memoryInfo.availMem = ramMb * 1048576L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        if (!network) {
            // No active network is what the app takes for no connectivity.
            shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        // The fakes must be in place before setup, since onCreate runs its checks at once.
        return controller.setup();
    }

    /** Idles the main looper until done, for callbacks that come from other threads. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 400 rounds of 25 ms, about 10 seconds.
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, since the loop can end on its limit.
        assertTrue("timed out", done.call());
    }

    /** The next screen that the activity starts for a result, or null when it finishes first. */
    static Intent nextStarted(final Activity activity) throws Exception {
        final ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> activity.isFinishing() || shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        return next == null ? null : next.intent;
    }

    /** Where the capture intent asks the camera app to write its photo. */
    static File photoFile(Intent camera) {
        return new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    }

    /** The camera app writes a 1280x960 JPEG to the EXTRA_OUTPUT of the capture intent and returns OK. */
    static File takePhoto(CameraActivity activity, Intent camera) throws Exception {
        File photo = photoFile(camera);
        // A blank image is enough: only its size and its being a JPEG matter.
        ImageIO.write(new BufferedImage(1280, 960, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        return photo;
    }

    /** Runs the crop screen that the activity started and hands its result back. */
    static void crop(CameraActivity activity) throws Exception {
        Intent crop = nextStarted(activity);
        // The crop screen does its work and finishes inside setup, so its result is ready at once.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** Launches on a roomy device, takes the photo and crops it, up to the preview or the end of the activity. */
    static CameraActivity toPreview(String woAttribute) throws Exception {
        final CameraActivity activity = launch(woAttribute, 1000, 1000, true).get();
        takePhoto(activity, nextStarted(activity));
        crop(activity);
        // Ends at the preview dialog, or earlier when a failure finishes the activity.
        waitFor(() -> activity.isFinishing() || activity.croppedImgResultDialog != null);
        return activity;
    }

    /** Presses Accept on the preview and waits for the values dialog, or the end of the activity. */
    static Dialog accept(final CameraActivity activity) throws Exception {
        // Each try shows a new dialog, so a change from this one marks the reply.
        final Dialog before = activity.ocrResultDialog;
        activity.croppedImgResultDialog.findViewById(R.id.btnAccept).performClick();
        waitFor(() -> activity.isFinishing() || activity.ocrResultDialog != before);
        return activity.ocrResultDialog;
    }
}
