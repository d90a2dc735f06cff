/*
 * Opens the camera in onResume and releases it in onPause, so the camera is held only while the
 * screen is in front, and shows the camera through a CameraPreview. A tap takes one picture.
 * onPictureTaken writes the bytes to the File passed in the intent, sets RESULT_OK only when the
 * write succeeds, and finishes either way. On a failed write the caller gets the default
 * RESULT_CANCELED.
 */
package de.britero.easyclaim.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import de.britero.easyclaim.R;
import de.britero.easyclaim.fragment.MessageDialogFragment;
import de.britero.easyclaim.photo.CameraPreview;
import de.greenrobot.MyLog;
import de.greenrobot.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * In-app camera for the vehicle document: takes one picture, writes the JPEG to the file it was
 * given and returns RESULT_OK.
 */
public class PhotoActivity extends Activity implements View.OnClickListener, Camera.PictureCallback {

    private static final String EXTRA_PHOTO_FILE = "photo-file";

    /**
     * Null while paused or when opening failed; onClick and onPause check it for that reason.
     */
    private Camera camera;

    public static Intent newIntent(Context context, File photoFile) {
        // File is Serializable, so it can travel as an intent extra; onPictureTaken reads it back
        // with getSerializableExtra.
        return new Intent(context, PhotoActivity.class).putExtra(EXTRA_PHOTO_FILE, photoFile);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        findViewById(R.id.button_capture).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
        } catch (Exception e) {
            // the same dialog as SpinPhotoActivity's, closing this screen
            MessageDialogFragment
                    .show(this, R.string.error, R.string.camera_not_available)
                    .setFinishActivity(true);
            return;
        }
        FrameLayout previewContainer = (FrameLayout) findViewById(R.id.container_cameraPreview);
        // Clears any preview left from an earlier resume, so only one CameraPreview is attached to
        // the camera just opened.
        previewContainer.removeAllViews();
        previewContainer.addView(new CameraPreview(this, camera, null));
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // Released and set to null so the next onResume opens the camera again, and a tap
            // while paused does nothing.
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (camera != null) {
            // one picture only: the button is off until the activity closes
            v.setEnabled(false);
            camera.takePicture(null, null, this);
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        File photoFile = (File) getIntent().getSerializableExtra(EXTRA_PHOTO_FILE);
        try {
            FileUtils.writeBytes(photoFile, data);
            // Set only after the write succeeds.
            setResult(RESULT_OK);
        } catch (IOException e) {
            MyLog.e("Can't write photo to " + photoFile, e);
        }
        // Runs whether or not the write succeeded, ending the screen after its single picture.
        finish();
    }
}
