/*
 * Stand-in for greenrobot's HttpRequest, which no registry serves: a GET through SharedHttpClient
 * whose body a subclass reads. A status other than 2xx is an IOException.
 */
package de.greenrobot.net;

import de.greenrobot.utils.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public abstract class HttpRequest<T> {
    private String user;
    private String password;

    /** A null user sends no credentials. */
    public void setBasicAuthentication(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public T get(String url) throws IOException {
        HttpGet request = new HttpGet(url);
        if (user != null) {
            String credentials = user + ":" + password;
            request.addHeader("Authorization", "Basic " + Base64.encodeBytes(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        HttpResponse response = SharedHttpClient.get().execute(request);
        HttpEntity entity = response.getEntity();
        try {
            int status = response.getStatusLine().getStatusCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            try (InputStream in = entity.getContent()) {
                return readHttpResponse(in);
            }
        } finally {
            EntityUtils.consumeQuietly(entity);
        }
    }

    protected abstract T readHttpResponse(InputStream in) throws IOException;
}
