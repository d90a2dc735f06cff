/*
 * Runs a JDK HttpServer on a free loopback port that answers every request with whatever status
 * and body the test last set through answer. An EasyClaimBackend is pointed at it. The test checks
 * that a 200 answer which cannot be parsed, or lacks fields, surfaces as BackendParseException,
 * and that a 503 surfaces as BackendIOException.
 */
package de.britero.easyclaim.backend;

import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How EasyClaimBackend reads the server's answers, against a server that answers what it is told.
 */
@RunWith(RobolectricTestRunner.class)
public class EasyClaimBackendTest {
    private HttpServer server;
    /**
     * The server handler runs on the server's own threads and reads status and body, while answer
     * writes them from the test thread; volatile makes those writes visible to the handler.
     */
    private volatile int status;
    private volatile String body;
    private EasyClaimBackend backend;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the operating system pick a free port, which is read back below through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The context "/" matches by prefix, so requests to /handler and anything under it reach
        // the same handler.
        backend = new EasyClaimBackend("test", "http://127.0.0.1:" + server.getAddress().getPort() + "/handler");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void answer(int status, String body) {
        this.status = status;
        this.body = body;
    }

    @Test
    public void badAnswersReachTheCallerAsBackendExceptions() {
        answer(200, "<html>maintenance</html>");
        assertThrows(BackendParseException.class, () -> backend.postTransactionDecision("4711", TransactionDecision.FICTIVE));

        answer(200, "{}");
        assertThrows(BackendParseException.class, () -> backend.getTransactionInfo("4711"));

        answer(503, "{}");
        // A 503 becomes BackendIOException even though its body is valid JSON; the status decides
        // before the body is read.
        assertThrows(BackendIOException.class, () -> backend.uploadData(new UploadParams(), null));
    }
}
