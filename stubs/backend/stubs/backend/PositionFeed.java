// Backend stand-in for the taxi passenger app: WebSocket feed of driver positions (groups "carrera_<orderId>").
package stubs.backend;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/** Accepts any path; a client joins a group with {"action":"subscribe","group_subscribe":"carrera_<id>"}. */
public final class PositionFeed extends WebSocketServer {
    private static final Pattern SUBSCRIBE = Pattern.compile("\"action\"\\s*:\\s*\"subscribe\"");
    private static final Pattern GROUP = Pattern.compile("\"group_subscribe\"\\s*:\\s*\"([^\"]*)\"");
    private final Map<String, Set<WebSocket>> groups = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    public PositionFeed(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        setDaemon(true);
    }

    /** Starts the server thread and waits until it listens (or fails to bind). */
    public void startAndWait() {
        start();
        try {
            if (!started.await(5, TimeUnit.SECONDS)) throw new IllegalStateException("WebSocket server did not start");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        if (startError != null) throw new IllegalStateException("WebSocket server failed: " + startError, startError);
    }

    @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }

    @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        for (Set<WebSocket> members : groups.values()) members.remove(conn);
    }

    @Override public void onMessage(WebSocket conn, String message) {
        Matcher g = GROUP.matcher(message);
        if (SUBSCRIBE.matcher(message).find() && g.find())
            groups.computeIfAbsent(g.group(1), k -> ConcurrentHashMap.newKeySet()).add(conn);
    }

    @Override public void onError(WebSocket conn, Exception ex) {
        if (conn == null && started.getCount() > 0) { startError = ex; started.countDown(); return; }
        System.err.println("[backend stand-in] websocket error: " + ex);
    }

    @Override public void onStart() { started.countDown(); }

    /** Sends a text frame to every open member of the group; returns how many received it. */
    public int sendToGroup(String group, String text) {
        int sent = 0;
        for (WebSocket ws : groups.getOrDefault(group, Set.of())) {
            if (ws.isOpen()) { ws.send(text); sent++; }
        }
        return sent;
    }

    public int subscriberCount(String group) {
        int n = 0;
        for (WebSocket ws : groups.getOrDefault(group, Set.of())) if (ws.isOpen()) n++;
        return n;
    }

    public void clearGroups() { groups.clear(); }
}
