/*
 * Stand-in for greenrobot's SharedHttpClient, which no registry serves: one HttpClient for the
 * whole process, pooling its connections so that several threads may use it at once.
 */
package de.greenrobot.net;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

public class SharedHttpClient {
    private static HttpClient client;

    public static synchronized HttpClient get() {
        if (client == null) {
            client = new DefaultHttpClient(new PoolingClientConnectionManager());
        }
        return client;
    }
}
