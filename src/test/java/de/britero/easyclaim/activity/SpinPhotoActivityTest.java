/*
 * Tests SpinPhotoActivity recording a shot series around the car. Robolectric's sensor shadow
 * feeds compass readings and its camera shadow feeds preview frames. ShadowFrameEncoder supplies
 * the NV21-to-JPEG encoding so frames can be stored as files. turnTo always sends an azimuth
 * reading before a frame, so each frame arrives after the angle it belongs to. The tests cover a
 * full turn that fills all 50 segments and hands the shots to ClaimManager, stopping too early, a
 * compass error and a missing camera. A missing camera is simulated by ShadowMissingCamera, which
 * only one test enables.
 */
package de.britero.easyclaim.activity;

import static de.britero.easyclaim.TestSupport.click;
import static de.britero.easyclaim.TestSupport.confirmDialog;
import static de.britero.easyclaim.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import de.britero.easyclaim.App;
import de.britero.easyclaim.ClaimManager;
import de.britero.easyclaim.R;
import de.britero.easyclaim.SpinIndicator;
import de.britero.easyclaim.photo.CameraPreview;

import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Recording the spin series with camera and compass (job 7).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SpinPhotoActivityTest.ShadowFrameEncoder.class)
public class SpinPhotoActivityTest {
    /**
     * Each test instance creates new sensor objects. setUp registers all three with the sensor
     * manager's shadow, so the activity can find them and receives events sent through
     * sendSensorEventToListeners.
     */
    private final Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
    private final Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
    private final Sensor magneticField = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    private ShadowSensorManager sensors;
    private ClaimManager claimManager;
    private SpinPhotoActivity activity;
    /** A grey NV21 frame of the preview size, 640x480. */
    private final byte[] frame = new byte[640 * 480 * 3 / 2];

    /**
     * The device's encoder of camera frames, which Robolectric lacks: NV21 to JPEG.
     */
    @Implements(YuvImage.class)
    public static class ShadowFrameEncoder {
        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
            // Converts the requested rectangle pixel by pixel, then compresses the result as a
            // JPEG Bitmap. Coordinates are absolute in the frame; pixels[] is indexed relative to
            // the rectangle's top-left corner.
            byte[] nv21 = image.getYuvData();
            int width = image.getWidth();
            int[] pixels = new int[rectangle.width() * rectangle.height()];
            for (int y = rectangle.top; y < rectangle.bottom; y++) {
                for (int x = rectangle.left; x < rectangle.right; x++) {
                    int luma = nv21[y * width + x] & 0xff;
                    // The chroma plane starts after all width × height luma bytes. Each 2×2 block
                    // shares one V,U pair, found at row y/2 and at column x rounded down to even.
                    // For x=5, y=3 in a 640x480 frame: 307200 + 1 × 640 + 4 = 307844.
                    int chroma = width * image.getHeight() + (y / 2) * width + (x & ~1);
                    // NV21 stores V before U, so V is read at chroma and U at chroma + 1. Both are
                    // centred on 128 to give signed offsets.
                    int v = (nv21[chroma] & 0xff) - 128;
                    int u = (nv21[chroma + 1] & 0xff) - 128;
                    // These are the BT.601 YUV-to-RGB coefficients. The grey frame has u = v = 0,
                    // so all three channels equal the luma, 128.
                    pixels[(y - rectangle.top) * rectangle.width() + x - rectangle.left] = Color.rgb(
                            clamp(luma + 1.402f * v), clamp(luma - 0.344f * u - 0.714f * v), clamp(luma + 1.772f * u));
                }
            }
            // Returns whatever Bitmap.compress reports, with the caller's quality passed through,
            // so callers see success exactly as the real encoder would report it.
            return Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }

