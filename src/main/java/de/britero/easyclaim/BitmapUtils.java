package de.britero.easyclaim;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;

import de.greenrobot.MyLog;
import de.greenrobot.cache.PersistentCache;
import de.greenrobot.net.HttpRequest;
import de.greenrobot.net.HttpRequestBinary;
import de.greenrobot.net.SharedHttpClient;
import de.greenrobot.utils.BitmapDecodePatchedInputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.client.HttpClient;

public class BitmapUtils {
    /**
     * Upper left corner.
     */
    public static final int EDGE_TOP_LEFT = 1;

    /**
     * Upper right corner.
     */
    public static final int EDGE_TOP_RIGHT = 1 << 1;

    /**
     * Lower right corner.
     */
    public static final int EDGE_BOTTOM_RIGHT = 1 << 3;

    /**
     * Lower left corner.
     */
    public static final int EDGE_BOTTOM_LEFT = 1 << 2;

    /**
     * Public and mutable. Changing it affects every later call to compressAsJpegBytes(Bitmap).
     */
    public static int DEFAULT_QUALITY = 80;

    private static final int PAINT_IDX_FILTER_BITMAP = 0;
    private static final int PAINT_IDX_MASK_SHAPE = 1;
    private static final int PAINT_IDX_PORTER_DUFF_SRC_IN = 2;
    private static final int PAINT_IDX_BITMAP_WITH_REFLECTION = 3;
    /**
     * Sizes the per-thread array, so a new PAINT_IDX_ constant needs this raised or the lookup
     * throws ArrayIndexOutOfBoundsException.
     */
    private static final int TOTAL_PAINT_INDICES = 4; // must be greater than all PAINT_IDX_ constants

    /** currently, there's no need that a Paint object is accessible from other threads */
    private static volatile ThreadLocal<Paint[]> THREAD_LOCAL_PAINTS = initThreadLocalPaints();

    /**
     * Each thread gets its own lazily filled Paint array, so cached Paints are never shared
     * between threads and need no locking.
     */
    private static ThreadLocal<Paint[]> initThreadLocalPaints() {
        return new ThreadLocal<Paint[]>() {
            @Override
            protected Paint[] initialValue() {
                return new Paint[TOTAL_PAINT_INDICES];
            }
        };
    }


    public static Bitmap downloadBitmap(String url) throws IOException {
        return downloadBitmapOnce(SharedHttpClient.get(), url, null, null);
    }

    /**
     * Only one retry after a GC. A second OutOfMemoryError reaches the caller.
     */
    public static Bitmap downloadBitmap(HttpClient httpClient, String url, String userOrNull, String passwordOrNull) throws IOException {
        Bitmap bitmap;
        try {
            bitmap = downloadBitmapOnce(httpClient, url, userOrNull, passwordOrNull);
        } catch (OutOfMemoryError e) {
            MyLog.memory("OutOfMemory while downloading bitmap, trying again once after GC...");
            System.gc();
            MyLog.memory("GC done");
            bitmap = downloadBitmapOnce(httpClient, url, userOrNull, passwordOrNull);
        }
        return bitmap;
    }

    public static Bitmap downloadBitmapCached(PersistentCache cache, String url) throws IOException {
        return downloadBitmapCached(cache, url, null);
    }

