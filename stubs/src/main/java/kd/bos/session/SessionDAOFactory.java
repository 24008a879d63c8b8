/*
 * Stand-in for the platform's sign-in sessions: a properties file of <sessionId>.<attribute>=value,
 * the one named by system property host.sessions, else sessions.properties on the classpath, read at
 * first use.
 */
package kd.bos.session;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class SessionDAOFactory {

    private SessionDAOFactory() {
    }

    public static SessionDAO getSessionDAO(String sessionId) {
        return new SessionDAO(getSessions().getOrDefault(sessionId, Map.of()));
    }

    /** Every session's attributes by session id, read once. */
    public static Map<String, Map<String, String>> getSessions() {
        return Sessions.ALL;
    }

    private static final class Sessions {

        static final Map<String, Map<String, String>> ALL = load();
    }

    private static Map<String, Map<String, String>> load() {
        String file = System.getProperty("host.sessions");
        Properties properties = new Properties();
        try (InputStream in = file != null ? new FileInputStream(file)
                : SessionDAOFactory.class.getResourceAsStream("/sessions.properties")) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, Map<String, String>> sessions = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            int dot = key.indexOf('.');
            sessions.computeIfAbsent(key.substring(0, dot), id -> new HashMap<>())
                    .put(key.substring(dot + 1), properties.getProperty(key));
        }
        return sessions;
    }
}
