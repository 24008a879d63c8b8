/*
 * Exercises the file endpoints end to end: files go in through HostClient.upload as multipart
 * posts and come back by id through loadImg, loadCode, download and getFileInfo. Answers are JSON
 * carrying either data or errorCode and errorMessage, and even refused uploads are read from the
 * body rather than from the status code. Uploads to upload.do use alice-session, while
 * parseAndUploadFile.do is called anonymously and runs UpperCasePlugin before storing. tearDown
 * clears the upload blacklist that one test sets.
 */
package kd.bos.web.abi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FileJobsTest {

    /**
     * The PNG signature followed by the length (13) and type of the IHDR chunk, 16 bytes in all.
     */
    private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R' };
    private static final byte[] CSV = "id,name\n1,alpha\n".getBytes(StandardCharsets.UTF_8);

    @AfterEach
    void tearDown() {
        System.clearProperty("abi.upload.blacklist");
    }

    private static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    /**
     * The data field of the upload answer is the new file id; if it is absent, Gson's get returns
     * null and the test fails with a NullPointerException.
     */
    private static String uploadedFileId(String fileName, String contentType, byte[] content) throws Exception {
        return json(HostClient.upload("/abi/upload.do", "alice-session", fileName, contentType, content)).get("data").getAsString();
    }

    /**
     * Bodies are taken as raw bytes so that images can be compared byte for byte.
     */
    private static HttpResponse<byte[]> fetch(String action, String fileId) throws Exception {
        return HostClient.send(HostClient.request("/abi/" + action + ".do?fileId=" + fileId, "alice-session").build());
    }

    @Test
    void uploadIsRefusedToAnonymousUsers() throws Exception {
        String answer = HostClient.upload("/abi/upload.do", null, "dot.png", "image/png", PNG);
        // The anonymous upload still gets an answer body: an error code inside JSON, not an HTTP
        // failure.
        assertEquals(3099004, json(answer).get("errorCode").getAsInt(), answer);
    }

    @Test
    void uploadedImageLoadsBackByteForByte() throws Exception {
        String fileId = uploadedFileId("dot.png", "image/png", PNG);
        HttpResponse<byte[]> image = fetch("loadImg", fileId);
        assertEquals("image/png", image.headers().firstValue("Content-Type").orElseThrow());
        assertArrayEquals(PNG, image.body());
    }

    @Test
    void uploadedScriptLoadsAsScript() throws Exception {
        byte[] script = "console.log('hi');\n".getBytes(StandardCharsets.UTF_8);
        String fileId = uploadedFileId("app.js", "text/javascript", script);
        HttpResponse<byte[]> code = fetch("loadCode", fileId);
        // Compared by prefix because a charset parameter may follow the media type.
        assertTrue(code.headers().firstValue("Content-Type").orElseThrow().startsWith("application/javascript"));
        assertArrayEquals(script, code.body());
    }

    @Test
    void uploadedFileDownloadsAsAttachmentWithItsInfo() throws Exception {
        String fileId = uploadedFileId("data.csv", "text/csv", CSV);
        HttpResponse<byte[]> download = fetch("download", fileId);
        // The file name is sent in the filename* form with an explicit UTF-8 charset.
        assertEquals("attachment; filename*=UTF-8''data.csv", download.headers().firstValue("Content-Disposition").orElseThrow());
        assertArrayEquals(CSV, download.body());
        JsonObject info = json(new String(fetch("getFileInfo", fileId).body(), StandardCharsets.UTF_8)).getAsJsonObject("data");
        assertEquals("data.csv", info.get("name").getAsString());
        assertEquals(CSV.length, info.get("size").getAsInt());
        assertEquals("text/csv", info.get("contentType").getAsString());
    }

    @Test
    void refusedAndMalformedUploadsAnswerErrorJson() throws Exception {
        String wrongHeader = HostClient.upload("/abi/upload.do", "alice-session", "dot.png", "image/png", CSV);
        // CSV bytes declared as a PNG get a different error code from the anonymous refusal above.
        assertEquals(3099003, json(wrongHeader).get("errorCode").getAsInt(), wrongHeader);
        // A body that is not multipart must still produce an errorMessage, not a server error
        // page.
        String notMultipart = HostClient.post("/abi/upload.do", "alice-session", "x=1");
        assertTrue(json(notMultipart).has("errorMessage"), notMultipart);
    }

    @Test
    void unknownFileIdAnswersTheServersError() throws Exception {
        for (String action : List.of("loadImg", "loadCode", "download", "getFileInfo")) {
            String answer = new String(fetch(action, "no-such-file").body(), StandardCharsets.UTF_8);
            // Every action is expected to name the unknown id in its message.
            assertTrue(json(answer).get("errorMessage").getAsString().contains("no-such-file"), answer);
        }
    }

    @Test
    void parseAndUploadFileStoresWhatThePluginLeft() throws Exception {
        // The stored file is what the plugin left: its extension info comes back Base64-encoded,
        // and fileUrl works as a fileId for download.
        JsonObject data = json(HostClient.upload("/abi/parseAndUploadFile.do", null, "upper.csv", "text/csv", CSV)).getAsJsonObject("data");
        assertEquals(Base64.getEncoder().encodeToString("upper-cased".getBytes(StandardCharsets.UTF_8)),
                data.get("extensionPluginInfo").getAsString());
        assertEquals("ID,NAME\n1,ALPHA\n", new String(fetch("download", data.get("fileUrl").getAsString()).body(), StandardCharsets.UTF_8));
        JsonObject plain = json(HostClient.upload("/abi/parseAndUploadFile.do", null, "data.csv", "text/csv", CSV)).getAsJsonObject("data");
        // A file the plugin leaves alone gets a JSON null, not an absent field.
        assertTrue(plain.get("extensionPluginInfo").isJsonNull());
    }

    @Test
    void parseAndUploadFileRefusesBlackListedClients() throws Exception {
        System.setProperty("abi.upload.blacklist", "10.0.0.9, 10.0.0.7");
        HttpResponse<byte[]> refused = HostClient.send(HostClient.request("/abi/parseAndUploadFile.do", null)
                .header("X-Forwarded-For", "10.0.0.7, 127.0.0.1").POST(java.net.http.HttpRequest.BodyPublishers.noBody()).build());
        assertEquals("No access to upload file", json(new String(refused.body(), StandardCharsets.UTF_8)).get("errorMessage").getAsString());
    }
}
