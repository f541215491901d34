/*
 * Runs a single capture-and-read step for another screen: it checks free storage and RAM, gets
 * camera and storage permissions, fetches an attempt limit and minimum app version from the
 * server, then takes a photo, crops it, compresses it, base64-encodes it and sends it to the
 * server, which returns signal-strength values. Control moves through onCreate, restoreFromBundle,
 * getAttempts, takePhoto, onActivityResult, crop, CompressImage, croppedResultDialog, ocrOnline,
 * ocrResultDialog and finally ocrResponse, with a recapture button that loops back to takePhoto.
 * The steps share instance fields (base64, toFile, json, resultUri) and static fields (uri,
 * imageStoragePath, WO_attribute, noofattempts, nooftry) that persist across activity recreation
 * within one process. Every setResult call passes RESULT_OK; success or failure is carried in the
 * status, backpressed and message extras, next to ThumbBase64 and json.
 */
package com.torlalin.signalstrength.ui.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.gson.Gson;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.torlalin.signalstrength.R;
import com.torlalin.signalstrength.Utils.CameraUtils;
import com.torlalin.signalstrength.model.Attempts;
import com.torlalin.signalstrength.model.SignalStrength;
import com.torlalin.signalstrength.rest.ApiClient;
import com.torlalin.signalstrength.rest.ApiInterface;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import id.zelory.compressor.Compressor;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Started for a result; the caller reads the extras placed on the result Intent. The interface
 * lets ConfirmationDialogFragment's requestPermissions call report back to this activity.
 */
