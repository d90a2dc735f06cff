/*
 * Stand-in for the insurer's claims server, which can't be had here: a small HTTP server on
 * 127.0.0.1 that answers EasyClaimBackend's three requests (UploadData, GetTransactionInfo,
 * TransactionDecision) from the claims it was sent, kept in memory. The assessment, a person's
 * work at the insurer, is given through assess(). Runs, tests and the start point the app at it
 * through the system property easyclaim.serverUrl (see EasyClaimBackend.create).
 */
package de.britero.easyclaim.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.britero.easyclaim.EasyClaimConstants;
import de.britero.easyclaim.backend.TransactionDecision;
import de.britero.easyclaim.backend.TransactionState;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ClaimsServer {

    /** A claim as it was uploaded, with its assessment and the user's decision once given. */
    public static class Claim {
        /** The upload's form fields, e.g. damagenumber, email, mileage, notificationtoken. */
        public final Map<String, String> fields = new HashMap<>();
        /** The upload's pictures by part name, e.g. Image_01, SpinImage_4. */
        public final Map<String, byte[]> pictures = new HashMap<>();
        public volatile TransactionState state;
        public volatile String damageSum;
        public volatile byte[] report;
        public volatile TransactionDecision decision;
    }

    private final HttpServer server;
    private final String path = URI.create(EasyClaimConstants.SERVER_URL).getPath();
    private final Map<String, Claim> claims = new ConcurrentHashMap<>();

    /** Starts serving on 127.0.0.1 and the given port, 0 for a free one. */
    public ClaimsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(path, this::handle);
        server.start();
    }

    /** The base URL that the app's setting takes. */
    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** Null for an unknown transaction id. */
    public Claim getClaim(String transactionId) {
        return claims.get(transactionId);
    }

    /** The insurer's assessment of a claim; from now on GetTransactionInfo answers with it. */
    public void assess(String transactionId, TransactionState state, String damageSum, byte[] report) {
        Claim claim = claims.get(transactionId);
        claim.damageSum = damageSum;
        claim.report = report;
        claim.state = state;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        JSONObject answer = new JSONObject();
        int status = 200;
        try {
            String key = String.valueOf(query.get("key"));
            if (key.equals("UploadData")) {
                String transactionId = upload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                if (transactionId == null) {
                    status = 400;
                } else {
                    answer.put("Result", JSONObject.quote(transactionId));
                }
            } else if (key.equals("GetTransactionInfo")) {
                answer.put("Result", transactionInfo(claims.get(String.valueOf(query.get("id")))));
            } else if (key.equals("TransactionDecision")) {
                answer.put("Succeeded", decide(parseForm(new String(body, StandardCharsets.UTF_8))));
            } else {
                status = 404;
            }
        } catch (JSONException e) {
            status = 500;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * Reads the multipart form; parts with a file name are pictures. Null when damagenumber, email
     * or mileage is missing.
     */
    private String upload(String contentType, byte[] body) {
        byte[] delimiter = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9))
                .getBytes(StandardCharsets.ISO_8859_1);
        Claim claim = new Claim();
        int start = indexOf(body, delimiter, 0);
        int next;
        // each part: delimiter CRLF headers CRLF CRLF content CRLF, up to the next delimiter
        while (start >= 0 && (next = indexOf(body, delimiter, start + delimiter.length)) >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int nameStart = headers.indexOf("; name=\"") + 8;
            String name = headers.substring(nameStart, headers.indexOf('"', nameStart));
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            if (headers.contains("filename=")) {
                claim.pictures.put(name, content);
            } else {
                claim.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
        if (!claim.fields.keySet().containsAll(Arrays.asList("damagenumber", "email", "mileage"))) {
            return null;
        }
        String transactionId = UUID.randomUUID().toString();
        claims.put(transactionId, claim);
        return transactionId;
    }

    /** JSON null until the claim is assessed, then the assessment as a JSON string. */
    private Object transactionInfo(Claim claim) throws JSONException {
        if (claim == null || claim.state == null) {
            return JSONObject.NULL;
        }
        JSONObject info = new JSONObject();
        info.put("State", claim.state.code);
        info.put("DamageSum", claim.damageSum);
        info.put("ReportContent", Base64.getEncoder().encodeToString(claim.report));
        return info.toString();
    }

    /** Only an assessed claim takes a decision. */
    private boolean decide(Map<String, String> form) {
        Claim claim = claims.get(String.valueOf(form.get("TransactionId")));
        if (claim == null || claim.state == null) {
            return false;
        }
        claim.decision = TransactionDecision.fromCode(Integer.parseInt(form.get("DecisionState")));
        return true;
    }

    private static Map<String, String> parseForm(String encoded) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
