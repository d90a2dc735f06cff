/*
 * Stand-in for greenrobot's PersistentCache, which no registry serves: a cache of byte arrays in a
 * folder, one file per key, with the members that BitmapUtils calls.
 */
package de.greenrobot.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PersistentCache {
    private final File dir;

    public PersistentCache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    /**
     * @param expiration time to live in milliseconds; null keeps the entry until it is replaced
     */
    public void put(String key, byte[] bytes, Long expiration) throws IOException {
        long expiresAt = expiration != null ? System.currentTimeMillis() + expiration : Long.MAX_VALUE;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(fileFor(key)))) {
            out.writeLong(expiresAt);
            out.write(bytes);
        }
    }

    /** Null when the key is missing or its entry has expired. */
    public byte[] getBytes(String key) throws IOException {
        File file = fileFor(key);
        if (!file.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            if (in.readLong() < System.currentTimeMillis()) {
                file.delete();
                return null;
            }
            return in.readAllBytes();
        }
    }

    public Bitmap getBitmap(String key) throws IOException {
        byte[] bytes = getBytes(key);
        return bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
    }

    private File fileFor(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            return new File(dir, String.format("%040x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
