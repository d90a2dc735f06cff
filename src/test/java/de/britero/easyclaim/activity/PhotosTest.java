/*
 * Drives MainActivity to its photos step with a claim already filled in, then checks the photo
 * slots and the spin preview through Robolectric shadows. Clicking a slot only records a
 * started-for-result intent. The test plays the camera side itself by writing a JPEG to the file
 * the app named, then hands the result back with receiveResult. The spin test stores six coloured
 * shots in ClaimManager and drags across the preview frame. Every check of what is shown goes
 * through assertShows, which samples the centre pixel of an ImageView's bitmap.
 */
package de.britero.easyclaim.activity;

import static de.britero.easyclaim.TestSupport.click;
import static de.britero.easyclaim.TestSupport.confirmDialog;
import static de.britero.easyclaim.TestSupport.jpeg;
import static de.britero.easyclaim.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import de.britero.easyclaim.App;
import de.britero.easyclaim.ClaimManager;
import de.britero.easyclaim.R;
import de.britero.easyclaim.TestSupport;
import de.greenrobot.utils.FileUtils;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The photos step: photos 1 to 3 (job 6) and looking through the spin series (job 8).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ClaimManager claimManager;

    @Before
    public void toPhotosStep() {
        // ClaimManager is filled before the activity is built, so its first screens start with
        // these values and the two continue clicks below can pass them to reach the photos step.
        claimManager = App.get().getClaimManager();
        claimManager.setClaimNumber("2015.11.05.00288.7");
        claimManager.setEmail("max@example.com");
        claimManager.setMileage(45000);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        click(activity, R.id.button_continue);
        click(activity, R.id.button_continue);
    }

    @After
    public void tearDown() {
        // The activity is taken through pause, stop and destroy before the event bus is replaced,
        // so the next test starts with a new bus from TestSupport.freshEventBus.
        controller.pause().stop().destroy();
        TestSupport.freshEventBus();
    }

    /**
     * Reads the pixel at the bitmap's centre and compares red, green and blue separately, each
     * within 8. JPEG compression and scaling shift values a little, so exact equality would fail:
     * expected (255,0,0) with shown (250,3,2) passes. A drawable that is not a BitmapDrawable
     * throws ClassCastException here.
     */
    private static void assertShows(int color, ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int shown = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        assertEquals(Color.red(color), Color.red(shown), 8);
        assertEquals(Color.green(color), Color.green(shown), 8);
        assertEquals(Color.blue(color), Color.blue(shown), 8);
    }

    @Test
    public void photosAreTakenAndShownAsThumbnails() throws Exception {
        // photo 1: the in-app document camera
        click(activity, R.id.imageView_photoPreview1_frame);
        // The shadow holds the intent the click started for a result. Request code 101 marks the
        // in-app document camera, and passing the same intent to receiveResult later routes the
        // answer back to that slot.
        ShadowActivity.IntentForResult documentCamera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(101, documentCamera.requestCode);
        // PhotoActivity is built from the very intent the main activity sent, so it writes to the
        // file the main activity chose. A capture must finish it with RESULT_OK and leave photo
        // file 1 on disk.
        PhotoActivity photoActivity = Robolectric.buildActivity(PhotoActivity.class, documentCamera.intent).setup().get();
        click(photoActivity, R.id.button_capture);
        assertTrue(photoActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(photoActivity).getResultCode());
        assertTrue(claimManager.getPhotoFile(1).exists());

        // the stand-in camera takes empty pictures: here is one as a device leaves it
        FileUtils.writeBytes(claimManager.getPhotoFile(1), jpeg(Color.RED));
        // Delivering the result is what makes the main activity decode photo file 1 into the
        // preview and write the thumbnail file checked two lines down.
        shadowOf(activity).receiveResult(documentCamera.intent, Activity.RESULT_OK, null);
        assertShows(Color.RED, (ImageView) activity.findViewById(R.id.imageView_photoPreview1));
        assertTrue(claimManager.getPhotoThumbFile(1).exists());

        // photo 2: the camera app
        click(activity, R.id.imageView_photoPreview2_frame);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(102, camera.requestCode);
        // EXTRA_OUTPUT must name photo file 2, because the camera app writes there and the result
        // intent carries no image data; the test writes the blue JPEG to that path accordingly.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(claimManager.getPhotoFile(2), new File(output.getPath()));
        FileUtils.writeBytes(claimManager.getPhotoFile(2), jpeg(Color.BLUE));
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertShows(Color.BLUE, (ImageView) activity.findViewById(R.id.imageView_photoPreview2));
    }

    @Test
    public void withoutCameraAppTheSlotSaysSo() throws Exception {
        // With checkActivities(true), the shadow only starts intents that some registered activity
        // resolves. ACTION_IMAGE_CAPTURE then has no handler, so slot 3 must show the
        // camera_not_available dialog, whose message confirmDialog returns.
        shadowOf(App.get()).checkActivities(true);
        click(activity, R.id.imageView_photoPreview3_frame);
        assertEquals(activity.getString(R.string.camera_not_available), confirmDialog());
    }

    @Test
    public void swipeStepsThroughTheSpinShots() throws Exception {
        // Shots are keyed 0, 8, 16, 24, 32 and 40. SparseArray keeps its keys sorted, so the
        // series runs red, green, blue, yellow, cyan, magenta, and index 0 (red) is shown first.
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA};
        SparseArray<byte[]> shots = new SparseArray<>();
        for (int i = 0; i < colors.length; i++) {
            shots.put(i * 8, jpeg(colors[i]));
        }
        claimManager.setSpinShots(shots);
        View swipeHint = activity.findViewById(R.id.imageView_swipeme);
        // The test waits until the swipe hint is visible before it checks that the preview shows
        // red and starts touching the frame.
        waitFor(() -> swipeHint.getVisibility() == View.VISIBLE);
        ImageView preview = (ImageView) activity.findViewById(R.id.imageView_photoSpinPreview);
        ImageView fullPreview = (ImageView) activity.findViewById(R.id.imageView_fullSpinPreview);
        assertShows(Color.RED, preview);

        // a fifth of the width to the right turns two shots back
        View frame = activity.findViewById(R.id.imageView_photoSpinPreview_frame);
        // setup() has already laid the activity out, so the frame has a real width to scale the
        // drag distances by.
        float width = frame.getWidth();
        // A down event at x=0 followed by a move to 0.2 × width is a rightward drag. Going two
        // shots back from red at index 0 wraps around the six shots to cyan at index 4. Both
        // previews show cyan, and the full-size one is visible while the finger is down.
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 10, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, width * 0.2f, 10, 0));
        // Idling the main looper runs work the touch handling posted, before the previews are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertShows(Color.CYAN, preview);
        assertShows(Color.CYAN, fullPreview);
        assertEquals(View.VISIBLE, fullPreview.getVisibility());

        // a fast swipe across most of the width turns back more shots than lie before this one
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 12, MotionEvent.ACTION_MOVE, width * 1.1f, 10, 0));
        // Only 2 ms after the previous move, this drag to 1.1 × width steps back past index 0 and
        // wraps around again, this time landing on magenta, the last shot.
        assertShows(Color.MAGENTA, preview);

        frame.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, width * 1.1f, 10, 0));
        // Lifting the finger does not hide the full preview at once. Advancing the clock 1.2 s
        // lets the delayed hide run, after which it is GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(View.GONE, fullPreview.getVisibility());
    }
}
