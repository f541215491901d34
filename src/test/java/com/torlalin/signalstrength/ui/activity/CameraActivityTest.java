/*
 * Drives CameraActivity under Robolectric through launch, capture, crop, preview and server
 * reading, with the Device helpers playing the device and the camera app, and a MockWebServer
 * answering by request path. setUp starts the server once and points signalstrength.base_url at
 * it. Each test then swaps entries in the shared answers map, and the requests list records every
 * call in order so tests can inspect what the activity sent. Static counters on CameraActivity
 * outlive activity instances, so setUp resets them. Most tests end by reading the result intent,
 * whose status, backpressed and message extras are strings.
 */
package com.torlalin.signalstrength.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.torlalin.signalstrength.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static com.torlalin.signalstrength.ui.activity.Device.accept;
import static com.torlalin.signalstrength.ui.activity.Device.crop;
import static com.torlalin.signalstrength.ui.activity.Device.launch;
import static com.torlalin.signalstrength.ui.activity.Device.nextStarted;
import static com.torlalin.signalstrength.ui.activity.Device.photoFile;
import static com.torlalin.signalstrength.ui.activity.Device.takePhoto;
import static com.torlalin.signalstrength.ui.activity.Device.toPreview;
import static com.torlalin.signalstrength.ui.activity.Device.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {
    /**
     * A successful single_extract answer for a CNR meter; its three readings 11, 12 and 13 let
     * tests check both the text shown in the values dialog and the JSON handed back to the caller,
     * from which status is removed.
     */
    private static final String CNR = "{\"status\": true, \"subscriber_id\": \"S1\", \"card_id\": \"C1\", \"channel_number\": \"7\","
            + " \"signal_type\": \"CNR\", \"t1 CNR\": \"11\", \"t2 CNR\": \"12\", \"t3 CNR\": \"13\", \"link\": \"/img/m.jpg\"}";
    // ApiClient keeps the first Retrofit that it builds, so every test shares one server.
    private static MockWebServer server;
    /**
     * Keyed by the exact request path including its trailing slash; a path with no entry makes
     * dispatch return null, so a test must register an answer before the activity calls that path.
     */
    private static final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    /**
     * Written by the server's own threads and read by the test thread, hence the copy-on-write
     * list; in a test that starts clean, index 0 is the attempts fetch and index 1 the first
     * extraction.
     */
    private static final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();

    /**
     * Runs before each test: the server and its dispatcher are built only on the first call, while
     * the request log, the default attempts answer, the counters and the permissions are reset
     * every time.
     */
    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = new MockWebServer();
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    requests.add(request);
                    return answers.get(request.getPath());
                }
            });
            server.start();
            // server.url("/") gives the root URL with a trailing slash, so relative paths such as
            // /attempts/ resolve under it.
            System.setProperty("signalstrength.base_url", server.url("/").toString());
        }
        requests.clear();
        // Default answer: a limit of 3 tries and version code 1, which lets the launch go on to
        // the camera; tests that need a newer version or a broken answer override it after this.
        answer("/attempts/", "{\"attempts\": 3, \"app_version_code\": 1}");
        // Both counters are static, so values left by an earlier test would carry into this test's
        // attempt numbers and limit.
        CameraActivity.noofattempts = 0;
        CameraActivity.nooftry = 0;
        // Granted again before every test, which undoes the CAMERA denial made in
        // refusedLaunchesGiveTheirMessageAndGoNoFurther.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Replaces any earlier answer for the path with a 200 response carrying json; tests that need
     * a status code or a socket policy put a MockResponse into answers directly.
     */
    private static void answer(String path, String json) {
        answers.put(path, new MockResponse().setBody(json));
    }

    /**
     * 1000 MB of free storage and 1000 MB of available RAM with a network, enough to pass the
     * storage and RAM checks that 300 MB and 100 MB fail.
     */
    private static CameraActivity start(String woAttribute) {
        return launch(woAttribute, 1000, 1000, true).get();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts; a button that is GONE or INVISIBLE both read as not shown.
     */
    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Requires RESULT_OK even for failures: the activity reports both outcomes with RESULT_OK, and
     * only the status extra tells them apart.
     */
    private static Intent result(final Activity activity) throws Exception {
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    /**
     * status and backpressed are the strings "false", not booleans, and the message is compared
     * exactly.
     */
    private static void assertFailure(Activity activity, String message) throws Exception {
        Intent data = result(activity);
        assertEquals("false", data.getStringExtra("status"));
        assertEquals("false", data.getStringExtra("backpressed"));
        assertEquals(message, data.getStringExtra("message"));
    }

    /**
     * Decodes the JPEG bytes with ImageIO and returns its pixel size as {width, height}.
     */
    private static int[] size(byte[] jpeg) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        return new int[]{image.getWidth(), image.getHeight()};
    }

    /**
     * The first launch shows a loading dialog, fetches the attempts limit and then starts the
     * camera app with EXTRA_OUTPUT pointing at .race/im.jpg on external storage.
     */
    @Test
    public void launchFetchesAttemptsAndOpensTheCamera() throws Exception {
        CameraActivity activity = start("meter1");
        assertTrue(ShadowDialog.getShownDialogs().contains(activity.dialog));
        assertEquals("Loading please wait", shadowOf(activity.dialog).getMessage().toString());

        Intent camera = nextStarted(activity);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(new File(Environment.getExternalStorageDirectory(), ".race/im.jpg").getPath(),
                photoFile(camera).getPath());
        // The attempts request is the first one the server sees, and its value 3 ends up in the
        // static counter.
        assertEquals("GET /attempts/ HTTP/1.1", requests.get(0).getRequestLine());
        assertEquals(3, CameraActivity.noofattempts);
    }

    /**
     * Each refusal ends the activity with a failure before any attempts call is made or any screen
     * is started.
     */
    @Test
    public void refusedLaunchesGiveTheirMessageAndGoNoFurther() throws Exception {
        // Each row holds free storage in MB, available RAM in MB, whether a network is up, and the
        // expected message; only one value per row is out of range, so the message shows which
        // check refused.
        Object[][] cases = {
                {300, 1000, true, "Can not run app. Device has low Internal memory."},
                {1000, 100, true, "Can not run app. Device has low RAM memory."},
                {1000, 1000, false, "Internet connectivity is not there"},
        };
        for (Object[] c : cases) {
            CameraActivity activity = launch("meter1", (Integer) c[0], (Integer) c[1], (Boolean) c[2]).get();
            assertFailure(activity, (String) c[3]);
            // getAttemptsCall stays null, which shows that the checks run before the server is
            // contacted.
            assertNull(activity.getAttemptsCall);
            assertNull(nextStarted(activity));
        }
        // With storage, RAM and network all sufficient on start's device, only the denied camera
        // permission can cause this failure.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        CameraActivity activity = start("meter1");
        assertFailure(activity, "Camera & SD card permission is not grandad");
        assertNull(activity.getAttemptsCall);
    }

    /**
     * A server version code of 2, above the 1 used elsewhere, makes the activity ask for an update
     * instead of opening the camera.
     */
    @Test
    public void newerServerVersionAsksForAnUpdate() throws Exception {
        answer("/attempts/", "{\"attempts\": 3, \"app_version_code\": 2}");
        // Each button gets a fresh activity: positive opens the store listing and finishes,
        // negative reports a failure.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            CameraActivity activity = start("meter1");
            // The dialog appears only after the attempts reply comes back from another thread, so
            // the test polls for it.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            // Idling runs the work the click posted before the started intents are inspected.
            shadowOf(Looper.getMainLooper()).idle();
            Intent store = shadowOf(activity).getNextStartedActivity();
            if (button == DialogInterface.BUTTON_POSITIVE) {
                assertTrue(activity.isFinishing());
                assertEquals(Intent.ACTION_VIEW, store.getAction());
                assertEquals("market://details?id=com.torlalin.signalstrength", store.getDataString());
            } else {
                assertNull(store);
                assertFailure(activity, "User cancelled the new version update");
            }
            // Neither choice goes on to the camera.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    /**
     * A 500 status, an attempts value of 0 and a dropped connection all end the launch with the
     * same message prefix, so only the prefix is compared.
     */
    @Test
    public void unreadableAttemptsEndTheLaunch() throws Exception {
        MockResponse[] broken = {
                new MockResponse().setResponseCode(500),
                new MockResponse().setBody("{\"attempts\": 0, \"app_version_code\": 1}"),
                new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START),
        };
        // Overrides the default answer from setUp for each case in turn.
        for (MockResponse response : broken) {
            answers.put("/attempts/", response);
            CameraActivity activity = start("meter1");
            assertTrue(result(activity).getStringExtra("message").startsWith("Sorry, Server error. Can not read no of attempts"));
        }
    }

    /**
     * Full capture path: the 1280x960 photo is registered with the media scanner and sent to the
     * crop screen, then saved as .race/meter1.jpg at 640x480 and shown in the preview dialog.
     */
    @Test
    public void captureIsCroppedCompressedAndPreviewed() throws Exception {
        CameraActivity activity = start("meter1");
        File photo = takePhoto(activity, nextStarted(activity));
        // refreshGallery's scanFile call is recorded by Robolectric's media scanner shadow, so the
        // captured photo's path appears among the saved paths.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getAbsolutePath()));
        // peek leaves the crop intent queued, so crop() can take it next.
        Intent crop = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        crop(activity);
        // The preview dialog appears asynchronously, so the test polls until it is showing.
        waitFor(() -> activity.croppedImgResultDialog != null && activity.croppedImgResultDialog.isShowing());

        // The saved file is named after WO_attribute with .jpg added; each side of the 1280x960
        // capture is halved, giving 640x480.
        File named = new File(Environment.getExternalStorageDirectory(), ".race/meter1.jpg");
        int[] size = size(Files.readAllBytes(named.toPath()));
        assertArrayEquals(new int[]{640, 480}, size);
        // base64 encodes exactly that file; the MIME decoder is used because it ignores line
        // breaks in the encoded text.
        assertArrayEquals(Files.readAllBytes(named.toPath()), Base64.getMimeDecoder().decode(activity.base64));

        // Recapture goes back to the camera instead of finishing.
        activity.croppedImgResultDialog.findViewById(R.id.btnRecapture).performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, nextStarted(activity).getAction());
    }

    /**
     * Each failure path uses its own activity: a cancelled camera, an undecodable photo, a name
     * containing ../ and a compression target blocked by a directory.
     */
    @Test
    public void captureErrorPaths() throws Exception {
        CameraActivity cancelled = start("meter1");
        // A cancelled camera is reported as a back press, which callers tell apart from other
        // failures by backpressed being "true".
        shadowOf(cancelled).receiveResult(nextStarted(cancelled), Activity.RESULT_CANCELED, null);
        Intent data = result(cancelled);
        assertEquals("true", data.getStringExtra("backpressed"));
        assertEquals("Back pressed", data.getStringExtra("message"));

        CameraActivity unreadable = start("meter1");
        Intent camera = nextStarted(unreadable);
        // Three bytes that BitmapFactory cannot decode, so the crop screen returns its error code.
        Files.write(photoFile(camera).toPath(), new byte[]{1, 2, 3});
        shadowOf(unreadable).receiveResult(camera, Activity.RESULT_OK, null);
        crop(unreadable);
        // A crop error only shows a toast and reopens the camera; the activity keeps running.
        assertEquals("Can not crop the image. Please recapture", ShadowToast.getTextOfLatestToast());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, nextStarted(unreadable).getAction());

        // A WO_attribute containing ../ is refused when the image is about to be saved.
        assertFailure(toPreview("../x"), "Can not save the image. Invalid image name");

        // a folder in Pictures under the name that Compressor writes its copy to
        File blocked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "cropped.jpg");
        assertTrue(blocked.mkdirs());
        assertFailure(toPreview("meter1"), "Can not save the image. Can not compress it");
        // Removed so that later tests can compress again; delete succeeds because the directory is
        // empty.
        blocked.delete();
    }

    /**
     * Three extraction answers on one preview, then a server error, then a body that is not JSON
     * on a new activity.
     */
    @Test
    public void valuesAreReadFromTheServer() throws Exception {
        CameraActivity activity = toPreview("meter1");

        // A status of false shows the server's message with only the Recapture button.
        answer("/single_extract/", "{\"status\": false, \"message\": \"blurred\", \"signal_type\": \"\"}");
        Dialog values = accept(activity);
        // The body sent on the first Accept; every field is a JSON string, including the attempt
        // number "1" and is_forcefull_save.
        JsonObject sent = new Gson().fromJson(requests.get(1).getBody().readUtf8(), JsonObject.class);
        assertEquals("meter1.jpg", sent.get("image_name").getAsString());
        assertEquals("true", sent.get("is_forcefull_save").getAsString());
        assertEquals(activity.base64, sent.get("image").getAsString());
        assertEquals("1", sent.get("attempt").getAsString());
        assertTrue(text(values, R.id.tvExtractedValues).startsWith("Sorry, blurred. The captured image is not of good quality"));
        assertFalse(shown(values, R.id.btnAccept));
        assertTrue(shown(values, R.id.btnRecapture));

        // A good answer on the second try lists each field on its own line, separated by blank
        // lines, and offers both buttons.
        answer("/single_extract/", CNR);
        values = accept(activity);
        assertEquals("Subscriber Id: S1\n\nCard Id: C1\n\nChannel no: 7\n\nSignal Type: CNR\n\n"
                + "T1 CNR: 11\n\nT2 CNR: 12\n\nT3 CNR: 13", text(values, R.id.tvExtractedValues));
        assertTrue(shown(values, R.id.btnAccept) && shown(values, R.id.btnRecapture));

        // the third try reaches the limit: the values whatever the status, and Accept only
        answer("/single_extract/", "{\"status\": false, \"signal_type\": \"\", \"t1 BER\": \"21\", \"t2 BER\": \"22\", \"t3 BER\": \"23\"}");
        values = accept(activity);
        assertTrue(text(values, R.id.tvExtractedValues).endsWith("Signal Type: \n\nT1 MER: 21\n\nT2 MER: 22\n\nT3 MER: 23"));
        assertTrue(shown(values, R.id.btnAccept));
        assertFalse(shown(values, R.id.btnRecapture));

        // A 500 answer to the next Accept ends the activity with a failure.
        answers.put("/single_extract/", new MockResponse().setResponseCode(500));
        accept(activity);
        assertFailure(activity, "Sorry, Server error. Can not read data from the image");

        // A new activity, since the previous one has finished.
        CameraActivity garbled = toPreview("meter1");
        answers.put("/single_extract/", new MockResponse().setBody("{not json"));
        accept(garbled);
        // A body that is not JSON gives the same message, followed by a line break and further
        // text.
        assertTrue(result(garbled).getStringExtra("message").startsWith("Sorry, Server error. Can not read data from the image\n"));
    }

    /**
     * Accepting good values returns status "true", an empty message, the server's JSON without its
     * status field, and a thumbnail.
     */
    @Test
    public void acceptedValuesAreReturnedWithAThumbnail() throws Exception {
        CameraActivity activity = toPreview("meter1");
        // Kept so the test can show that the returned thumbnail is a different encoding from the
        // preview's.
        String preview = activity.base64;
        answer("/single_extract/", CNR);
        accept(activity).findViewById(R.id.btnAccept).performClick();

        Intent data = result(activity);
        assertEquals("true", data.getStringExtra("status"));
        assertEquals("", data.getStringExtra("message"));
        JsonObject json = new Gson().fromJson(data.getStringExtra("json"), JsonObject.class);
        assertFalse(json.has("status"));
        assertEquals("13", json.get("t3 CNR").getAsString());
        // Compressor only halves while both sides stay at or above the maximum: 640x480 stays
        byte[] thumb = Base64.getMimeDecoder().decode(data.getStringExtra("ThumbBase64"));
        assertArrayEquals(new int[]{640, 480}, size(thumb));
        assertFalse(data.getStringExtra("ThumbBase64").equals(preview));
        // The thumbnail holds the same bytes as .race/meter1.jpg as it stands after Accept.
        assertArrayEquals(thumb, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), ".race/meter1.jpg").toPath()));
        // A successful Accept resets the try counter to 0.
        assertEquals(0, CameraActivity.nooftry);
    }

    /**
     * Back clears the try count; a saved instance state alone brings back the counters, the file
     * name and the photo path after the static fields are wiped.
     */
    @Test
    public void backResetsTriesAndRecreationKeepsTheFlow() throws Exception {
        ActivityController<CameraActivity> controller = launch("meter1", 1000, 1000, true);
        CameraActivity activity = controller.get();
        File photo = photoFile(nextStarted(activity));
        // Set before saving, so the restored 2 can only come from the bundle.
        CameraActivity.nooftry = 2;
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // onBackPressed zeroes nooftry, but the bundle already holds 2.
        activity.onBackPressed();
        assertEquals(0, CameraActivity.nooftry);

        // a new process: the static fields start empty
        CameraActivity.nooftry = 0;
        CameraActivity.noofattempts = 0;
        CameraActivity.WO_attribute = "";
        CameraActivity.uri = null;
        // Cleared through reflection like the fields above, so its restored value must come from
        // the bundle.
        ReflectionHelpers.setStaticField(CameraActivity.class, "imageStoragePath", null);
        // setup(saved) hands the bundle to onCreate, as the system does when it recreates the
        // activity.
        CameraActivity recreated = Robolectric.buildActivity(CameraActivity.class, activity.getIntent()).setup(saved).get();
        assertEquals(2, CameraActivity.nooftry);
        // 3 comes back without a new attempts call, since getAttemptsCall stays null below.
        assertEquals(3, CameraActivity.noofattempts);
        // The name is stored with .jpg already added, not as the raw meter1 extra.
        assertEquals("meter1.jpg", CameraActivity.WO_attribute);
        assertEquals(photo.getPath(), CameraActivity.uri.getPath());
        assertEquals(photo.getAbsolutePath(), ReflectionHelpers.getStaticField(CameraActivity.class, "imageStoragePath"));
        assertNull(recreated.getAttemptsCall);
    }

    /**
     * The positive button requests the given permissions with the given request code; the negative
     * button shows a toast with the last argument's string.
     */
    @Test
    public void rationaleDialogRequestsOrExplains() throws Exception {
        CameraActivity activity = start("meter1");
        // Takes the camera intent off the queue so it cannot be confused with anything started
        // later.
        nextStarted(activity);
        String[] permissions = {Manifest.permission.CAMERA};
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            // Arguments are the title, the permissions, request code 7 and R.string.capture, whose
            // text the toast check expects to be Capture.
            CameraActivity.ConfirmationDialogFragment fragment = CameraActivity.ConfirmationDialogFragment
                    .newInstance(R.string.app_name, permissions, 7, R.string.capture);
            fragment.show(activity.getSupportFragmentManager(), "dialog");
            // Runs the show transaction at once, so getDialog returns the dialog instead of null.
            activity.getSupportFragmentManager().executePendingTransactions();
            ((AlertDialog) fragment.getDialog()).getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the positive button records a permission request, so this one must come from it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);
        assertEquals("Capture", ShadowToast.getTextOfLatestToast());
    }
}
