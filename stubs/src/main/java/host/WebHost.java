/*
 * Stand-in for the platform's web container, which is not here. GET|POST /abi/<name>.do calls the
 * public method do<Name> of ABIAction, else <name>; other /abi/... paths are served from the
 * classpath folder web/abi/; /websocket?identifyType=... feeds the module's WebSocketListener.
 * Before each action it fills the thread's RequestContext from the session cookie.
 * Settings (system properties): host.port (8080), host.tenantId (abi), host.accountId (1),
 * host.sessions, domain.contextUrl (this host's address unless given).
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.msgjet.websocket.MsgWebSocket;
import kd.bos.msgjet.websocket.WebSocketObject;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionKeys;
import kd.bos.web.abi.ABIAction;
import kd.bos.web.abi.WebSocketListener;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public final class WebHost {

    private static final String TENANT_ID = System.getProperty("host.tenantId", "abi");
    private static final String ACCOUNT_ID = System.getProperty("host.accountId", "1");
    private static final String COOKIE_NAME = SessionKeys.getGlobalCookieSessionkey(TENANT_ID, ACCOUNT_ID);

    private WebHost() {
    }

    public static void main(String[] args) throws Exception {
        Server server = start(Integer.getInteger("host.port", 8080));
        System.out.println("WebHost listening on " + System.getProperty("domain.contextUrl"));
        server.join();
    }

    /** Starts the host on the port (0: any free one). */
    public static Server start(int port) throws Exception {
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(ActionServlet.class, "/abi/*");
        context.addServlet(SocketServlet.class, "/websocket");
        server.setHandler(context);
        server.start();
        if (System.getProperty("domain.contextUrl") == null) {
            int localPort = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            System.setProperty("domain.contextUrl", "http://localhost:" + localPort);
        }
        return server;
    }

    /** The value of the session cookie, null without one. */
    private static String sessionId(HttpServletRequest request) {
        for (Cookie cookie : request.getCookies() == null ? new Cookie[0] : request.getCookies()) {
            if (COOKIE_NAME.equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /** The attributes of the signed-in session, empty for none or an unknown one. */
    private static Map<String, String> session(String sessionId) {
        return sessionId == null ? Map.of()
                : SessionDAOFactory.getSessionDAO(sessionId).getAttributesAsMap(new String[] { "userId", "userName" });
    }

    public static class ActionServlet extends HttpServlet {

        private final ABIAction action = new ABIAction();

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = request.getPathInfo();
            if (path != null && path.endsWith(".do")) {
                callAction(path.substring(1, path.length() - 3), request, response);
                return;
            }
            try (InputStream page = WebHost.class.getResourceAsStream("/web/abi" + path)) {
                if (page == null) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                response.setContentType(URLConnection.guessContentTypeFromName(path) + ";charset=UTF-8");
                page.transferTo(response.getOutputStream());
            }
        }

        private void callAction(String name, HttpServletRequest request, HttpServletResponse response) throws IOException {
            Method method = findAction(name);
            if (method == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            fillRequestContext(request);
            try {
                method.invoke(action, request, response);
            } catch (InvocationTargetException e) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getCause().getMessage()));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        private static Method findAction(String name) {
            String doName = name.isEmpty() ? name : "do" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            for (String candidate : List.of(doName, name)) {
                try {
                    return ABIAction.class.getMethod(candidate, HttpServletRequest.class, HttpServletResponse.class);
                } catch (NoSuchMethodException e) {
                    // try the next form
                }
            }
            return null;
        }

        private static void fillRequestContext(HttpServletRequest request) {
            RequestContext context = RequestContext.create();
            context.setTenantId(TENANT_ID);
            context.setAccountId(ACCOUNT_ID);
            String sessionId = sessionId(request);
            Map<String, String> session = session(sessionId);
            if (session.containsKey("userId")) {
                context.setUserId(session.get("userId"));
                context.setUserName(session.get("userName"));
                context.setGlobalSessionId(sessionId);
            }
        }
    }

    public static class SocketServlet extends WebSocketServlet {

        private static final WebSocketListener LISTENER = new WebSocketListener();

        @Override
        public void configure(WebSocketServletFactory factory) {
            factory.setCreator((request, response) -> {
                List<String> identifyType = request.getParameterMap().get("identifyType");
                String sessionId = sessionId(request.getHttpServletRequest());
                return new Connection(new WebSocketObject(identifyType == null ? null : identifyType.get(0), sessionId));
            });
        }
    }

    private static class Connection extends WebSocketAdapter {

        private final WebSocketObject webSocketObject;
        private Consumer<String> sender;

        Connection(WebSocketObject webSocketObject) {
            this.webSocketObject = webSocketObject;
        }

        @Override
        public void onWebSocketConnect(Session session) {
            super.onWebSocketConnect(session);
            sender = text -> {
                try {
                    session.getRemote().sendString(text);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            };
            if (webSocketObject.getIdentifyType() != null) {
                MsgWebSocket.register(webSocketObject.getIdentifyType(), sender);
            }
            SocketServlet.LISTENER.onConnect(webSocketObject);
        }

        @Override
        public void onWebSocketText(String message) {
            SocketServlet.LISTENER.onMessage(webSocketObject, message);
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            if (webSocketObject.getIdentifyType() != null) {
                MsgWebSocket.unregister(webSocketObject.getIdentifyType(), sender);
            }
            SocketServlet.LISTENER.onClose(webSocketObject);
            super.onWebSocketClose(statusCode, reason);
        }
    }
}
