/*
 * Covers the three ways a request message is answered, and the sender that batches server
 * messages. Answers to request.do are queued for the sending session and picked up through
 * polling.do; apiTest.do answers in the same call but only when abi.api.test.enable is set;
 * websocket connections get zipped JSON arrays. The last two tests bypass the network: they
 * register a Consumer with MsgWebSocket under a connection id and drive ServerMessageSender4WS
 * against it, unzipping each frame with HostClient.unzip. tearDown clears both system properties
 * so that shared and enabled states do not leak between tests.
 */
package kd.bos.web.abi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.kingdee.abi.common.framework.model.server.AbstractServerMessage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import kd.bos.msgjet.websocket.MsgWebSocket;
import kd.bos.web.abi.impl.ServerMessageSender4WS;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MessagesTest {

    /**
     * The %s slot takes the requestId; each use asks isSharePublishRecord about share-1.
     */
    private static final String SHARE_CHECK = "{\"requestId\":\"%s\",\"serviceType\":\"/abi/publishRecord.do\","
            + "\"methodName\":\"isSharePublishRecord\",\"params\":[{\"publishRecordId\":\"share-1\"}]}";

    @AfterEach
    void tearDown() {
        System.clearProperty("abi.sharePublishRecords");
        System.clearProperty("abi.api.test.enable");
    }

    @Test
    void requestAnswersArePolledByTheirSessionOnly() throws Exception {
        System.setProperty("abi.sharePublishRecords", "share-1");
        HostClient.post("/abi/request.do", "alice-session", String.format(SHARE_CHECK, "r1"));
        // The second request names a method the host cannot serve, so its answer carries an
        // errorCode.
        HostClient.post("/abi/request.do", "alice-session", "{\"requestId\":\"r2\",\"serviceType\":\"ABIService\",\"methodName\":\"x\"}");

        // Carol has sent nothing, so her poll is an empty array; alice's poll returns both answers
        // in the order they were sent.
        assertEquals("[]", HostClient.get("/abi/polling.do", "carol-session").body());
        JsonArray messages = JsonParser.parseString(HostClient.get("/abi/polling.do", "alice-session").body()).getAsJsonArray();
        assertEquals(2, messages.size());
        assertEquals("r1", messages.get(0).getAsJsonObject().get("requestId").getAsString());
        // The answer is true because share-1 is in abi.sharePublishRecords for this test.
        assertTrue(messages.get(0).getAsJsonObject().getAsJsonObject("data").get("data").getAsBoolean());
        assertTrue(messages.get(1).getAsJsonObject().getAsJsonObject("data").has("errorCode"));
    }

    @Test
    void apiTestIsRefusedUnlessEnabledAndTakesTheRemoteMethod() throws Exception {
        String body = "{\"serviceType\":\"/abi/publishRecord.do\",\"params\":[{\"remoteMethod\":\"isSharePublishRecord\","
                + "\"publishRecordId\":\"share-1\"}]}";
        // Refused with status 500 while the enable flag is unset.
        assertEquals(500, HostClient.send(HostClient.request("/abi/apiTest.do", null)
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body)).build()).statusCode());
        System.setProperty("abi.api.test.enable", "true");
        System.setProperty("abi.sharePublishRecords", "share-1");
        // No methodName is given, so the method is taken from remoteMethod inside params.
        assertEquals("{\"data\":true}", HostClient.post("/abi/apiTest.do", null, body));
    }

    /**
     * Each text message is copied into the queue before request(1) asks for the next one; without
     * that call the socket would stop delivering after the first message. Returning null lets the
     * client reuse the data at once, which is why toString copies it first.
     */
    private static WebSocket connect(String identifyType, BlockingQueue<String> frames) {
        WebSocket.Listener listener = new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                frames.add(data.toString());
                webSocket.request(1);
                return null;
            }
        };
        // Replacing "http" with "ws" turns the base URL into a websocket URL while keeping host
        // and port.
        return HttpClient.newHttpClient().newWebSocketBuilder().header("Cookie", HostClient.COOKIE + "=alice-session")
                .buildAsync(URI.create(HostClient.BASE.replace("http", "ws") + "/websocket?identifyType=" + identifyType), listener)
                .join();
    }

    @Test
    void websocketAnswersRequestsOfAbiConnectionsOnly() throws Exception {
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        WebSocket socket = connect("ABI-test", frames);
        // The first frame, received within 5 seconds, is the ready notice.
        assertEquals("[{\"type\":\"websocketIsReady\"}]", HostClient.unzip(frames.poll(5, TimeUnit.SECONDS)));
        socket.sendText(String.format(SHARE_CHECK, "w1"), true).join();
        // The answer is false here because abi.sharePublishRecords is not set in this test.
        assertEquals("[{\"type\":\"response\",\"requestId\":\"w1\",\"data\":{\"data\":false}}]",
                HostClient.unzip(frames.poll(5, TimeUnit.SECONDS)));

        BlockingQueue<String> otherFrames = new LinkedBlockingQueue<>();
        // A connection whose identifyType does not start with ABI gets no answer within one
        // second.
        WebSocket other = connect("OTHER-test", otherFrames);
        other.sendText(String.format(SHARE_CHECK, "w2"), true).join();
        assertNull(otherFrames.poll(1, TimeUnit.SECONDS));
    }

    /**
     * toJson returns just the number, so a batch of messages 1 to 5 reads "[1,2,3,4,5]".
     */
    private static AbstractServerMessage message(int number) {
        return new AbstractServerMessage() {
            @Override
            public String toJson() {
                return String.valueOf(number);
            }
        };
    }

    @Test
    void senderBatchesAtMostFiveAndKeepsNothingAfterClose() throws Exception {
        List<String> frames = new ArrayList<>();
        CountDownLatch release = new CountDownLatch(1);
        // The first frame blocks its sending thread until release counts down, which keeps the
        // sender busy.
        Consumer<String> connection = frame -> {
            frames.add(frame);
            if (frames.size() == 1) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        // The sender looks up its connection by this id.
        MsgWebSocket.register("ABI-batch", connection);
        ServerMessageSender4WS sender = new ServerMessageSender4WS("ABI-batch");
        // the first send flushes and, held by the connection, keeps the sender busy
        Thread first = new Thread(() -> sender.sendMessage(message(0)));
        first.start();
        // Waits until message 0 has reached the connection, so the sender is held before the
        // eleven are sent.
        while (frames.isEmpty()) {
            Thread.sleep(10);
        }
        List<AbstractServerMessage> more = new ArrayList<>();
        for (int i = 1; i <= 11; i++) {
            more.add(message(i));
        }
        // Releases the held connection after 300 ms, while sendMessage(more) is still waiting.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            release.countDown();
        }).start();
        // ten fill the queue, the eleventh waits for the flush and is left for close
        sender.sendMessage(more);
        first.join();
        // close runs after the first send has returned and sends whatever is still queued, here
        // message 11.
        sender.close();
        // Unregistered so the connection id does not keep this consumer for later tests.
        MsgWebSocket.unregister("ABI-batch", connection);

        List<String> batches = new ArrayList<>();
        for (String frame : frames) {
            batches.add(HostClient.unzip(frame));
        }
        // Batches come in send order, and none holds more than five messages.
        assertEquals(List.of("[0]", "[1,2,3,4,5]", "[6,7,8,9,10]", "[11]"), batches);
    }

    @Test
    void senderFlushesWhatTheIntervalHeldBackWithoutFurtherSends() throws Exception {
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        // Collects frames without blocking, unlike the previous test.
        Consumer<String> connection = frames::add;
        MsgWebSocket.register("ABI-late", connection);
        // the second message comes within the interval after the first flush
        new ServerMessageSender4WS("ABI-late").sendMessage(List.of(message(0), message(1)));
        // Message 1 must arrive without any further send, within one second of the first poll.
        assertEquals("[0]", HostClient.unzip(frames.poll(1, TimeUnit.SECONDS)));
        assertEquals("[1]", HostClient.unzip(frames.poll(1, TimeUnit.SECONDS)));
        // Removes the consumer so the connection id is free again.
        MsgWebSocket.unregister("ABI-late", connection);
    }
}