        /**
         * The cast truncates toward zero before clamping to 0..255, so -3.7 becomes 0 and 300.2
         * becomes 255.
         */
        private static int clamp(float value) {
            return Math.max(0, Math.min(255, (int) value));
        }
    }

    /** A device without camera. */
    @Implements(Camera.class)
    public static class ShadowMissingCamera {
        @Implementation
        protected static Camera open() {
            // Camera.open fails with a RuntimeException instead of returning a camera, which both
            // camera activities must turn into an error dialog.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Before
    public void setUp() {
        sensors = shadowOf((SensorManager) App.get().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(orientation);
        sensors.addSensor(gravity);
        sensors.addSensor(magneticField);
        claimManager = App.get().getClaimManager();
        Arrays.fill(frame, (byte) 0x80);
    }

    private void startRecording() {
        activity = Robolectric.buildActivity(SpinPhotoActivity.class).setup().get();
        click(activity, R.id.button_record);
    }

    /** The compass reads the given azimuth, then the camera delivers a frame. */
    private void turnTo(float degrees) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(orientation).setValues(new float[] {degrees, 0, 0}).build());
        // Reads the activity's private field "camera" by reflection, so turnTo only works after
        // setup has opened the camera. invokePreviewCallback hands the grey frame to the
        // registered preview callback.
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private float segmentAlpha(int containerId, int index) {
        // Each segment is a child view of the progress container. Alpha 1 marks it as filled and 0
        // as not.
        return ((ViewGroup) activity.findViewById(containerId)).getChildAt(index).getAlpha();
    }

    @Test
    public void spinSeriesIsRecordedAroundTheCar() throws Exception {
        activity = Robolectric.buildActivity(SpinPhotoActivity.class).setup().get();
        // The fake surface holder does not run the surface lifecycle by itself. The test calls
        // surfaceCreated on every registered callback, then reports a 640x480 change, before
        // checking that the preview is running.
        CameraPreview preview = (CameraPreview) ((ViewGroup) activity.findViewById(R.id.container_cameraPreview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, 640, 480);
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        click(activity, R.id.button_record);
        // the new-API detector reads gravity and magnetic field
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gravity).setValues(new float[] {0, 9.81f, 0}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magneticField).setValues(new float[] {0, 20, -40}).build());
        // one full turn, two readings in every 7.2 degree segment
        turnTo(0);
        for (int step = 0; step < 100; step++) {
            turnTo(1.8f + step * 3.6f);
        }
        // Idling 400 ms lets posted progress updates run. All 50 segments of the first ring are
        // then opaque, while in the second container index 0 is at 1 and index 25 at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        for (int segment = 0; segment < 50; segment++) {
            assertEquals(1f, segmentAlpha(R.id.container_progress, segment), 0f);
        }
        assertEquals(1f, segmentAlpha(R.id.container_progress2, 0), 0f);
        assertEquals(0f, segmentAlpha(R.id.container_progress2, 25), 0f);
        SpinIndicator indicator = (SpinIndicator) activity.findViewById(R.id.spinIndicator);
        // The expected 354.6 degrees equals 49 × 7.2 + 1.8, checked with a tolerance of 0.01.
        assertEquals(354.6f, indicator.getFilledAreaEndAngle(), 0.01f);

        // the circle is closed: the activity hands one shot per segment over and closes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(activity.isFinishing());
        waitFor(() -> new File(claimManager.getClaimDir(), "SpinPhoto_49.jpg").exists());
        assertEquals(50, claimManager.getSpinShotsAsList().size());
    }

    @Test
    public void stoppingBeforeSixShotsStoresNothing() {
        startRecording();
        // Azimuths 0, 7.2, 14.4, 21.6 and 28.8 each fall into their own segment, giving five
        // shots. A second click on record then stops the recording, finishes the activity and
        // leaves no spin photo.
        for (int step = 0; step < 5; step++) {
            turnTo(step * 7.2f);
        }
        click(activity, R.id.button_record);
        assertTrue(activity.isFinishing());
        assertFalse(claimManager.hasSpinPhoto());
    }

    @Test
    public void withoutCompassAnErrorClosesTheScreen() throws Exception {
        activity = Robolectric.buildActivity(SpinPhotoActivity.class).setup().get();
        // The test expects the compass_not_available dialog only after the clock has advanced a
        // full second, and expects the activity to be finishing once the dialog is confirmed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.compass_not_available), confirmDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = ShadowMissingCamera.class)
    public void withoutCameraAnErrorClosesBothCameraScreens() throws Exception {
        Activity spinCamera = Robolectric.buildActivity(SpinPhotoActivity.class).setup().get();
        assertEquals(spinCamera.getString(R.string.camera_not_available), confirmDialog());
        assertTrue(spinCamera.isFinishing());

        // PhotoActivity is built with the intent from its own newIntent factory, aimed at photo
        // file 1. It must fail the same way as the spin camera: camera_not_available, then finish.
        Activity documentCamera = Robolectric.buildActivity(PhotoActivity.class,
                PhotoActivity.newIntent(App.get(), claimManager.getPhotoFile(1))).setup().get();
        assertEquals(documentCamera.getString(R.string.camera_not_available), confirmDialog());
        assertTrue(documentCamera.isFinishing());
    }
}
