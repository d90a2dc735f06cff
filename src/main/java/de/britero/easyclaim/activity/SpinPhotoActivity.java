/*
 * Runs a guided 360-degree photo spin: while recording, two orientation sensor detectors report
 * the device angle and numbered shot segments, and the camera preview supplies frames.
 * onAngleChange from the old detector grows the covered arc on the spin indicator, onShot marks a
 * segment as wanted, and the next preview frame is rotated, scaled, JPEG-compressed and stored
 * under that segment. Once the uncovered gap between the arc's two ends drops below
 * SHOT_MAX_ANGLE, recording stops and the collected shots are handed to the claim manager before
 * the activity finishes. Sensors and camera are set up in onResume and released in onPause.
 */
package de.britero.easyclaim.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.britero.easyclaim.App;
import de.britero.easyclaim.EasyClaimConstants;
import de.britero.easyclaim.R;
import de.britero.easyclaim.SpinIndicator;
import de.britero.easyclaim.fragment.MessageDialogFragment;
import de.britero.easyclaim.photo.AbstractShotDetector;
import de.britero.easyclaim.photo.CameraPreview;
import de.britero.easyclaim.photo.NewApiShotDetector;
import de.britero.easyclaim.photo.OldShotDetector;
import de.britero.easyclaim.photo.ShotDetectorListener;
import de.britero.easyclaim.photo.ShotsBar;

import java.io.ByteArrayOutputStream;

public class SpinPhotoActivity extends Activity implements ShotDetectorListener, View.OnClickListener, Camera.PreviewCallback , CameraPreview.CameraPreviewListener {

    public static final boolean DEBUG = false;

    /**
     * Compressed JPEG frames keyed by shot segment index, with at most one frame per segment
     * because onShot only requests a frame for an empty slot.
     */
    private final SparseArray<byte[]> shots = new SparseArray<byte[]>(EasyClaimConstants.SHOTS_AMOUNT);

    /**
     * Upper bound in pixels for the scaled picture; smaller frames are not enlarged.
     */
    public static final float MAX_PICTURE_WIDTH = 800f;

    private Camera camera;
    private CameraPreview cameraPreview;
    private TextView orientationTextView;
    private TextView orientationTextView2;
    private ImageButton recordButton;
    private SpinIndicator spinIndicator;
    private NewApiShotDetector newApiShotDetector;
    private OldShotDetector oldShotDetector;
    private ShotsBar oldShotsBar;
    private ShotsBar newApiShotsBar;

    /**
     * True from the first record click until stopRecord; angle and shot events outside this window
     * update no recording state.
     */
    private boolean record;
    /**
     * Counts angle updates from either detector that differ from zero, recording or not;
     * verifyCompassDataIncoming treats zero after one second as a missing compass.
     */
    private int angleNonZeroValueCount;

    private Handler handler;

    public static Intent newIntent(Context context) {
        return new Intent(context, SpinPhotoActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_spin_photo);
        orientationTextView = (TextView) findViewById(R.id.textView_orientation);
        orientationTextView2 = (TextView) findViewById(R.id.textView_orientation2);
        LinearLayout shotsContainer = (LinearLayout) findViewById(R.id.container_progress);
        LinearLayout shotsContainer2 = (LinearLayout) findViewById(R.id.container_progress2);
        recordButton = (ImageButton) findViewById(R.id.button_record);
        spinIndicator = (SpinIndicator) findViewById(R.id.spinIndicator);

        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        newApiShotDetector = new NewApiShotDetector(sensorManager, this);
        oldShotDetector = new OldShotDetector(sensorManager, this);

        oldShotsBar = new ShotsBar(shotsContainer, EasyClaimConstants.SHOTS_AMOUNT);
        newApiShotsBar = new ShotsBar(shotsContainer2, EasyClaimConstants.SHOTS_AMOUNT);

        recordButton.setOnClickListener(this);

        // On a fresh start the indicator shows an empty arc and stays hidden until startRecord.
        if(savedInstanceState == null){
            spinIndicator.setFilledAreaStartAngle(0);
            spinIndicator.setFilledAreaEndAngle(0);
            spinIndicator.setCurrentAngle(0);
            spinIndicator.setVisibility(View.INVISIBLE);
        }

        handler = new Handler();
        getActionBar().setIcon(R.drawable.ic_action);
    }

