/*
 * Stand-in for greenrobot's HttpRequestBinary, which no registry serves: an HttpRequest whose
 * result is the body's bytes.
 */
package de.greenrobot.net;

import java.io.IOException;
import java.io.InputStream;

public class HttpRequestBinary extends HttpRequest<byte[]> {
    @Override
    protected byte[] readHttpResponse(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
