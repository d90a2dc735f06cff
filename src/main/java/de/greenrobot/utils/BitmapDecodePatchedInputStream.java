package de.greenrobot.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Skips fully even when the wrapped stream's skip() returns 0 before EOF. */
public class BitmapDecodePatchedInputStream extends FilterInputStream {

	public BitmapDecodePatchedInputStream(InputStream in) {
		super(in);
	}

	@Override
	public long skip(long n) throws IOException {
		long totalBytesSkipped = 0L;
		while (totalBytesSkipped < n) {
			long bytesSkipped = in.skip(n - totalBytesSkipped);
			// A zero return does not prove EOF, so one byte is read to tell a stall apart from the
			// end; read() returns -1 only at EOF.
			if (bytesSkipped == 0L) {
				int b = read();
				if (b < 0) {
					break; // we reached EOF
				} else {
					bytesSkipped = 1; // we read one byte
				}
			}
			totalBytesSkipped += bytesSkipped;
		}
		// This is less than n only when EOF was hit, and 0 when n <= 0.
		return totalBytesSkipped;
	}

}
