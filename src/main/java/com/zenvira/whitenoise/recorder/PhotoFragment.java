package com.zenvira.whitenoise.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.ImageUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.AutoResizeTextView;
import com.zenvira.whitenoise.pro.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Recorder screen for picking a photo from the camera or the gallery. New photos pass through
 * recording_temp.jpg and become recording.jpg once they decode.
 */
public class PhotoFragment extends Fragment {

    private static final String LogTag = "PhotoFragment";

    boolean pickerActive = false;
    private BroadcastReceiver resetReceiver; // listens for photo reset broadcasts

    final void loadPhoto() {

        final String tempPath  = Utils.getDataDirWithFile(getActivity(), "recording_temp.jpg");
        final String imgPath  = Utils.getDataDirWithFile(getActivity(), "recording.jpg");

        File imgFile = new File(imgPath);
        File tempFile = new File(tempPath);
        String validFile = null;

        // A temp file holds a newer photo, so it is preferred over recording.jpg.
        if(tempFile.exists()) {
            Log.d(LogTag, "Found a temporary image, attempting to load it.");
            validFile = tempPath;
        }
        else if(imgFile.exists()) {
            Log.d(LogTag, "Found a recording image, attempting to load it.");
            validFile = imgPath;
        }

        if(validFile == null) {
            Log.d(LogTag, "No temporary or recording images found.");
            return;
        }

        View view = getView();
        if(view == null) {
            Log.d(LogTag, "View not yet loaded");
            return;
        }

        PhotoView photoView = view.findViewById(R.id.PhotoView);
        TextView title = view.findViewById(R.id.TitleLabel);
        TextView tip = view.findViewById(R.id.TipLabel);

        int imgWidth;
        int imgHeight;
        int width = photoView.getWidth();
        int height = photoView.getHeight();

        // Nothing is loaded until layout has sized the view, because the sample size below divides
        // by these dimensions.
        if(width <= 0 || height <= 0) {
            Log.d(LogTag, "View not yet measured.");
            return;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(validFile, options);
        imgWidth = options.outWidth;
        imgHeight = options.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(imgWidth / width, imgHeight / height);

        // Decode the image file into a Bitmap sized to fill the view
        options.inJustDecodeBounds = false;
        options.inSampleSize = scaleFactor;
        options.inPurgeable = true;

        bmp = BitmapFactory.decodeFile(validFile, options);
        if(bmp != null) {
            title.setText(getString(R.string.recorder_set_focus));
            tip.setText(R.string.recorder_set_focus_tip);
            photoView.setCrosshairHidden(false);
            photoView.setImageBitmap(ImageUtils.rotateBitmapIfNeeded(validFile, bmp));
            Log.d(LogTag, "Loaded photo to image view successfully.");

            // Always move it to the recorder photo path if successful so we keep a copy.
            Utils.fileMove(validFile, imgPath);
        }
        else {
            // Failed to decode and load photo... show error to user and remove temp image.
            Log.d(LogTag, "Failed to load photo at path: " + validFile);
            showErrorDialog(getString(R.string.error_recorder_photo_failed));
            // Only the temp file is removed on failure; an undecodable recording.jpg stays in
            // place.
            Utils.fileRemove(tempPath);
        }
    }

    private void resetActivityState() {
        RecorderActivity recActivity = (RecorderActivity) getActivity();
        if(recActivity != null) {
            recActivity.clearRecordingState();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final String recPath  = Utils.getDataDirWithFile(getActivity(), "recording.wnd");
        Log.d(LogTag, "OnActivityResult reqCode = " + requestCode + " resultCode = " + resultCode + " recording exists= " + Utils.fileExists(recPath));

        // Received an activity result from either camera or photo gallery activity.
        // Note: photos should be copied to the recording directory.
        if(requestCode == 100) {
            if(resultCode == Activity.RESULT_OK) {
                Log.d(LogTag, "Camera captured photo successfully.");

                // Move the captured photo to the temporary photo file and load it
                moveToTempFile(getDataPath("recording_temp.jpg"));
                loadPhoto();
                TMAnalytics.logEvent("recorder", "photo_updated", "");
            }
            else if(resultCode == Activity.RESULT_CANCELED) {
                Log.d(LogTag, "User canceled camera capture.");
                // if we just edited a recording and picked the camera option and canceled we need to clear the photo state
                resetActivityState();
            }
            else {
                Log.e(LogTag, "Failed to capture photo with camera!");
                showErrorDialog(getString(R.string.error_recorder_photo_failed));
                // if we just edited a recording and picked the camera option and failed we need to clear the photo state
                resetActivityState();
            }
        }
        else if(requestCode == 101) {
            if(resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                copyFromUri(uri); // copy the selected photo to the temporary photo file
                if(!Utils.fileExists(getDataPath("recording_temp.jpg"))) {
                    Log.e(LogTag, "Failed to copy photo from gallery.");
                    showErrorAndReset(getString(R.string.error_recorder_photo_failed));
                }
                else {
                    loadPhoto();
                    Log.d(LogTag, "Gallery selected photo with URI: " + uri);

                    TMAnalytics.logEvent("recorder", "photo_updated", "");
                }
            }
            else if(resultCode == Activity.RESULT_CANCELED){
                Log.d(LogTag, "User canceled photo selection.");
                // if we just edited a recording and picked the photo gallery option and canceled we need to clear the photo state
                resetActivityState();
            }
            else
            {
                Log.e(LogTag, "Failed to get photo from gallery.");
                showErrorDialog(getString(R.string.error_recorder_photo_failed));
                // if we just edited a recording and picked the photo gallery option and failed we need to clear the photo state
                resetActivityState();
            }
        }

        // Cleared after every result, including unknown request codes, so the screen no longer
        // treats a picker as open.
        pickerActive = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.recorder_photo, container, false);
        PhotoView photoView = root.findViewById(R.id.PhotoView);

        // setup custom label editor stuff
        AutoResizeTextView tipLabel = root.findViewById(R.id.TipLabel);
        tipLabel.setMinTextSize(12.0f);

        // setup notification handlers
        photoView.setOnClickListener(new PhotoClickHandler(this));
        photoView.setPhotoUpdateListener(new PhotoUpdateHandler(this, photoView));

        Button backButton = root.findViewById(R.id.BackButton);
        backButton.setOnClickListener(new PhotoBackClickHandler(this));

        Button nextButton = root.findViewById(R.id.NextButton);
        nextButton.setOnClickListener(new PhotoNextClickHandler(this));

        String title = getString(R.string.recorder_add_photo);
        TextView titleLabel = root.findViewById(R.id.TitleLabel);
        titleLabel.setText(title);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        final LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(getActivity());
        // A new receiver is registered on every start and unregistered in onStop, so reset
        // broadcasts are only handled while the fragment is started.
        resetReceiver = new PhotoResetReceiver(this);
        IntentFilter filter = new IntentFilter();
        // Senders must use this exact action string for the photo to be reset.
        filter.addAction("com.zenvira.recorder.RESET_PHOTO");
        localBroadcast.registerReceiver(resetReceiver, filter);

        final String recPath  = Utils.getDataDirWithFile(getActivity(), "recording.wnd");
        Log.d(LogTag, "PhotoFragment started. Recording exists= " + Utils.fileExists(recPath));

        TMAnalytics.setCurrentScreen("Recorder: Photo");
    }

    @Override
    public void onStop() {
        super.onStop();

        final LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(getActivity());
        localBroadcast.unregisterReceiver(resetReceiver);
    }

    private File createTempImageFile() throws IOException {
        // Always clear the recording state when a new photo file is created.
        resetActivityState();

        String name = "recording_temp.jpg";
        String path = getDataPath(name);
        File file = new File(path);

        // createNewFile returns false when the file already exists, so a leftover
        // recording_temp.jpg also yields null here.
        if(!file.createNewFile()) {
            Log.e(LogTag, "Failed to create temporary image file.");
            file = null;
        }

        return file;
    }

    /**
     * Either a rear or a front camera is enough to offer capture.
     */
    final boolean hasCamera() {
        PackageManager pm = getActivity().getPackageManager();
        boolean cam_rear = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        boolean cam_front = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        return cam_rear || cam_front;
    }

    private void showErrorDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.error));
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.ok, null);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    void startCapture(boolean camera) {

        ContextWrapper wrapper = getActivity();
        if(wrapper == null) {
            return;
        }

        // Set before launching. It is cleared by onActivityResult, or by showErrorAndReset when
        // the launch fails.
        pickerActive = true;

        if(camera) {

            Log.d(LogTag, "Starting up camera...");

            // Create a temporary file and have the camera write the full size photo to it.
            try {
                File imgFile = createTempImageFile();
                if(imgFile == null || !imgFile.exists()) {
                    Log.e(LogTag, "Failed to create temporary photo file for camera.");
                    showErrorAndReset(getString(R.string.error_recorder_camera_failed));
                }
                else {
                    // getUriForFile throws if the file lies outside the provider's configured
                    // paths; the catch below turns that into an error dialog and a reset.
                    Uri fileUri = FileProvider.getUriForFile(wrapper, wrapper.getPackageName() + ".fileprovider", imgFile);
                    if(fileUri == null) {
                        Log.e(LogTag, "Failed to get FileProvider Uri for temporary photo file.");
                        showErrorAndReset(getString(R.string.error_recorder_camera_failed));
                    }
                    else {

                        // On Amazon devices grant write access to the photo Uri to installed apps.
                        if(Utils.isAmazon()){
                            Utils.grantUriPermissionToInstalledApps(wrapper, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }

                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                        startActivityForResult(cameraIntent, 100);
                    }

                }
            }
            catch(Exception e) {
                Log.e(LogTag, "Failed to create temporary image file: " + e.getMessage());
                showErrorAndReset(getString(R.string.error_recorder_camera_failed));
            }
        }
        else {

            Log.d(LogTag, "Starting up photo gallery...");

            Intent galleryIntent = new Intent(Intent.ACTION_PICK);
            galleryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            // Restricts the picker to content already on the device.
            galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(galleryIntent, 101);
        }
    }

    private String getDataPath(String file) {
        String ret = "";
        if (file != null && file.length() != 0) {
            ret = Utils.getDataDirWithFile(getActivity(), file);
        }
        return ret;
    }

    private void showErrorAndReset(String msg) {

        if(msg == null || msg.length() == 0) {
            // An empty or null message falls back to the generic error text.
            msg = getString(R.string.error_unknown);
        }

        showErrorDialog(msg);
        resetActivityState();
        pickerActive = false;
    }

    /**
     * True if either file exists, even one that later fails to decode.
     */
    final boolean hasPhotoFile() {
        String recPhotoPath  = Utils.getDataDirWithFile(getActivity(), "recording.jpg");
        String tmpPhotoPath = Utils.getDataDirWithFile(getActivity(), "recording_temp.jpg");
        return Utils.fileExists(recPhotoPath) || Utils.fileExists(tmpPhotoPath);
    }

    public void resetPhoto() {
        Log.d(LogTag, "Reset photo");

        RecorderActivity activity = (RecorderActivity) getActivity();
        // Only the recording state and the view are reset here; photo files on disk are not
        // removed.
        activity.clearRecordingState();

        View view = getView();
        if(view != null) {
            PhotoView iv = view.findViewById(R.id.PhotoView);
            TextView title = view.findViewById(R.id.TitleLabel);
            TextView tip = view.findViewById(R.id.TipLabel);

            // hide the crosshair and restore the default photo since it is the default state for this screen.
            iv.setCrosshairHidden(true);
            iv.setImageResource(R.drawable.recording_default);
            // The focus point returns to 0.5, 0.5 together with the default image.
            iv.setFocusX(0.5f);
            iv.setFocusY(0.5f);

            title.setText(getString(R.string.recorder_add_photo));
            tip.setText(R.string.recorder_add_photo_tip);
        }
    }

    private void moveToTempFile(String sourcePath) {
        // The input should be the absolute file path to copy and the destination is determined by us since this activity is responsible for managing the photo
        if(sourcePath != null && sourcePath.length()>0) {
            try {
                String destPath = Utils.getDataDirWithFile(getActivity(), "recording_temp.jpg");
                if (!Utils.fileMove(sourcePath, destPath)) {
                    Log.e(LogTag, "Failed to move image file!");
                }
            }
            catch (Exception e) {
                Log.e(LogTag, "Failed to copy photo: " + e.getMessage());
            }
        }
        else {
            Log.e(LogTag, "Failed to copy photo: invalid path");
        }
    }

    private void copyFromUri(Uri uri) {
        // Copies the content at the given uri to the temporary photo file
        if(uri == null) {
            Log.e(LogTag, "Failed to copy photo: invalid uri.");
            return;
        }

        Activity act = getActivity();
        InputStream in = null;

        try {
            in = act.getContentResolver().openInputStream(uri);
            if(in == null) {
                Log.e(LogTag, "Failed to open input stream to uri: " + uri.toString());
                return;
            }

            String destPath = Utils.getDataDirWithFile(getActivity(), "recording_temp.jpg");
            // The result lands in recording_temp.jpg, which loadPhoto prefers over
            // recording.jpg.
            Utils.copyStream(in, destPath);
            in.close();
        }
        catch(Exception e) {
            Log.e(LogTag, "Failed to copy photo: " + e.getMessage());
            Utils.fileRemove(getDataPath("recording_temp.jpg"));
        }
        finally {
            if(in != null) {
                try {
                    in.close();
                }
                catch(IOException e) {
                    Log.e(LogTag, "Failed to close input stream: " + e.getMessage());
                }
            }
        }
    }
}
