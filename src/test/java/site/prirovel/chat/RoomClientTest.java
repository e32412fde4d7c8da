/*
 * Runs a real RoomClient as room owner through a local Relay over TLS, while the test acts as the
 * guest on a raw OkHttp WebSocket. The guest joins with a proof, reads the owner's public key from
 * the accepted frame, derives the same session key and sends hello. Only after that does it send
 * crafted packets. The owner's Events callbacks write what reached the app into received in
 * arrival order, and the test compares that whole list at the end.
 */
package site.prirovel.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.relay.Relay;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/** An owner's RoomClient against a hand-driven guest that sends packets the app itself would not. */
@RunWith(RobolectricTestRunner.class)
public class RoomClientTest {
    /**
     * Events callbacks append to this list while the test polls it with await. Each entry is
     * "entered", "ready", or kind:text, which becomes kind:id when the message has no text.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /**
     * Bytes that came with a media message; only the transfer named good is expected to add one.
     */
    private final List<byte[]> media = new ArrayList<>();
    private Relay relay;
    private RoomClient owner;
    private WebSocket guest;
    private CipherCrypto.Identity identity;
    /**
     * Session key the hand-driven guest shares with the owner, set once the accepted frame gives
     * the owner's public key.
     */
    private byte[] key;
    /**
     * Last sequence number used. packet() pre-increments it, so the first packet carries 1 and
     * each later one is one higher.
     */
    private int seq;

    @After public void close() throws Exception {
        if (owner != null) owner.shutdown();
        if (guest != null) guest.cancel();
        relay.close();
    }

    /**
     * Wraps a payload the way the app would: it stamps the next seq, protocol 4 and the guest's
     * public key as sender, then encrypts under the shared key and the room's locator.
     */
    private JSONObject packet(JSONObject payload) throws Exception {
        return CipherCrypto.encrypt(key, identity.locator, payload.put("seq", ++seq).put("protocol", 4).put("sender", identity.publicKey));
    }

    /**
     * Builds one chunk, index of total, for transfer id, carrying size zero bytes in base64. All
     * other fields are fixed, so chunks of one transfer match unless a case changes them.
     */
    private JSONObject chunk(String id, int index, int total, int size) throws Exception {
        return new JSONObject().put("kind", "media-chunk").put("id", id).put("at", "2026-12-16T10:00:00.000Z").put("name", "Guest")
                .put("mediaType", "photo").put("mime", "image/jpeg").put("index", index).put("total", total).put("ttl", 300)
                .put("data", Base64.encodeToString(new byte[size], Base64.NO_WRAP));
    }

