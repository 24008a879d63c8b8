/* Stand-in for the platform's websocket service: sends to the connections the host registered for an identifyType. */
package kd.bos.msgjet.websocket;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class MsgWebSocket {

    private static final Map<String, Set<Consumer<String>>> CONNECTIONS = new ConcurrentHashMap<>();

    private MsgWebSocket() {
    }

    public static void register(String identifyType, Consumer<String> connection) {
        CONNECTIONS.computeIfAbsent(identifyType, type -> ConcurrentHashMap.newKeySet()).add(connection);
    }

    public static void unregister(String identifyType, Consumer<String> connection) {
        CONNECTIONS.getOrDefault(identifyType, Set.of()).remove(connection);
    }

    public static void sendMessage(String identifyType, String message) {
        CONNECTIONS.getOrDefault(identifyType, Set.of()).forEach(connection -> connection.accept(message));
    }
}