    /**
     * Raw bytes are cached only after they decode to a non-null bitmap, so undecodable responses
     * are fetched again next time.
     */
    public static Bitmap downloadBitmapCached(PersistentCache cache, String url, Long cacheExpiration) throws IOException {
        Bitmap bitmap = cache.getBitmap(url);
        if (bitmap == null) {
            byte[] bytes = new HttpRequestBinary().get(url);
            try {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (OutOfMemoryError e) {
                System.gc();
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            if (bitmap != null) {
                cache.put(url, bytes, cacheExpiration);
            }
        }
        return bitmap;
    }

    public static BitmapFactory.Options downloadBitmapCachedNoDecode(PersistentCache cache, String url) throws IOException {
        return downloadBitmapCachedNoDecode(cache, url, null);
    }

    /**
     * Options are only filled when the bytes come from the network. A cache hit returns null, and
     * bytes without measurable bounds are not cached.
     */
    public static BitmapFactory.Options downloadBitmapCachedNoDecode(PersistentCache cache, String url, Long cacheExpiration) throws IOException {
        BitmapFactory.Options options = null;
        byte[] bytes = cache.getBytes(url);
        if (bytes == null) {
            bytes = new HttpRequestBinary().get(url);
            options = getBitmapBounds(bytes);
            if (options.outWidth > 0 && options.outHeight > 0) {
                cache.put(url, bytes, cacheExpiration);
            } else {
                MyLog.w("Dimension of bitmap could not be determined - bitmap was not cached");
            }
        }
        return options;
    }

    /**
     * With inJustDecodeBounds only outWidth, outHeight and outMimeType are filled. Any bitmap that
     * comes back anyway is recycled at once.
     */
    public static BitmapFactory.Options getBitmapBounds(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap != null) {
            MyLog.w("Bitmap available despite inJustDecodeBounds");
            bitmap.recycle();
        }
        return options;
    }

    private static Bitmap downloadBitmapOnce(HttpClient httpClient, String url, String userOrNull, String passwordOrNull) throws IOException {
        HttpRequest<Bitmap> httpRequest = new HttpRequest<Bitmap>() {
            @Override
            protected Bitmap readHttpResponse(InputStream in) throws IOException {
                InputStream patchedIn = new BitmapDecodePatchedInputStream(in);
                Bitmap bitmap = BitmapFactory.decodeStream(patchedIn);
                if (bitmap == null) {
                    MyLog.w("Bitmap download returned null for URL " + url);
                } else {
                    MyLog.d("Downloaded bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight());
                }
                return bitmap;
            }
        };
        httpRequest.setBasicAuthentication(userOrNull, passwordOrNull);
        return httpRequest.get(url);
    }

    /**
     * Keeps the aspect ratio and applies whichever limit is tighter, e.g. 4000x3000 with max
     * 1000x500 gives 1000x750 from the width, then 666x500 from the height. A null limit is
     * ignored, and an image already inside both limits comes back as the same instance.
     */
    public static Bitmap scaleDownIfLarger(Bitmap bitmap, Integer maxWidth, Integer maxHeight) {
        int actualWidth = bitmap.getWidth();
        int actualHeight = bitmap.getHeight();
        int newWidth = 0, newHeight = 0;
        if (maxWidth != null && actualWidth > maxWidth) {
            newWidth = maxWidth;
            newHeight = maxWidth * actualHeight / actualWidth;
        }
        // The height limit overrides the width result only if it shrinks the image further.
        if (maxHeight != null && actualHeight > maxHeight && (newHeight == 0 || maxHeight < newHeight)) {
            newHeight = maxHeight;
            newWidth = maxHeight * actualWidth / actualHeight;
        }
        if (newWidth > 0 && newHeight > 0) {
            try {
                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            } catch (OutOfMemoryError e) {
                MyLog.memory(5, "Memory too low to scale bitmap, trying again after gc");
                System.gc();
                MyLog.memory("GC done");
                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            }
            MyLog.d("Scaled down bitmap from " + actualWidth + "x" + actualHeight + " to " + newWidth + "x" + newHeight);
        } else {
            MyLog.d("Bitmap " + actualWidth + "x" + actualHeight + " not scaled down");
        }
        return bitmap;
    }

    public static byte[] compressAsJpegBytes(Bitmap bitmap) {
        return compressAsJpegBytes(bitmap, DEFAULT_QUALITY);
    }

    public static byte[] compressAsJpegBytes(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /** Measures the size, no decode. */
    public static BitmapFactory.Options measureBitmapFile(String fileName) throws FileNotFoundException {
        BitmapFactory.Options measureOptions = new BitmapFactory.Options();
        measureOptions.inJustDecodeBounds = true;
        // Throws FileNotFoundException for a missing file before any decoding is attempted.
        decodeBitmapFile(fileName, measureOptions);
        return measureOptions;
    }

    /**
     * Decode a bitmap file, reducing size to reduce memory consumption. The subsampling will be determined automatically.
     * @param filename The absolute path of the file to be decoded.
     * @param desiredMinWidth If this is less than the size of the source image, then its size may be reduced so that the
     *                        image width is at least as wide as this value.
     * @param desiredMinHeight If this is less than the size of the source image, then its size may be reduced so that the
     *                        image height is at least as high as this value.
     * @throws FileNotFoundException If the file to be decoded was not found.
     */
    public static Bitmap decodeBitmapFileSubsample(String filename, Integer desiredMinWidth, Integer desiredMinHeight)
            throws FileNotFoundException {
        BitmapFactory.Options subsampleOptions = null;
        if (desiredMinWidth != null || desiredMinHeight != null) {
            subsampleOptions = measureBitmapFile(filename);
            // The measured options are reused for the real decode, so bounds-only mode must be
            // switched off first.
            subsampleOptions.inJustDecodeBounds = false;
            // A missing limit is passed as 0, so only the given one decides the subsampling.
            subsampleOptions.inSampleSize = calculateInSampleSize(subsampleOptions,
                    desiredMinWidth != null ? desiredMinWidth : 0, desiredMinHeight != null ? desiredMinHeight : 0);
        } else {
            MyLog.d("Not using subsampling for decoding bitmap");
        }
        return decodeBitmapFile(filename, subsampleOptions);
    }

    /** Bare conversion from file to bitmap.
     *
     * @param opts may be null, in which case nothing special is taken care of (would be the same as {@link BitmapFactory#decodeFile(String)}).
     * */
    public static Bitmap decodeBitmapFile(String filename, BitmapFactory.Options opts) throws FileNotFoundException {
        File file = new File(filename);
        if (!file.exists()) {
            throw new FileNotFoundException("Bitmap file not found: " + filename);
        }
        Bitmap bitmap;
        // Up to three attempts: plain, after a GC, then at half resolution by doubling
        // inSampleSize. Without options the third attempt repeats the second one unchanged.
        try {
            bitmap = BitmapFactory.decodeFile(filename, opts);
        } catch (OutOfMemoryError e) {
            MyLog.memory(5, "Memory too low to decode bitmap, trying again after gc...");
            System.gc();
            MyLog.memory("GC done");
            try {
                bitmap = BitmapFactory.decodeFile(filename, opts);
            } catch (OutOfMemoryError e2) {
                MyLog.memory("GC did not help, reducing image quality.");
                if (opts != null) {
                    opts.inSampleSize *= 2;
                }
                bitmap = BitmapFactory.decodeFile(filename, opts);
            }
        }
        return bitmap;
    }

    /**
     * Like decodeBitmapFileSubsample, but also using {@link #scaleDownIfLarger(Bitmap, Integer, Integer)}.
     */
    public static Bitmap decodeBitmapFileScaled(String filename, Integer desiredMinWidth, Integer desiredMinHeight)
            throws FileNotFoundException {
        // A null decode is reported as FileNotFoundException, so callers get either a bitmap or an
        // exception.
        Bitmap bitmap = decodeBitmapFileSubsample(filename, desiredMinWidth, desiredMinHeight);
        if (bitmap != null) {
            return scaleDownIfLarger(bitmap, desiredMinWidth, desiredMinHeight);
        } else {
            throw new FileNotFoundException("Bitmap could not be decoded from " + filename);
        }
    }

    /** static convenience method to quickly get scaled bitmaps */
    public static Bitmap decodeBitmapFileScaledOrNull(String filename, Integer desiredMinWidth, Integer desiredMinHeight, boolean useSubsampling) {
        Bitmap bitmap = null;
        try {
            if (useSubsampling) {
                bitmap = decodeBitmapFileSubsample(filename, desiredMinWidth, desiredMinHeight);
            } else {
                bitmap = decodeBitmapFile(filename, null);
            }
        } catch (FileNotFoundException e) {
            MyLog.i("Did not find bitmap file " + filename);
            return null;
        }
        if (bitmap != null) {
            bitmap = scaleDownIfLarger(bitmap, desiredMinWidth, desiredMinHeight);
        }
        return bitmap;
    }

    /**
     * Creates a new bitmap whose background is transparent, but all non-transparent regions are defined by <em>shape</em>.
     * @param src The bitmap whose non-transparent regions are used as mask for the <em>shape</em> .
     * @param shape The shape which defines the resulting bitmap.
     * @return A new bitmap instance.
     */
    public static Bitmap createMaskedBitmap(Bitmap src, Shape shape) {
        int width = src.getWidth();
        int height = src.getHeight();
        Bitmap resultBitmap = createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);

        Paint[] paints = THREAD_LOCAL_PAINTS.get();
        Paint paint = paints[PAINT_IDX_MASK_SHAPE];
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(0xff424242);
            paints[PAINT_IDX_MASK_SHAPE] = paint;
        }
        // Shapes draw at their last resized size, so this must come before draw().
        shape.resize(width, height);
        shape.draw(canvas, paint);

        paint = paints[PAINT_IDX_PORTER_DUFF_SRC_IN];
        if (paint == null) {
            paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            paints[PAINT_IDX_PORTER_DUFF_SRC_IN] = paint;
        }
        canvas.drawBitmap(src, 0, 0, paint);

        return resultBitmap;
    }

    /**
     * Create a new bitmap whose edges are clipped (replaced by transparency). The given source bitmap is not changed.
     * @param src The bitmap whose edges are clipped.
     * @return A new bitmap instance.
     */
    public static Bitmap createOvalBitmap(Bitmap src) {
        return createMaskedBitmap(src, new OvalShape());
    }

    /**
     * Create a new bitmap whose edges are rounded (replaced by transparency). The given source bitmap is not changed.
     * @param src The bitmap which clipped.
     * @param roundness The corner radius.
     * @param edgeConstants Bit mask of the EDGE_ constants selecting the corners to round.
     * @return A new bitmap instance.
     */
    public static Bitmap createRoundedCornerBitmap(Bitmap src, float roundness, int edgeConstants) {
        return createMaskedBitmap(src, createRoundRectShape(roundness, edgeConstants));
    }

    /**
     * Create a new bitmap whose edges are rounded (replaced by transparency). The given source bitmap is not changed.
     * @param src The bitmap which clipped.
     * @param roundness The corner radius.
     * @return A new bitmap instance.
     */
    public static Bitmap createRoundedCornerBitmap(Bitmap src, float roundness) {
        return createMaskedBitmap(src, createRoundRectShape(roundness));
    }

    /**
     * RoundRectShape expects eight values, an x/y radius pair per corner in the order top-left,
     * top-right, bottom-right, bottom-left. Corners not selected stay square.
     */
    public static RoundRectShape createRoundRectShape(float roundness, int edgeConstants) {
        float[] outerRadii = new float[8];
        if ((edgeConstants & EDGE_TOP_LEFT) != 0) {
            outerRadii[1] = roundness;
            outerRadii[0] = roundness;
        }
        if ((edgeConstants & EDGE_TOP_RIGHT) != 0) {
            outerRadii[3] = roundness;
            outerRadii[2] = roundness;
        }
        if ((edgeConstants & EDGE_BOTTOM_RIGHT) != 0) {
            outerRadii[5] = roundness;
            outerRadii[4] = roundness;
        }
        if ((edgeConstants & EDGE_BOTTOM_LEFT) != 0) {
            outerRadii[7] = roundness;
            outerRadii[6] = roundness;
        }
        return new RoundRectShape(outerRadii, null, null);
    }

    /** Creates a new round rect shape with all corners rounded. */
    public static RoundRectShape createRoundRectShape(float roundness) {
        float[] radii = new float[8];
        int i = radii.length;
        while (--i >= 0) radii[i] = roundness;
        return new RoundRectShape(radii, null, null);
    }

    /** Scale the given source bitmap to the dimensions of <em>w</em> x <em>h</em> by stretching it in the center or cropping it from there. The resulting
     * image will always be of the given dimensions. */
    public static Bitmap cropAndScale(Bitmap src, int w, int h) {
        return cropAndScale(src, w, h, false);
    }
    /** Scale the given source bitmap to the dimensions of <em>w</em> x <em>h</em>, cropping horizontally from the center and vertically from the top.
     * The resulting image will always be of the given dimensions. */
    public static Bitmap cropAndScaleCenterTop(Bitmap src, int w, int h) {
        return cropAndScale(src, w, h, true);
    }

    /**
     * Uses the larger scale factor so the target is fully covered and the excess is cropped.
     * Example: 400x200 to 100x100 gives scale 0.5, a source window 200 wide, and source rect
     * (100,0,300,200).
     */
    private static Bitmap cropAndScale(Bitmap src, int w, int h, boolean doCenterTop) {
        float scaleX = w / (float) src.getWidth();
        float scaleY = h / (float) src.getHeight();
        float scale = (scaleX > scaleY) ? scaleX : scaleY;

        Bitmap.Config config = src.getConfig();
        if (config == null) {
            MyLog.d("Bitmap has no config, using ARGB_8888");
            config = Bitmap.Config.ARGB_8888;
        }
        Bitmap dest = createBitmap(w, h, config);
        Canvas canvas = new Canvas(dest);

        // The +0.5f rounds to the nearest pixel, and max(0, ...) keeps the window from starting
        // left of or above the bitmap.
        int srcLeft = Math.max(0, (int) (src.getWidth() / 2.0f - w / scale / 2.0f + 0.5f));
        int srcTop = doCenterTop ? 0 : Math.max(0, (int) (src.getHeight() / 2.0f - h / scale / 2.0f + 0.5f));
        int srcRight = srcLeft + (int) (w / scale + 0.5f);
        int srcBottom = srcTop + (int) (h / scale + 0.5f);
        Rect srcRect = new Rect(srcLeft, srcTop, srcRight, srcBottom);
        Rect dstRect = new Rect(0, 0, w, h);

        Paint paint = THREAD_LOCAL_PAINTS.get()[PAINT_IDX_FILTER_BITMAP];
        if (paint == null) {
            paint = new Paint();
            paint.setFilterBitmap(true);
            THREAD_LOCAL_PAINTS.get()[PAINT_IDX_FILTER_BITMAP] = paint;
        }
        canvas.drawBitmap(src, srcRect, dstRect, paint);
        return dest;
    }

    /** Appends a vertically mirrored, fading copy of the lower part of the image below it. */
    public static Bitmap createBitmapWithReflection(Bitmap originalImage, float imageReflectionRatio, float reflectionGap) {
        final int width = originalImage.getWidth();
        final int height = originalImage.getHeight();

        Matrix matrix = new Matrix();
        matrix.preScale(1, -1);

        int reflectionImageHeight = (int) (height * imageReflectionRatio);
        Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0,
                height - reflectionImageHeight, width, reflectionImageHeight,
                matrix, false);

        int bitmapWithReflectionHeight = height + reflectionImageHeight;
        Bitmap bitmapWithReflection = Bitmap.createBitmap(width,
                bitmapWithReflectionHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmapWithReflection);
        canvas.drawBitmap(originalImage, 0, 0, null);
        canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);