    @Test public void peerPacketsPassOnlyTheReplayAndMediaChunkRules() throws Exception {
        relay = new Relay();
        // Every host name resolves to the loopback address, so the wss URL reaches the local relay
        // on its TLS port.
        OkHttpClient http = new OkHttpClient.Builder().dns(host -> List.of(InetAddress.getLoopbackAddress())).build();
        String endpoint = "wss://relay.example:" + relay.tlsPort() + "/relay";
        String passkey = CipherCrypto.passkey();
        owner = new RoomClient(new RoomClient.Events() {
            public void entered(String passkey) { received.add("entered"); }
            public void closed(String reason) { received.add("closed"); }
            public void status(String text) {}
            public void message(JSONObject message, boolean outgoing, byte[] bytes) {
                received.add(message.optString("kind") + ":" + message.optString("text", message.optString("id")));
                if (bytes != null) media.add(bytes);
            }
            public void delivered(String id) {}
            // Approves each join request at once, so the guest's join needs no user step.
            public void joinRequest() { owner.approve(); }
            public void ready(boolean ready) { if (ready) received.add("ready"); }
        }, http, endpoint);
        // Opens the room as its creator under the name Owner. The test then waits until entered is
        // reported.
        owner.open("create", passkey, "Owner", 0);
        AppStart.await(() -> received.contains("entered"));

        identity = new CipherCrypto.Identity(passkey);
        BlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<>();
        guest = http.newWebSocket(new Request.Builder().url(endpoint).build(), new WebSocketListener() {
            @Override public void onMessage(WebSocket socket, String text) {
                try { inbox.add(new JSONObject(text)); } catch (Exception ignored) {}
            }
        });
        // The join frame carries the locator, the guest's public key and a proof over the string
        // join|locator|publicKey.
        guest.send(new JSONObject().put("type", "join").put("locator", identity.locator).put("publicKey", identity.publicKey)
                .put("clientVersion", 4).put("proof", identity.proof("join|" + identity.locator + "|" + identity.publicKey)).toString());
        JSONObject accepted;
        // Other relay frames may arrive before the accepted one, so the loop skips them. poll
        // waits up to a second, and await has already seen the queue non-empty.
        do { AppStart.await(() -> !inbox.isEmpty()); accepted = inbox.poll(1, TimeUnit.SECONDS); } while (!"accepted".equals(accepted.optString("type")));
        String ownerKey = accepted.getString("publicKey");
        // The owner's key goes in as the peer and first of the pair, and the guest's key second,
        // which is the same order the owner uses.
        key = identity.sessionKey(ownerKey, ownerKey, identity.publicKey);
        // The hello makes the owner report ready. Waiting for it keeps the crafted packets from
        // arriving before the session is set up.
        guest.send(packet(new JSONObject().put("kind", "hello").put("name", "Guest").put("clientVersion", 4)).toString());
        AppStart.await(() -> received.contains("ready"));

        // Encrypted once and sent twice below, so both copies carry the same seq.
        String replayed = packet(new JSONObject().put("kind", "chat").put("id", CipherCrypto.randomId()).put("text", "once")).toString();
        String good = CipherCrypto.randomId(), late = CipherCrypto.randomId(), mixed = CipherCrypto.randomId(), big = CipherCrypto.randomId();
        // Every case except good breaks one rule, and nothing from it may reach the app. The chat
        // of 2001 characters is refused as too long. good passes as one message of 4096 + 10
        // bytes.
        for (JSONObject payload : new JSONObject[]{
                chunk(late, 1, 2, 10),                              // a transfer must start at index 0
                chunk(mixed, 0, 2, 10), chunk(mixed, 1, 2, 10).put("name", "Other"), // fields must match the first chunk
                chunk(big, 0, 1, 4097),                              // a chunk holds 4096 bytes at most
                chunk(CipherCrypto.randomId(), 0, 1, 10).put("mime", "audio/wav"), // a photo is a JPEG
                chunk(CipherCrypto.randomId(), 0, 129, 10),          // 128 chunks at most
                new JSONObject().put("kind", "chat").put("id", CipherCrypto.randomId()).put("text", "x".repeat(2001)),
                chunk(good, 0, 2, 4096), chunk(good, 1, 2, 10)}) {
            guest.send(packet(payload).toString());
        }
        // The second copy repeats a seq that was already accepted, so the replay window drops it
        // and chat:once is listed only once.
        guest.send(replayed);
        guest.send(replayed);
        JSONObject forged = new JSONObject().put("kind", "chat").put("id", CipherCrypto.randomId()).put("text", "forged");
        // Encrypted with the right key but naming the owner's key as sender, so the owner refuses
        // it as not coming from the peer.
        guest.send(CipherCrypto.encrypt(key, identity.locator, forged.put("seq", ++seq).put("protocol", 4).put("sender", ownerKey)).toString());
        guest.send(packet(new JSONObject().put("kind", "chat").put("id", CipherCrypto.randomId()).put("text", "last")).toString());

        // The last chat follows every other packet on the same socket, so its arrival marks the
        // end of the run.
        AppStart.await(() -> received.contains("chat:last"));
        assertEquals(List.of("entered", "ready", "media-chunk:" + good, "chat:once", "chat:last"), received);
        // 4106 zero bytes: the 4096 and 10 bytes of good's two chunks, joined in index order.
        assertArrayEquals(new byte[4106], media.get(0));
    }
}
