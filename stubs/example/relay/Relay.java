/*
 * Stand-in for the room relay at wss://relay.example/relay, which cannot be had here. It keeps
 * rooms in memory by locator, two members at most, and speaks the protocol that RoomClient
 * speaks: create, join, accept, reject, packet, ready and end-room from the members; created,
 * joining, peer-joining, accepted, connected, join-cancelled, peer-left, room-ended and error
 * back to them. Packets go to the other member unchanged; the relay never sees their contents.
 * Java-WebSocket serves the connections in plain, behind the JDK's TLS from StubServer.tlsInFront.
 */
package example.relay;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;
import org.torproject.jni.TorService;

import example.StubServer;

public final class Relay extends WebSocketServer implements AutoCloseable {
    private final Map<String, Room> rooms = new HashMap<>();
    private final AtomicInteger connections = new AtomicInteger();
    private final CountDownLatch started = new CountDownLatch(1);
    private final ServerSocket tls;

    public Relay() throws Exception {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        start();
        started.await();
        tls = StubServer.tlsInFront(getPort());
        TorService.route("relay.example", tls.getLocalPort());
    }

    private static final class Room {
        final String locator;
        final Member owner;
        String ownerKey;
        Member guest;
        boolean accepted;
        Room(String locator, Member owner, String ownerKey) { this.locator = locator; this.owner = owner; this.ownerKey = ownerKey; }
    }

    /** The port that takes the relay's TLS connections. */
    public int tlsPort() { return tls.getLocalPort(); }

    /** How many connections reached the relay. */
    public int connections() { return connections.get(); }

    /** Closes every guest's connection at once, as a relay whose connections to guests drop. */
    public synchronized void dropGuests() {
        for (Room room : rooms.values()) if (room.guest != null) room.guest.socket.closeConnection(1006, "Relay dropped the connection");
    }

    @Override public void close() throws Exception {
        tls.close();
        stop(1000);
    }

    @Override public void onStart() { started.countDown(); }

    @Override public void onOpen(WebSocket socket, ClientHandshake handshake) {
        if (!"/relay".equals(handshake.getResourceDescriptor())) { socket.close(1008, "Not found"); return; }
        connections.incrementAndGet();
        socket.setAttachment(new Member(socket));
    }

    @Override public synchronized void onMessage(WebSocket socket, String text) {
        Member member = socket.getAttachment();
        try { if (member != null) member.receive(new JSONObject(text)); } catch (JSONException malformed) { socket.close(1003, "Malformed message"); }
    }

    @Override public synchronized void onClose(WebSocket socket, int code, String reason, boolean remote) {
        Member member = socket.getAttachment();
        if (member != null) member.left();
    }

    @Override public void onError(WebSocket socket, Exception error) {}

    private final class Member {
        final WebSocket socket;
        Room room;

        Member(WebSocket socket) { this.socket = socket; }

        void send(JSONObject message) { if (socket.isOpen()) socket.send(message.toString()); }

        void error(String text) throws JSONException { send(new JSONObject().put("type", "error").put("message", text)); }

        void receive(JSONObject message) throws JSONException {
            String type = message.optString("type");
            if (room == null) {
                String locator = message.optString("locator");
                if ("create".equals(type)) {
                    if (rooms.containsKey(locator)) { error("This room already exists"); return; }
                    room = new Room(locator, this, message.optString("publicKey"));
                    rooms.put(locator, room);
                    send(new JSONObject().put("type", "created"));
                } else if ("join".equals(type)) {
                    Room wanted = rooms.get(locator);
                    if (wanted == null) { error("This room does not exist"); return; }
                    if (wanted.guest != null) { error("This room is full"); return; }
                    room = wanted;
                    room.guest = this;
                    send(new JSONObject().put("type", "joining"));
                    room.owner.send(new JSONObject().put("type", "peer-joining")
                            .put("publicKey", message.optString("publicKey")).put("proof", message.optString("proof")));
                }
                return;
            }
            Member other = room.owner == this ? room.guest : room.owner;
            if ("packet".equals(type)) {
                if (room.accepted && other != null) other.send(message);
            } else if (room.owner != this) {
                return;
            } else if ("accept".equals(type) && other != null && !room.accepted) {
                room.accepted = true;
                other.send(new JSONObject().put("type", "accepted").put("publicKey", room.ownerKey).put("proof", message.optString("proof")));
                send(new JSONObject().put("type", "connected"));
            } else if ("reject".equals(type) && other != null && !room.accepted) {
                room.guest = null;
                other.room = null;
                other.error("The room owner declined your request");
            } else if ("ready".equals(type)) {
                room.ownerKey = message.optString("publicKey");
            } else if ("end-room".equals(type)) {
                end();
            }
        }

        private void end() throws JSONException {
            rooms.remove(room.locator);
            Member other = room.owner == this ? room.guest : room.owner;
            room = null;
            if (other != null) {
                other.room = null;
                other.send(new JSONObject().put("type", "room-ended").put("reason", "Room ended"));
            }
        }

        void left() {
            if (room == null) return;
            try {
                if (room.owner == this) {
                    end();
                } else {
                    boolean accepted = room.accepted;
                    room.guest = null;
                    room.accepted = false;
                    room.owner.send(new JSONObject().put("type", accepted ? "peer-left" : "join-cancelled"));
                    room = null;
                }
            } catch (JSONException ignored) {
            }
        }
    }
}