        // DST_IN multiplies the pixels already drawn by the gradient alpha, so the reflection
        // fades from alpha 0x70 to 0.
        Paint paint = THREAD_LOCAL_PAINTS.get()[PAINT_IDX_BITMAP_WITH_REFLECTION];
        if (paint == null) {
            paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(
                    PorterDuff.Mode.DST_IN));
            THREAD_LOCAL_PAINTS.get()[PAINT_IDX_BITMAP_WITH_REFLECTION] = paint;
        }

        LinearGradient shader = new LinearGradient(0,
                originalImage.getHeight(), 0, bitmapWithReflection.getHeight()
                + reflectionGap, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
        // The shader is replaced on every call because the cached Paint is reused with other
        // sizes.
        paint.setShader(shader);
        canvas.drawRect(0, height, width, bitmapWithReflection.getHeight()
                + reflectionGap, paint);

        return bitmapWithReflection;
    }

    /**
     * Convenience method for {@link Bitmap#createBitmap(int, int, Bitmap.Config)} that retries creation after a
     * GC if the first attempt failed due to memory starvation.
     */
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        Bitmap resultBitmap = null;
        try {
            resultBitmap = Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            MyLog.memory(5, "Out of memory while creating bitmap, trying again after gc...");
            System.gc();
            MyLog.memory(3, "GC done");
            resultBitmap = Bitmap.createBitmap(width, height, config); // may still throw
        }
        return resultBitmap;
    }

    /**
     * Returns false if compression fails. The file is then left created but unsynced. A true
     * result means the bytes were flushed and fsynced to disk.
     */
    public static boolean writeBitmapToFile(Bitmap bitmap, String absoluteFilename, Bitmap.CompressFormat format, int quality) throws IOException {
        FileOutputStream fosOriginal = new FileOutputStream(absoluteFilename);
        OutputStream fos = new BufferedOutputStream(fosOriginal);
        boolean result;
        try {
            result = bitmap.compress(format, quality, fos);
            if (result) {
                fos.flush();
                fosOriginal.getFD().sync();
            }
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                MyLog.w("Could not close stream", e);
            }
        }
        return result;
    }

    /** Drops the thread-local Paint cache. */
    public static void clearCaches() {
        THREAD_LOCAL_PAINTS.remove();
        THREAD_LOCAL_PAINTS = initThreadLocalPaints();
    }

    /**
     * Linear mix per channel, with the result always fully opaque. A factor of 0 gives colour 1
     * and a factor of 1 gives colour 2. Input alpha is ignored.
     */
    public static int mixColor(int rgbColor1, int rgbColor2, float factorColor1ToColor2) {
        int mixedR = mixColorFragment(rgbColor1, rgbColor2, factorColor1ToColor2, 0xff << 16);
        int mixedG = mixColorFragment(rgbColor1, rgbColor2, factorColor1ToColor2, 0xff << 8);
        int mixedB = mixColorFragment(rgbColor1, rgbColor2, factorColor1ToColor2, 0xff << 0);
        return 0xff << 24 | mixedR | mixedG | mixedB;
    }

    /**
     * The channel is scaled in place without shifting. Masking after rounding keeps carries out of
     * the neighbouring channel, e.g. red 0xff0000 at 0.5 gives 0x7f8000, masked to 0x7f0000.
     */
    private static int mixColorFragment(int color1, int color2, float factorColor1ToColor2, int andMask) {
        int factorColor1 = (int) ((color1 & andMask) * (1.0f - factorColor1ToColor2) + 0.5f) & andMask;
        int factorColor2 = (int) ((color2 & andMask) * (factorColor1ToColor2) + 0.5f) & andMask;
        return factorColor1 + factorColor2;
    }


    /**
     * Returns a power of two such that the decoded size stays at least the requested size.
     * Example: 4000x3000 with 1000x700 requested gives 2, decoding to 2000x1500.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // largest power of 2 that keeps both dimensions above the requested size
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

}