    @Override
    protected void onResume() {
        super.onResume();

        newApiShotDetector.setup();
        oldShotDetector.setup();

        // openCamera returns null on failure after showing a dialog that finishes the activity, so
        // the preview is only built for a real camera.
        camera = openCamera();
        if (camera != null) {
            cameraPreview = new CameraPreview(this, camera, this);
            camera.getParameters().setPreviewFormat(ImageFormat.YV12);

            FrameLayout previewContainer = (FrameLayout) findViewById(R.id.container_cameraPreview);
            previewContainer.removeAllViews();
            previewContainer.addView(cameraPreview);

            camera.setPreviewCallback(this);
        }

        // Gives the sensors one second to deliver a non-zero angle before the compass check runs;
        // onPause cancels it.
        handler.postDelayed(verifyCompassDataIncoming, 1000);
    }

    @Override
    protected void onPause() {
        // The pending check and preview callback must stop before the camera is released, so no
        // frame reaches a released camera.
        handler.removeCallbacks(verifyCompassDataIncoming);
        releaseCamera();

        newApiShotDetector.stop();
        oldShotDetector.stop();
        super.onPause();
    }

    /**
     * Camera.open() throws a RuntimeException when the camera is in use or unavailable; the error
     * dialog ends the activity and null is returned.
     */
    private Camera openCamera(){
        Camera c = null;
        try {
            c = Camera.open();
        }
        catch (Exception e) {
            MessageDialogFragment
                    .show(this, R.string.error, R.string.camera_not_available)
                    .setFinishActivity(true);
        }
        return c;
    }

