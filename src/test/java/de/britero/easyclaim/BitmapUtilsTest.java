/*
 * Checks the bitmap helpers under Robolectric's native graphics, so pixels are really drawn and
 * decoded. Most tests build their input with halves, red on the left and blue on the right, so a
 * pixel's colour shows which part of the source ended up where. They cover file write, measure and
 * scaled decode, JPEG compression, centre crop, masks, reflection, colour mixing, a stream whose
 * skip stalls, and downloads through a local HTTP server with and without the persistent cache.
 */
package de.britero.easyclaim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.sun.net.httpserver.HttpServer;

import de.greenrobot.cache.PersistentCache;
import de.greenrobot.utils.BitmapDecodePatchedInputStream;
import de.greenrobot.utils.BitmapHelper2;
import de.greenrobot.utils.BitmapProcessor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The bitmap helpers (job 20).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest {
    /**
     * Gives each test a fresh folder that is deleted afterwards, used for the written image and
     * the cache directory.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Red on the left half, blue on the right. */
    private static Bitmap halves(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // The blue rectangle starts at x = width / 2, so in a 400-wide bitmap x 0 to 199 stays red
        // and 200 to 399 is blue.
        new Canvas(bitmap).drawRect(width / 2f, 0, width, height, blue);
        return bitmap;
    }

    @Test
    public void filesAreWrittenAndDecodedScaledDown() throws Exception {
        String file = new File(folder.getRoot(), "photo.png").getPath();
        // PNG is lossless, so the quality argument 0 does not change the written pixels.
        assertTrue(BitmapUtils.writeBitmapToFile(halves(400, 300), file, Bitmap.CompressFormat.PNG, 0));
        assertEquals(400, BitmapUtils.measureBitmapFile(file).outWidth);

        // Scaling 400x300 to fit 100x100 keeps the 4:3 aspect, giving 100x75; with a null height
        // bound the width alone gives the same 75.
        Bitmap scaled = BitmapUtils.decodeBitmapFileScaled(file, 100, 100);
        assertEquals(100, scaled.getWidth());
        assertEquals(75, scaled.getHeight());
        assertEquals(75, BitmapUtils.decodeBitmapFileScaled(file, 100, null).getHeight());
        assertThrows(FileNotFoundException.class, () -> BitmapUtils.decodeBitmapFileScaled(file + ".missing", 100, 100));

        BitmapFactory.Options large = new BitmapFactory.Options();
        large.outWidth = 4000;
        large.outHeight = 3000;
        // A 4000x3000 source against a 1000x700 target is expected to decode with a sample size of
        // 2.
        assertEquals(2, BitmapUtils.calculateInSampleSize(large, 1000, 700));
    }

    @Test
    public void jpegCompressionDecodesBack() {
        byte[] jpeg = BitmapUtils.compressAsJpegBytes(halves(40, 30), 70);
        // 0xFF 0xD8 is the start-of-image marker that begins every JPEG stream.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals(40, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void cropAndScaleFillsTheTargetFromTheCentre() {
        // The centred 200x200 square of the 400x200 source spans x 100 to 299, red up to 199 and
        // blue from 200, so after scaling to 100x100 the left half is red and the right half is
        // blue.
        Bitmap cropped = BitmapUtils.cropAndScale(halves(400, 200), 100, 100);
        assertEquals(100, cropped.getWidth());
        assertEquals(100, cropped.getHeight());
        assertEquals(Color.RED, cropped.getPixel(10, 50));
        assertEquals(Color.BLUE, cropped.getPixel(90, 50));
    }

    @Test
    public void masksMakeTheCutCornersTransparent() {
        Bitmap red = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // A 40x40 result with a 10-pixel rounding on the top-left edge only: pixel (0,0) is cut
        // away, while the top-right corner (39,0) keeps its colour.
        Bitmap rounded = new BitmapProcessor.CropAndRound(40, 40, 10, BitmapUtils.EDGE_TOP_LEFT).processBitmap(red);
        assertEquals(40, rounded.getWidth());
        assertEquals(0, Color.alpha(rounded.getPixel(0, 0)));
        assertEquals(Color.RED, rounded.getPixel(39, 0));
        assertEquals(Color.RED, rounded.getPixel(20, 20));

        Bitmap oval = BitmapUtils.createOvalBitmap(red);
        // The bottom-left corner of the 80x80 square lies outside the oval, so it is transparent;
        // the centre stays red.
        assertEquals(0, Color.alpha(oval.getPixel(0, 79)));
        assertEquals(Color.RED, oval.getPixel(40, 40));
    }

    @Test
    public void reflectionFadesOutBelowTheImage() {
        Bitmap red = Bitmap.createBitmap(20, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // A reflection factor of 0.5 on a 40-pixel image adds 20 rows with no gap, giving 60 rows:
        // row 39 is the last original row and rows 40 to 59 are the fading copy.
        Bitmap reflected = BitmapUtils.createBitmapWithReflection(red, 0.5f, 0);
        assertEquals(60, reflected.getHeight());
        assertEquals(Color.RED, reflected.getPixel(10, 39));
        int start = Color.alpha(reflected.getPixel(10, 41));
        assertTrue(start > 0x50 && start <= 0x70);
        assertTrue(Color.alpha(reflected.getPixel(10, 59)) < 0x08);
    }

    @Test
    public void coloursAreMixedPerChannel() {
        // The inputs carry no alpha, and every result has alpha 0xff; factor 0 returns the first
        // colour, factor 1 the second, and 0.5 lands halfway in each channel.
        assertEquals(0xff7f0080, BitmapUtils.mixColor(0xff0000, 0x0000ff, 0.5f));
        assertEquals(0xff123456, BitmapUtils.mixColor(0x123456, 0xabcdef, 0f));
        assertEquals(0xffabcdef, BitmapUtils.mixColor(0x123456, 0xabcdef, 1f));
    }

    @Test
    public void patchedStreamSkipsPastAStall() throws IOException {
        // A stream whose skip never advances, as the patched stream has to cope with.
        InputStream stalling = new ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5, 6, 7}) {
            @Override
            public synchronized long skip(long n) {
                return 0;
            }
        };
        InputStream patched = new BitmapDecodePatchedInputStream(stalling);
        // Skipping 5 of the 7 bytes still succeeds, so the next read returns the sixth byte, 6,
        // and only one byte is left for the last skip.
        assertEquals(5, patched.skip(5));
        assertEquals(6, patched.read());
        assertEquals(1, patched.skip(5));
    }

    @Test
    public void bitmapsAreDownloadedPlainAndThroughThePersistentCache() throws Exception {
        byte[] image = BitmapUtils.compressAsJpegBytes(halves(40, 30), 90);
        AtomicInteger downloads = new AtomicInteger();
        // Port 0 makes the system choose a free port, which is read back with getAddress to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            downloads.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/car.jpg");
            // A 404 is sent with length -1, which means no body; only /car.jpg is found.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? image.length : -1);
            exchange.getResponseBody().write(found ? image : new byte[0]);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/car.jpg";
        try {
            assertEquals(40, BitmapUtils.downloadBitmap(url).getWidth());
            assertThrows(IOException.class, () -> BitmapUtils.downloadBitmap(url + ".missing"));

            PersistentCache cache = new PersistentCache(folder.newFolder("cache"));
            BitmapHelper2 helper = new BitmapHelper2();
            helper.setPersistentCache(cache);
            assertEquals(40, helper.getResultSynchronously(url).getWidth());
            BitmapHelper2 nextStart = new BitmapHelper2();
            nextStart.setPersistentCache(cache);
            assertNotNull(nextStart.getResultSynchronously(url));
            // Three requests: the plain download, the missing URL, and the first helper fetch. The
            // second helper, standing for a new start, is served from the shared persistent cache
            // without a request.
            assertEquals(3, downloads.get());

            // an expired entry is fetched again
            cache.put(url, image, -1L);
            // Storing with expiry -1L makes the entry already expired, so reading it gives null
            // and the next cached download requests the image again, making four; outHeight is
            // read without decoding the pixels.
            assertNull(cache.getBytes(url));
            assertEquals(30, BitmapUtils.downloadBitmapCachedNoDecode(cache, url).outHeight);
            assertEquals(4, downloads.get());
        } finally {
            // Stops the server even when an assertion fails, so its port is not left bound.
            server.stop(0);
        }
    }
}
