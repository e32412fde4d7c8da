/*
 * Stand-in for the room relay at wss://relay.example/relay, which cannot be had here. It keeps
 * rooms in memory by locator, two members at most, and speaks the protocol that RoomClient
 * speaks: create, join, accept, reject, packet, ready and end-room from the members; created,
 * joining, peer-joining, accepted, connected, join-cancelled, peer-left, room-ended and error
 * back to them. Packets go to the other member unchanged; the relay never sees their contents.
 */
package example.relay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.ws.RealWebSocket;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

import example.StubServer;

public final class Relay extends Dispatcher implements AutoCloseable {
    private final Map<String, Room> rooms = new HashMap<>();
    private final List<Member> members = new ArrayList<>();
    private final MockWebServer server;

    public Relay() throws Exception { server = StubServer.start("relay.example", this); }

    private static final class Room {
        final String locator;
        final Member owner;
        String ownerKey;
        Member guest;
        boolean accepted;
        Room(String locator, Member owner, String ownerKey) { this.locator = locator; this.owner = owner; this.ownerKey = ownerKey; }
    }

    @Override public MockResponse dispatch(RecordedRequest request) {
        if (!"/relay".equals(request.getPath())) return new MockResponse().setResponseCode(404);
        return new MockResponse().withWebSocketUpgrade(new Member());
    }

    /** How many connections reached the relay. */
    public int connections() { return server.getRequestCount(); }

    /** Closes every guest's socket, as a relay whose connections to guests drop. */
    public synchronized void dropGuests() {
        for (Room room : rooms.values()) if (room.guest != null && room.guest.socket != null) room.guest.drop();
    }

    @Override public void close() throws IOException {
        synchronized (this) { for (Member member : new ArrayList<>(members)) member.drop(); }
        server.shutdown();
    }

    private final class Member extends WebSocketListener {
        WebSocket socket;
        Room room;

        void send(JSONObject message) { socket.send(message.toString()); }

        /** Closes the connection at once, without a closing handshake. */
        void drop() { ((RealWebSocket) socket).failWebSocket(new IOException("Relay dropped the connection"), null); }

        void error(String text) throws JSONException { send(new JSONObject().put("type", "error").put("message", text)); }

        @Override public void onOpen(WebSocket webSocket, Response response) {
            synchronized (Relay.this) { socket = webSocket; members.add(this); }
        }

        @Override public void onMessage(WebSocket webSocket, String text) {
            synchronized (Relay.this) {
                try { receive(new JSONObject(text)); } catch (JSONException malformed) { webSocket.cancel(); }
            }
        }

        @Override public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            synchronized (Relay.this) { left(); }
        }

        @Override public void onFailure(WebSocket webSocket, Throwable error, Response response) {
            synchronized (Relay.this) { left(); }
        }

        private void receive(JSONObject message) throws JSONException {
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
                end("Room ended");
            }
        }

        private void end(String reason) throws JSONException {
            rooms.remove(room.locator);
            Member other = room.owner == this ? room.guest : room.owner;
            room = null;
            if (other != null) {
                other.room = null;
                other.send(new JSONObject().put("type", "room-ended").put("reason", reason));
            }
        }

        private void left() {
            members.remove(this);
            if (room == null) return;
            try {
                if (room.owner == this) {
                    end("Room ended");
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
