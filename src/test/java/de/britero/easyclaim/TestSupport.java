package de.britero.easyclaim;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import de.britero.easyclaim.server.ClaimsServer;
import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Helpers of the Robolectric tests: the stand-in claims server, started once, and waiting for the
 * claim manager's worker thread.
 */
public final class TestSupport {
    /**
     * One server for the whole test JVM, shared by every test class that calls pointAppAtServer.
     */
    private static ClaimsServer server;

    /**
     * Starts the stand-in server once and points the app at it; to be called in @BeforeClass,
     * before Robolectric creates the App that reads the setting.
     */
    public static ClaimsServer pointAppAtServer() {
        try {
            if (server == null) {
                // Port 0 lets the system pick a free port; getUrl() gives the one in use.
                server = new ClaimsServer(0);
            }
        } catch (IOException e) {
            // Rethrown unchecked, so a @BeforeClass method needs no throws clause.
            throw new UncheckedIOException(e);
        }
        // Set on every call, also when the server already runs, so any class calling this first
        // gets the setting.
        System.setProperty("easyclaim.serverUrl", server.getUrl());
        return server;
    }

    public static ClaimsServer server() {
        return server;
    }

    /**
     * Gives the next test's App a new EventBus, as a new process would have. The bus is a static
     * singleton, while Robolectric drops the main looper's pending messages after each test: a
     * main-thread event that was on its way would leave the bus waiting for that message for good.
     */
    public static void freshEventBus() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    /** Runs the main looper until the condition holds; fails after thirty seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Runs the queued main-thread work before the first check, so a condition already met
        // returns at once.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // fail() throws, which ends the loop.
                fail("Timed out");
            }
            // The sleep gives background threads time, and the main looper only runs posted work
            // when it is idled here.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The step fragment that the activity shows. */
    public static Fragment screen(Activity activity) {
        // Idles first, so a pending fragment transaction is done before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    public static void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        // Runs what the click posted to the main looper before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity activity, int viewId, String text) {
        ((TextView) activity.findViewById(viewId)).setText(text);
    }

    public static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** Waits for a dialog to show, confirms it and returns its message. */
    public static String confirmDialog() throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // Confirms through the neutral button, the one the awaited dialogs carry.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** A JPEG of one colour, as a camera leaves it. */
    public static byte[] jpeg(int color) {
        // A small image is enough to tell shots apart by colour.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return BitmapUtils.compressAsJpegBytes(bitmap, 95);
    }
}
