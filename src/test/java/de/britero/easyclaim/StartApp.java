package de.britero.easyclaim;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import de.britero.easyclaim.activity.MainActivity;
import de.britero.easyclaim.server.ClaimsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not a test (the default test run leaves it out): starts the
 * stand-in claims server on a free loopback port, points the app at it, runs the real App and
 * MainActivity through their lifecycle under Robolectric, prints which screen shows and saves the
 * window as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static ClaimsServer server;

    /** Runs before Robolectric creates the App, which reads the setting. */
    @BeforeClass
    public static void startServer() {
        // Set before the test method, because Robolectric creates the App, which reads the server
        // URL, before the test runs.
        server = TestSupport.pointAppAtServer();
    }

    @Test
    public void start() throws IOException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted to the main looper, so the fragment is in the container before it
        // is named.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("EasyClaim runs against the stand-in server at " + server.getUrl());
        System.out.println("Screen: " + activity.getFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName());

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved as " + png.getAbsolutePath());
        server.stop();
    }
}
