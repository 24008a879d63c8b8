/*
 * Starts the web host in its static initializer, so the first test class that touches HostClient
 * starts it, once per JVM, and later classes reuse it. A failure to start is rethrown as
 * IllegalStateException, which makes the class unusable for every test. request is the single
 * builder behind get, post, send and upload: it turns a relative path into an absolute URI and
 * adds the session cookie. follow takes a redirect further, and unzip undoes AbstractMessage.zip
 * on websocket frames.
 */
package kd.bos.web.abi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import host.WebHost;
import kd.bos.session.SessionKeys;

/**
 * Starts the host stand-in once for all tests, on a free port, and sends requests to it.
 */
final class HostClient {

    /**
     * The session cookie's name; each test supplies only its value, the session id.
     */
    static final String COOKIE = SessionKeys.getGlobalCookieSessionkey("abi", "1");
    static final String BASE;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    static {
        try {
            // Port 0 lets the host pick a free port; the host then publishes its URL in
            // domain.contextUrl.
            WebHost.start(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Must be read after start, because the property is set only once the port is known.
        BASE = System.getProperty("domain.contextUrl");
    }

    private HostClient() {
    }

    static HttpRequest.Builder request(String path, String sessionId) {
        // Location headers are already absolute and are used unchanged; anything else is prefixed
        // with BASE.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : BASE + path));
        // A null session id sends no cookie at all, which the host treats as anonymous.
        return sessionId == null ? builder : builder.header("Cookie", COOKIE + "=" + sessionId);
    }

    static HttpResponse<String> get(String path, String sessionId) throws IOException, InterruptedException {
        // HttpClient.newHttpClient does not follow redirects by default, which is why callers see
        // 302 answers.
        return CLIENT.send(request(path, sessionId).build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<byte[]> send(HttpRequest request) throws IOException, InterruptedException {
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofByteArray());
    }

    static String post(String path, String sessionId, String body) throws IOException, InterruptedException {
        return CLIENT.send(request(path, sessionId).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Posts one file as multipart/form-data. */
    static String upload(String path, String sessionId, String fileName, String contentType, byte[] content)
            throws IOException, InterruptedException {
        // The content must not contain this boundary; the test files used here do not.
        String boundary = "----abi-test-boundary";
        // The file name is inserted as given, with no escaping of quotes.
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        // The closing delimiter has two trailing dashes, which end the multipart body.
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        HttpRequest request = request(path, sessionId).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.concat(HttpRequest.BodyPublishers.ofByteArray(head),
                        HttpRequest.BodyPublishers.ofByteArray(content), HttpRequest.BodyPublishers.ofByteArray(tail)))
                .build();
        // The answer is always decoded as UTF-8 text, which is how every upload answer here is
        // read as JSON.
        return new String(send(request).body(), StandardCharsets.UTF_8);
    }

    /** The redirect's target, followed to its page. */
    static HttpResponse<String> follow(HttpResponse<String> redirect) throws IOException, InterruptedException {
        // The redirect is followed anonymously, whatever session the first request used.
        return get(redirect.headers().firstValue("Location").orElseThrow(), null);
    }

    /**
     * Reverses AbstractMessage.zip in three steps: Base64 decoding, gunzip, then UTF-8; for
     * example, a frame zipped from "[0]" comes back as "[0]".
     */
    static String unzip(String frame) throws IOException {
        return new String(new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(frame))).readAllBytes(),
                StandardCharsets.UTF_8);
    }
}