    private void releaseCamera(){
        if (camera != null){
            // Clearing the callback first stops frames from arriving during release, and nulling
            // the field makes onSurfaceChanged skip re-registering.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onUpdate(AbstractShotDetector shotDetector, float xy, float xz, float zy) {
    }


    /**
     * Ends of the uncovered gap: the arc runs from leftAngle up to 360 and from 0 up to
     * rightAngle. Starting at 360 and 0 means nothing is covered yet.
     */
    private float leftAngle = 360;
    private float rightAngle = 0;

    @Override
    public void onAngleChange(AbstractShotDetector shotDetector, float xy){
        // Exact zero is skipped because a detector without compass data reports zero.
        if (xy > 0.00001f || xy < -0.00001f) {
            angleNonZeroValueCount++;
        }

        if(record && shotDetector == oldShotDetector) {
            spinIndicator.setCurrentAngle(xy);
            // widen the covered arc on whichever side the current angle is closer to
            if (Math.abs(rightAngle - leftAngle) > AbstractShotDetector.SHOT_MAX_ANGLE) {
                // Example: with left 360 and right 0, xy 30 is nearer right (30 vs 330), so
                // rightAngle becomes 30; then xy 350 is nearer left (10 vs 320), so leftAngle
                // becomes 350, leaving a 320-degree gap.
                if (Math.abs(xy - rightAngle) < Math.abs(xy - leftAngle)) {
                    if (xy > rightAngle) {
                        rightAngle = xy;
                        spinIndicator.setFilledAreaEndAngle(rightAngle);
                    }
                } else {
                    if (xy < leftAngle) {
                        leftAngle = xy;
                        spinIndicator.setFilledAreaStartAngle(leftAngle);
                    }
                }
            } else {
                // Once the gap is no wider than SHOT_MAX_ANGLE the arc is closed: leftAngle sits
                // 0.001 above rightAngle, so the indicator shows a full circle and isDone sees a
                // tiny gap.
                leftAngle = rightAngle+0.001f;
                spinIndicator.setFilledAreaStartAngle(leftAngle);
                spinIndicator.setFilledAreaEndAngle(rightAngle);
            }
        }
    }

    /**
     * Segment index waiting for the next preview frame, or -1 when none is pending; onShot sets it
     * and onPreviewFrame clears it.
     */
    int currentPicture = -1;

    @Override
    public void onShot(AbstractShotDetector shotDetector, int count, float xy) {
        // each detector marks its segments on its own bar
        if (record) {
            (shotDetector == oldShotDetector ? oldShotsBar : newApiShotsBar).shot(count);
        }
        // A new request is taken only when no frame is pending and the segment has no frame yet,
        // so repeated shots for a filled segment are ignored.
        if(record && shotDetector == oldShotDetector && currentPicture == -1 && shots.get(count)==null){
            currentPicture = count;
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not finish directly; it stops recording, which finishes the activity and keeps
        // any shots.
        stopRecord(false);
    }

    private void startRecord(){
        record = true;
        newApiShotDetector.start();
        oldShotDetector.start();

        spinIndicator.setVisibility(View.VISIBLE);
    }

    private void stopRecord(boolean rotationRecorded){
        record = false;

        int delay;
        // After a full rotation the ready icon stays visible for half a second; a cancel hides the
        // controls and finishes with no delay.
        if (rotationRecorded) {
            recordButton.setImageResource(R.drawable.ready);
            spinIndicator.setShowCurrentAngle(false);
            delay = 500;
        }
        else{
            recordButton.setVisibility(View.GONE);
            spinIndicator.setVisibility(View.GONE);
            delay = 0;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Shots are handed over only when more than five segments have a frame; otherwise
                // the activity ends without storing them.
                if (shots.size() > 5) {
                    App.get().getClaimManager().setSpinShots(shots);
                }
                finish();
            }
        }, delay);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_record:
                if(!record) {
                    recordButton.setImageResource(R.drawable.stop);
                    startRecord();
                }
                else{
                    // While recording, a click after the spin is complete does nothing, because
                    // onPreviewFrame already calls stopRecord(true).
                    if(!isDone()){
                        stopRecord(false);
                    }
                }
                break;
        }
    }


    private Runnable  verifyCompassDataIncoming = new Runnable () {
        @Override
        public void run() {
            if(angleNonZeroValueCount == 0){
                MessageDialogFragment.show(SpinPhotoActivity.this,
                        R.string.error,
                        R.string.compass_not_available).
                        setFinishActivity(true);
            }
        }
    };


    /**
     * Encodes the raw frame to JPEG, decodes it into a bitmap, rotates it 90 degrees and scales it
     * from the frame width. Example: a 1280x720 frame gives scale 800/1280 = 0.625 and an output
     * of 450x800. The result is compressed to JPEG again, reusing the same stream after reset.
     */
    private byte[] resizeAndCompressFrame(byte[] data, int width, int height){
        byte[] result;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Rect rect = new Rect(0, 0, width, height);
        YuvImage yuv = new YuvImage(data, ImageFormat.NV21, width, height, null);
        yuv.compressToJpeg(rect, EasyClaimConstants.COMPRESSION_FACTOR, out);
        result = out.toByteArray();

        Bitmap bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);

        Matrix matrix = new Matrix();
        matrix.preRotate(90);

        float scale = MAX_PICTURE_WIDTH / Math.max(MAX_PICTURE_WIDTH, width);
        matrix.postScale(scale, scale);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

        out.reset();
        bitmap.compress(Bitmap.CompressFormat.JPEG, EasyClaimConstants.COMPRESSION_FACTOR, out);

        return out.toByteArray();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames arrive continuously but are only processed while a segment is pending.
        if(currentPicture != -1 && data != null) {
            Camera.Parameters param = camera.getParameters();
            int width = param.getPreviewSize().width;
            int height = param.getPreviewSize().height;

            // The segment index is read before the slow compression step, so the frame is stored
            // under the segment that requested it.
            int currentPictureTemp = currentPicture;
            byte[] resultData = resizeAndCompressFrame(data, width, height);
            shots.append(currentPictureTemp, resultData);

            currentPicture = -1;
            if(isDone()){
                stopRecord(true);
            }
        }
    }

    /**
     * True once the uncovered gap between rightAngle and leftAngle is smaller than SHOT_MAX_ANGLE.
     */
    private boolean isDone(){
        return Math.abs(rightAngle - leftAngle) < AbstractShotDetector.SHOT_MAX_ANGLE;
    }

    @Override
    public void onSurfaceChanged(CameraPreview cameraPreview) {
        // Re-registers this activity for preview frames whenever the preview surface changes, as
        // long as a camera is held.
        if(camera != null){
            camera.setPreviewCallback(SpinPhotoActivity.this);
        }
    }
}