public class CameraActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Bundle keys written in onSaveInstanceState; the image path is read back both in
     * restoreFromBundle and in onRestoreInstanceState.
     */
    public static final String KEY_IMAGE_STORAGE_PATH = "image_path";
    public static final String KEY_WO_NAME = "KEY_WO_NAME";
    public static final String KEY_ATTEMPTS = "KEY_ATTEMPTS";
    public static final String KEY_TRY = "KEY_TRY";
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final String FRAGMENT_DIALOG = "dialog";
    private static final String TAG = "CameraActivity";
    Context context = this;
    /**
     * Used only on API 23+ when a permission is missing. Granting continues exactly as onCreate
     * does when the permissions were already held, using the bundle that onCreate stored in the
     * savedInstanceState field before the prompt could answer.
     */
    PermissionListener permissionlistener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            restoreFromBundle(savedInstanceState);
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {

            Toast.makeText(getApplicationContext(), "Permission Denied\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();

            Intent data = new Intent();
            data.putExtra("ThumbBase64", "");
            data.putExtra("json", "");
            data.putExtra("status", "false");
            data.putExtra("backpressed", "false");
            data.putExtra("message", "Camera & SD card permission is not grandad");
            // Callers learn about the denial only from status "false".
            CameraActivity.this.setResult(RESULT_OK, data);
            finish();
        }

    };
    /**
     * Destination of the compressed image inside the .race folder, named after WO_attribute; set
     * in CompressImage and overwritten again by compressFile on accept.
     */
    File toFile;
    /**
     * Holds the 640x480 encoding while the server reads it, then is replaced by compressFile's
     * 300x300 encoding before ocrResponse hands it back as ThumbBase64.
     */
    String base64 = "";
    /**
     * Request code for the camera intent; onActivityResult uses it to tell camera results from
     * cropper results.
     */
    int TAKE_PICTURE = 212;
    Dialog ocrResultDialog;
    Call<SignalStrength> ocrCall;
    Call<Attempts> getAttemptsCall;
    /**
     * A single progress dialog reused for the attempts fetch, compression and the server read,
     * with its message changed for each step.
     */
    ProgressDialog dialog;
    Dialog croppedImgResultDialog;
    Button btnCapture;
    Toast toast;
    Uri resultUri;
    /**
     * Static, so these values outlive a recreated instance. noofattempts is the server's limit on
     * submissions, nooftry counts submissions made so far, and appversioncode is the lowest
     * versionCode the server accepts.
     */
    public static int noofattempts = 0;
    public static int appversioncode = 0;
    public static String IMAGE_PATH = "";
    public static String WO_attribute = "";
    public static int nooftry = 0;
    public static Uri uri;
    public static File file;
    /**
     * Gson form of the last server response with its status field removed; returned to the caller
     * as the json extra.
     */
    String json;
    Bundle savedInstanceState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_activity);
        this.savedInstanceState = savedInstanceState;
        // Turns on Crashlytics crash reporting, with the core kit explicitly enabled.
        Fabric.with(this, new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().disabled(false).build())
                .build());

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        btnCapture = findViewById(R.id.btnCapture);
        btnCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                takePhoto();
            }
        });
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Not cancelable, so the user cannot dismiss it while a network call or compression is
        // still running.
        dialog = new ProgressDialog(this);
        dialog.setMessage("Loading please wait");
        dialog.setCancelable(false);

        // Only a fresh launch checks resources and reads the work-order name from the Intent; a
        // recreated activity takes the name from saved state instead.
        if (savedInstanceState == null) {
            double internalSdcardFreeMemory = getInternalMemoryFreeSpace();
            // The limit is in MB, as returned by getInternalMemoryFreeSpace. finish() does not
            // return, so onCreate returns after it.
            if (internalSdcardFreeMemory <= 300) {
                toast("This device has only " + internalSdcardFreeMemory + " MB free memory. Please free up some space and try again");
                Intent data = new Intent();
                data.putExtra("ThumbBase64", "");
                data.putExtra("json", "");
                data.putExtra("status", "false");
                data.putExtra("backpressed", "false");
                data.putExtra("message", "Can not run app. Device has low Internal memory.");
                setResult(RESULT_OK, data);
                finish();
                return;

            }

            // Threshold in MB as computed by getRAMfreeSpace; at or below 100 MB the activity
            // exits with status "false".
            double ramFreeSpace = getRAMfreeSpace();
            if (ramFreeSpace <= 100) {
                toast("This device has only " + ramFreeSpace + " MB free in RAM. Free up RAM memory and try again");
                Intent data = new Intent();
                data.putExtra("ThumbBase64", "");
                data.putExtra("json", "");
                data.putExtra("status", "false");
                data.putExtra("backpressed", "false");
                data.putExtra("message", "Can not run app. Device has low RAM memory.");
                setResult(RESULT_OK, data);
                finish();
                return;

            }

            // Example: an extra WO_attribute of "A12" gives "A12.jpg", and no extras at all give
            // "img.jpg". If extras exist but lack the key, Bundle.getString returns null, which
            // produces "null.jpg".
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                WO_attribute = "img.jpg";
            } else {
                WO_attribute = extras.getString("WO_attribute") + ".jpg";
            }
        } else {
            // onRestoreInstanceState runs after onCreate and later replaces this with the stored
            // value exactly as it was saved.
            WO_attribute = savedInstanceState.getSerializable(KEY_WO_NAME) + ".jpg";
        }
        Log.e("onCreate", "--onCreate");

        // Below API 23 permissions are granted at install time, so the flow starts right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only CAMERA and WRITE_EXTERNAL_STORAGE are checked here; the prompt also asks for
            // READ_EXTERNAL_STORAGE.
            if (checkWriteCameraPermission() && checkWriteExternalPermission()) {
                restoreFromBundle(savedInstanceState);
            } else {
                TedPermission.with(this)
                        .setPermissionListener(permissionlistener)
                        .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA)
                        .setRationaleTitle("Permission needed")
                        .setRationaleMessage("To display accepted image we need storage permission")
                        .setRationaleConfirmText("Okay")
                        .setDeniedMessage("If you reject permission, you can not view accepted images\n\nPlease turn on permissions at [Setting] > [Permission]")
                        .check();
            }

        } else {
            restoreFromBundle(savedInstanceState);
        }


    }

    /**
     * checkCallingOrSelfPermission checks this app's own grant, because no IPC call is in
     * progress.
     */
    private boolean checkWriteExternalPermission() {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int res = checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    private boolean checkWriteCameraPermission() {
        String permission = Manifest.permission.CAMERA;
        int res = checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * On recreation the method only reloads the captured image path into the static uri, so a
     * later crop still finds the photo. On a fresh start it begins the whole flow by fetching the
     * attempt limit, or exits if there is no network.
     */
    private void restoreFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_IMAGE_STORAGE_PATH)) {
                Log.e("--restore", "--restore");
                imageStoragePath = savedInstanceState.getString(KEY_IMAGE_STORAGE_PATH);
                if (!TextUtils.isEmpty(imageStoragePath)) {
                    uri = Uri.fromFile(new File(imageStoragePath));
                }
            }
        } else {
            // Uses isNetworkAvailable, which reports whether an active network is connected; it
            // does not test whether the server can be reached.
            if (isNetworkAvailable()) {
                getAttempts();
            } else {
                toast("Please check your network connectivity");
                Intent data = new Intent();
                data.putExtra("ThumbBase64", "");
                data.putExtra("json", "");
                data.putExtra("status", "false");
                data.putExtra("backpressed", "false");
                data.putExtra("message", "Internet connectivity is not there");
                CameraActivity.this.setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Shows the progress dialog and starts an asynchronous request; the callbacks run on the main
     * thread and either continue to takePhoto or appUpdater, or finish the activity through
     * serverErrorResponse.
     */
    private void getAttempts() {
        dialog.show();
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        getAttemptsCall = apiService.getTryAttempts();
        getAttemptsCall.enqueue(new retrofit2.Callback<Attempts>() {
            @Override
            public void onResponse(Call<Attempts> call, final Response<Attempts> response) {
                dialog.dismiss();
                try {
                    Attempts at = response.body();
                    // A null body throws here. The exception is caught below, and noofattempts
                    // is set to 0 so that the check after the try block ends the activity.
                    noofattempts = at.getAttempts();
                    appversioncode = at.getAppVersionCode();

                    Log.e("no of attempts", "--" + noofattempts);
                    Log.e("appversioncode", "--" + appversioncode);

                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(getPackageName(), 0);
                    // Example: installed versionCode 5 and server value 6 open the update prompt;
                    // 6 and 6 go on to the camera.
                    if (pInfo.versionCode < appversioncode) {
                        appUpdater();
                    } else {
                        // If the network dropped during the request, nothing further is launched
                        // and the activity stays open and idle.
                        if (isNetworkAvailable()) {
                            takePhoto();
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    noofattempts = 0;
                }

                // This runs after either branch above, so a limit of 0 from the server finishes
                // the activity even though takePhoto or appUpdater has already been called.
                if (noofattempts == 0) {
                    serverErrorResponse("Sorry, Server error. Can not read no of attempts");
                }
            }

            @Override
            public void onFailure(Call<Attempts> call, Throwable t) {
                // Network or conversion failures end the activity with the throwable text appended
                // to the message.
                Log.e("Server error", "---" + t.toString());
                try {
                    dialog.dismiss();
                    serverErrorResponse("Sorry, Server error. Can not read no of attempts\n" + t.toString());
                } catch (Exception ex) {

                }

            }
        });
    }

    /**
     * "Yes" finishes the activity without setting a result, so the caller gets RESULT_CANCELED,
     * and then opens the store page. The market: scheme is tried first, and the https URL is the
     * fallback when no app handles it.
     */
    public void appUpdater() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Hi, There is a new version available. Please update your application to Continue");
        builder.setCancelable(true);

        builder.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // finish() only schedules the activity to close, so the store Intent below
                        // still starts.
                        CameraActivity.this.finish();
                        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                });

        builder.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Intent data = new Intent();
                        data.putExtra("ThumbBase64", "");
                        data.putExtra("json", "");
                        data.putExtra("status", "false");
                        data.putExtra("backpressed", "false");
                        data.putExtra("message", "User cancelled the new version update");
                        CameraActivity.this.setResult(RESULT_OK, data);
                        finish();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Increments the try count up to the limit and wraps it to 0 once the limit is reached.
     * Example with a limit of 3: successive calls send attempt 1, 2 and 3, and a fourth call would
     * send 0.
     */
    private void ocrOnline() {
        if (nooftry < noofattempts) {
            nooftry++;
        } else {
            nooftry = 0;
        }
        dialog.setMessage("Processing the image");
        dialog.show();
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        // Form fields for the read request: the image name, a force-save flag that is always
        // "true", the 640x480 base64 image and the attempt number after the increment.
        HashMap<String, String> body = new HashMap<>();
        body.put("image_name", WO_attribute);
        body.put("is_forcefull_save", "true");
        body.put("image", base64);
        body.put("attempt", nooftry + "");
        ocrCall = apiService.getSignalStrengthDetails(body);
        ocrCall.enqueue(new retrofit2.Callback<SignalStrength>() {
            @Override
            public void onResponse(Call<SignalStrength> call, Response<SignalStrength> response) {
                // response.body() is null for non-2xx responses. Gson then serializes it as
                // "null", and ocrResultDialog throws on the null and ends the activity from its
                // catch block.
                SignalStrength ss = response.body();
                json = new Gson().toJson(ss);
                Log.e("json", "---" + json);
                // Removes the status field from the caller's JSON, e.g.
                // {"status":true,"message":"x"} becomes {"message":"x"}. It only matches when a
                // comma follows, that is, when status is not the last field.
                json = json.replace("\"status\":true,", "");
                json = json.replace("\"status\":false,", "");
                Log.e("json replaced", "---" + json);

                dialog.dismiss();
                // The cropped-image dialog stays open underneath; the result dialog's buttons
                // dismiss both.
                ocrResultDialog(ss);
            }

            @Override
            public void onFailure(Call<SignalStrength> call, Throwable t) {
                System.out.println("Server error: " + t.toString());
                try {
                    dialog.dismiss();
                    // Dismisses the preview so the activity can close behind it; the surrounding
                    // catch absorbs failures during shutdown.
                    croppedImgResultDialog.dismiss();
                    serverErrorResponse("Sorry, Server error. Can not read data from the image\n" + t.toString());
                } catch (Exception ex) {

                }
            }
        });

    }

    /**
     * Crops the file that the static uri points to, which is either the fresh capture from
     * takePhoto or the path restored after recreation. The result arrives in onActivityResult
     * under CropImage's request code.
     */
    public void crop() {
        Intent intent = CropImage.activity(uri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .getIntent(this);
        startActivityForResult(intent, CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Every capture goes to the fixed file .race/im.jpg under external storage. The camera app
     * writes into it through EXTRA_OUTPUT, and its result comes back to onActivityResult under
     * TAKE_PICTURE.
     */
    public void takePhoto() {
        // Empties the folder first, so earlier captures and the earlier named copy (toFile) are
        // deleted before a new shot.
        clearTempImages();
        File pictureFile = new File(new File(Environment.getExternalStorageDirectory().getPath(), "/.race"), "im.jpg");
        pictureFile.getParentFile().mkdirs();
        IMAGE_PATH = pictureFile.getParent();
        file = pictureFile;
        uri = Uri.fromFile(pictureFile);
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intentCamera, TAKE_PICTURE);
        // Set after launching the camera, which is still in time because the result is delivered
        // later on the main thread.
        imageStoragePath = pictureFile.getAbsolutePath();
    }

    /**
     * The shared failure exit: empty image and JSON, status "false" and the given message.
     */
    public void serverErrorResponse(String message) {
        Intent data = new Intent();
        data.putExtra("ThumbBase64", "");
        data.putExtra("json", "");
        data.putExtra("status", "false");
        data.putExtra("backpressed", "false");
        data.putExtra("message", message);
        CameraActivity.this.setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The success exit; it resets the try count so that the next launch starts again from attempt
     * 1 within the same process.
     */
    public void ocrResponse() {
        nooftry = 0;
        Intent data = new Intent();
        data.putExtra("ThumbBase64", base64);
        data.putExtra("json", json);
        data.putExtra("status", "true");
        data.putExtra("backpressed", "false");
        data.putExtra("message", "");
        CameraActivity.this.setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_IMAGE_STORAGE_PATH, imageStoragePath);
        outState.putString(KEY_WO_NAME, WO_attribute);
        outState.putInt(KEY_ATTEMPTS, noofattempts);
        outState.putInt(KEY_TRY, nooftry);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        imageStoragePath = savedInstanceState.getString(KEY_IMAGE_STORAGE_PATH);
        WO_attribute = savedInstanceState.getString(KEY_WO_NAME);
        noofattempts = savedInstanceState.getInt(KEY_ATTEMPTS);
        nooftry = savedInstanceState.getInt(KEY_TRY);
    }

    /**
     * Static, so the path set in takePhoto is still available to onActivityResult if a new
     * instance receives the camera result.
     */
    private static String imageStoragePath;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAKE_PICTURE) {
            if (resultCode == RESULT_OK) {
                // Tells the media scanner about the new file before it is cropped.
                CameraUtils.refreshGallery(getApplicationContext(), imageStoragePath);
                crop();
            } else if (resultCode == RESULT_CANCELED) {
                // Cancelling the camera counts as the user going back: the try count is reset and
                // backpressed is "true".
                nooftry = 0;
                Intent data1 = new Intent();
                data1.putExtra("ThumbBase64", "");
                data1.putExtra("json", "");
                data1.putExtra("status", "false");
                data1.putExtra("backpressed", "true");
                data1.putExtra("message", "Back pressed");
                CameraActivity.this.setResult(RESULT_OK, data1);
                finish();
            } else {
                // failed to capture image
                nooftry = 0;
                // finish() without setResult, so the caller receives RESULT_CANCELED with no
                // extras.
                Toast.makeText(getApplicationContext(), "Sorry! Failed to capture image", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Read before checking resultCode because both the success and the error branches need
            // it.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                resultUri = result.getUri();
                // Compression runs on a background thread; its onPostExecute either shows the
                // preview or exits.
                new CompressImage().execute("");
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                System.out.println("Can not crop: " + error.toString());
                toast("Can not crop the image. Please recapture");
                takePhoto();
            } else {
                // Any other crop result, such as the user backing out of the cropper, also reopens
                // the camera.
                takePhoto();
            }
        }

    }

    @Override
    protected void onDestroy() {

        // Cancels pending requests so their callbacks do not drive an activity that is finishing.
        // The dialogs are dismissed in order, and the catch absorbs the NullPointerException from
        // a dialog that was never created, which also skips any dismissals after it.
        try {
            if (ocrCall != null) {
                ocrCall.cancel();
            }
            if (getAttemptsCall != null) {
                getAttemptsCall.cancel();
            }
            dialog.dismiss();
            croppedImgResultDialog.dismiss();
            ocrResultDialog.dismiss();
        } catch (Exception ex) {

        }
        super.onDestroy();
    }

    /**
     * Cancels the previous toast so messages replace each other instead of queueing. On the first
     * call the field is null, and the catch absorbs that.
     */
    public void toast(String str) {
        try {
            toast.cancel();
        } catch (Exception e) {
        }

        toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network_info = cm.getActiveNetworkInfo();
        return network_info != null && network_info.isConnected();
    }

    /**
     * listFiles returns null when the folder does not exist yet, and the catch absorbs the
     * resulting exception. Only direct children are deleted.
     */
    private void clearTempImages() {
        try {
            File tempFolder = new File(Environment.getExternalStorageDirectory().getPath(), "/.race");
            for (File f : tempFolder.listFiles())
                f.delete();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs the resize, move and base64 encoding off the UI thread. A null result means the image
     * name was rejected, and "Not compressed" that the crop could not be compressed.
     */
    private class CompressImage extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Compressing the image");
            if (!dialog.isShowing())
                dialog.show();

        }

        @Override
        protected String doInBackground(String... params) {

            // The folder check stops a work-order name containing path segments from writing
            // outside .race. Example: "../a.jpg" resolves to the storage root, fails the check and
            // returns null.
            File raceFolder = new File(Environment.getExternalStorageDirectory().getPath(), "/.race");
            toFile = new File(raceFolder, WO_attribute);
            try {
                if (!isInsideFolder(raceFolder, toFile)) {
                    Log.e("--", "image name points outside the image folder");
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            // Needed when the name contains a subfolder, e.g. "sub/A12.jpg", which passes the
            // check but whose parent may not exist yet.
            toFile.getParentFile().mkdirs();

            File fileCropped = new File(resultUri.getPath());
            // Size in KB, used only for logging.
            long file_size = fileCropped.length() / 1024;
            Log.e("crop img path", "===" + fileCropped.getAbsolutePath());
            Log.e("crop img size", "===" + file_size + "KB");

            File fileCompressed = null;
            try {
                // Scales the crop to fit 640x480 and re-encodes it as JPEG at quality 85 into the
                // public Pictures folder; the result is then copied into .race and the temporary
                // file is deleted.
                fileCompressed = new Compressor(context)
                        .setMaxWidth(640)
                        .setMaxHeight(480)
                        .setQuality(85)
                        .setCompressFormat(Bitmap.CompressFormat.JPEG)
                        .setDestinationDirectoryPath(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES).getAbsolutePath())
                        .compressToFile(fileCropped);
            } catch (IOException e) {
                Log.e("--", "can not compress");
                e.printStackTrace();
                return "Not compressed";
            }
            file_size = fileCompressed.length() / 1024;
            Log.e("after compressed path", "===" + fileCompressed.getAbsolutePath());
            Log.e("after compressed size", "===" + file_size + "KB");

            // copyFile catches its own errors, so a failed copy goes unnoticed here; if toFile was
            // never created, getStringFile returns "" and that empty string is what gets sent.
            try {
                copyFile(fileCompressed, toFile);
                fileCompressed.delete();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Log.e("after comp moved path", "===" + toFile.getAbsolutePath());

            // Points the preview at the compressed copy instead of the cropper's output.
            resultUri = Uri.fromFile(toFile);
            base64 = getStringFile(toFile);

            // Any non-null result other than "Not compressed" leads onPostExecute to show the
            // preview.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Does nothing if the task was cancelled.
            if (!isCancelled()) {
                dialog.dismiss();
                if (result == null) {
                    serverErrorResponse("Can not save the image. Invalid image name");
                } else if (result.equals("Not compressed")) {
                    serverErrorResponse("Can not save the image. Can not compress it");
                } else {
                    croppedResultDialog();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * The trailing separator stops a sibling folder with the same prefix from matching:
     * "/sdcard/.race2/x.jpg" does not start with "/sdcard/.race/". Canonical paths resolve ".."
     * and symbolic links before the comparison.
     */
    private static boolean isInsideFolder(File folder, File target) throws IOException {
        String folderPath = folder.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(folderPath);
    }

    /**
     * Copies in 1 KB chunks until read returns -1 at end of file. Any exception, including a null
     * source, is logged and swallowed, so callers cannot tell whether the copy succeeded.
     */
    public void copyFile(File src, File dst) {
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dst)) {
            byte[] buffer = new byte[1024];
            while (true) {
                int length = inStream.read(buffer);
                if (length <= 0) {
                    break;
                }
                outStream.write(buffer, 0, length);
            }
        } catch (Exception e) {
            Log.e("Error ", "can not copy file");
            e.printStackTrace();
        }
    }

    /**
     * Streams the file through a Base64OutputStream so the whole encoding is built in memory in
     * one pass. Base64.DEFAULT inserts line breaks every 76 characters. If the file cannot be
     * opened or read, the method returns "".
     */
    public String getStringFile(File f) {
        String encodedFile = "";
        try (FileInputStream fileInputStream = new FileInputStream(f.getAbsolutePath())) {
            byte[] buffer = new byte[10240];//specify the size to allow
            int bytesRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Base64OutputStream output64 = new Base64OutputStream(output, Base64.DEFAULT);

            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                output64.write(buffer, 0, bytesRead);
            }
            // Closing the encoder flushes the final partial group and its padding; reading the
            // buffer before this would cut the output short.
            output64.close();
            encodedFile = output.toString();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return encodedFile;
    }

    /**
     * Makes the thumbnail returned to the caller: toFile is shrunk to fit 300x300 at quality 75,
     * copied back over itself and re-encoded into base64. If compression fails, from stays null,
     * the copy and delete fail inside their catches, and base64 is re-read from the unchanged
     * 640x480 file.
     */
    public void compressFile(File file) {
        File from = null;
        try {
            from = new Compressor(context)
                    .setMaxWidth(300)
                    .setMaxHeight(300)
                    .setQuality(75)
                    .setCompressFormat(Bitmap.CompressFormat.JPEG)
                    .setDestinationDirectoryPath(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES).getAbsolutePath())
                    .compressToFile(file);
        } catch (IOException e) {
            Log.e("--", "can not compress");
            e.printStackTrace();
        }

        try {
            copyFile(from, toFile);
            from.delete();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        base64 = getStringFile(toFile);

    }

    /**
     * availMem is in bytes; the integer division by 1048576 gives whole MB before the result is
     * widened to double, e.g. 1,610,612,736 bytes gives 1536.0.
     */
    public double getRAMfreeSpace() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi.availMem / 1048576L;
    }

    /**
     * Measures the external storage volume, where .race is created. API 18+ uses the long getters;
     * older levels cast the block size to long before multiplying, so a large volume cannot
     * overflow int. Example: 4096-byte blocks times 262,144 free blocks is 1 GiB, which returns
     * 1024.
     */
    public long getInternalMemoryFreeSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long bytesAvailable;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        } else {
            bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
        }
        return bytesAvailable / (1024 * 1024);
    }

    /**
     * Shows the compressed image with Accept and Recapture buttons. It is not cancelable, so back
     * cannot dismiss it. Accept leaves it open while the read runs, and the later dialogs dismiss
     * it.
     */
    public void croppedResultDialog() {
        croppedImgResultDialog = new Dialog(this);
        croppedImgResultDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        croppedImgResultDialog.setCancelable(false);
        croppedImgResultDialog.setContentView(R.layout.cropped_image);

        ImageView ivResult = croppedImgResultDialog.findViewById(R.id.ivResult);
        Button btnAccept = croppedImgResultDialog.findViewById(R.id.btnAccept);
        Button btnRecapture = croppedImgResultDialog.findViewById(R.id.btnRecapture);

        ivResult.setImageURI(resultUri);

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ocrOnline();
            }
        });

        btnRecapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                croppedImgResultDialog.dismiss();
                takePhoto();
            }
        });

        croppedImgResultDialog.show();

    }

    @Override
    public void onBackPressed() {
        // Clears the try count so that a later launch in the same process starts again from
        // attempt 1.
        nooftry = 0;
        super.onBackPressed();
    }

    /**
     * Displays the server's reading. Values are taken from CNR if present, else BER, else MER. A
     * null response or a null signal type throws into the catch block, which ends the activity
     * with a server error.
     */
    public void ocrResultDialog(SignalStrength ss) {
        ocrResultDialog = new Dialog(this);
        ocrResultDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ocrResultDialog.setCancelable(false);
        ocrResultDialog.setContentView(R.layout.extracted_values);

        TextView tvTitle = ocrResultDialog.findViewById(R.id.tvTitle);
        TextView tvExtractedValues = ocrResultDialog.findViewById(R.id.tvExtractedValues);
        Button btnRecapture = ocrResultDialog.findViewById(R.id.btnRecapture);
        Button btnAccept = ocrResultDialog.findViewById(R.id.btnAccept);

        try {
            String t1, t2, t3;
            Log.e("noofattempt: " + noofattempts, "nooftry: " + nooftry);
            Log.e("getStatus", "--" + ss.getStatus());
            Log.e("getMessage", "--" + ss.getMessage());

            if (ss.getT1CNR() != null) {
                t1 = ss.getT1CNR();
                t2 = ss.getT2CNR();
                t3 = ss.getT3CNR();
            } else if (ss.getT1BER() != null) {
                t1 = ss.getT1BER();
                t2 = ss.getT2BER();
                t3 = ss.getT3BER();
            } else {
                t1 = ss.getT1MER();
                t2 = ss.getT2MER();
                t3 = ss.getT3MER();
            }

            // an empty signal type is shown as empty, but the values are labelled as MER
            String type;
            if (ss.getSignalType().equals("")) {
                ss.setSignalType("MER");
                type = "";
            } else {
                type = ss.getSignalType();
            }

            // At or past the limit the values are shown whatever the status, and Recapture is
            // hidden, so the user can only accept. With a limit of 3, the third submission always
            // reaches this branch.
            if (nooftry >= noofattempts) {
                tvTitle.setText("Please check subscriber and Technical details of Connection");

                tvExtractedValues.setText("Subscriber Id: " + ss.getSubscriberId() + "\n\n" + "Card Id: " + ss.getCardId() +
                        "\n\n" + "Channel no: " + ss.getChannelNumber() +
                        "\n\n" + "Signal Type: " + type +
                        "\n\n" + "T1 " + ss.getSignalType() + ": " + t1 +
                        "\n\n" + "T2 " + ss.getSignalType() + ": " + t2 +
                        "\n\n" + "T3 " + ss.getSignalType() + ": " + t3);

                btnRecapture.setVisibility(View.GONE);
            } else if (ss.getStatus()) {
                tvTitle.setText("Please check subscriber and Technical details of Connection");

                tvExtractedValues.setText("Subscriber Id: " + ss.getSubscriberId() + "\n\n" + "Card Id: " + ss.getCardId() +
                        "\n\n" + "Channel no: " + ss.getChannelNumber() +
                        "\n\n" + "Signal Type: " + type +
                        "\n\n" + "T1 " + ss.getSignalType() + ": " + t1 +
                        "\n\n" + "T2 " + ss.getSignalType() + ": " + t2 +
                        "\n\n" + "T3 " + ss.getSignalType() + ": " + t3);

            } else {
                // A failed read before the limit hides Accept, so the user can only recapture.
                tvTitle.setText("Error");
                tvTitle.setVisibility(View.GONE);
                tvExtractedValues.setText("Sorry, " + ss.getMessage() + ". The captured image is not of good quality to read the parameters. Kindly recapture the image");
                btnAccept.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            // Reached on any exception while building the text; it closes both dialogs and exits
            // with status "false".
            tvTitle.setText("Error");
            tvTitle.setVisibility(View.GONE);
            tvExtractedValues.setText("Sorry, Server error. Can not read data from the image");
            btnAccept.setVisibility(View.GONE);
            croppedImgResultDialog.dismiss();
            ocrResultDialog.dismiss();
            serverErrorResponse("Sorry, Server error. Can not read data from the image");
        }
        // Recapture closes the preview as well, since the camera run will produce a new one.
        btnRecapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                croppedImgResultDialog.dismiss();
                ocrResultDialog.dismiss();
                takePhoto();
            }
        });
        // compressFile runs on the main thread before ocrResponse, so the caller receives the
        // 300x300 thumbnail, not the image that was sent to the server.
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                croppedImgResultDialog.dismiss();
                ocrResultDialog.dismiss();
                compressFile(toFile);
                ocrResponse();

            }
        });

        ocrResultDialog.show();
    }

    /**
     * An OK/Cancel dialog driven entirely by its arguments. OK requests the stored permissions
     * with the stored request code, so the answer reaches the host activity's
     * onRequestPermissionsResult; Cancel only shows the not-granted message.
     */
    public static class ConfirmationDialogFragment extends DialogFragment {
        private static final String ARG_MESSAGE = "message";
        private static final String ARG_PERMISSIONS = "permissions";
        private static final String ARG_REQUEST_CODE = "request_code";
        private static final String ARG_NOT_GRANTED_MESSAGE = "not_granted_message";

        /**
         * The messages are string resource IDs and are resolved when the dialog is built; the
         * arguments bundle keeps the values when the fragment is recreated.
         */
        public static ConfirmationDialogFragment newInstance(@StringRes int message,
                                                             String[] permissions, int requestCode, @StringRes int notGrantedMessage) {
            ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_MESSAGE, message);
            args.putStringArray(ARG_PERMISSIONS, permissions);
            args.putInt(ARG_REQUEST_CODE, requestCode);
            args.putInt(ARG_NOT_GRANTED_MESSAGE,
                    notGrantedMessage);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle args = getArguments();
            return new AlertDialog.Builder(getActivity())
                    .setMessage(args.getInt(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String[] permissions = args.getStringArray(ARG_PERMISSIONS);
                                    // A fragment built without a permissions array throws here as
                                    // soon as OK is pressed.
                                    if (permissions == null) {
                                        throw new IllegalArgumentException();
                                    }
                                    ActivityCompat.requestPermissions(getActivity(),
                                            permissions, args.getInt(ARG_REQUEST_CODE));
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Toast.makeText(getActivity(),
                                            args.getInt(ARG_NOT_GRANTED_MESSAGE),
                                            Toast.LENGTH_SHORT).show();
                                }
                            })
                    .create();
        }
    }
}
