/*
 * Runs one end-to-end encrypted, two-person chat room over a WebSocket relay and reports progress
 * to the UI through the Events callbacks. Public calls and socket callbacks only queue tasks on
 * one worker thread, and that thread makes every change to the connection state. Results return to
 * the main thread through post(), which drops them once the generation counter has moved on. A
 * session goes through a plaintext handshake with the relay (create or join, then owner approval
 * with signed proofs), then key agreement, then an encrypted hello that must arrive before chat,
 * ack, typing or media packets are accepted. Losing the link resets the key and reconnects with a
 * growing delay, or polls until the private route is ready.
 */
package site.prirovel.chat;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

final class RoomClient {
  /**
   * Callbacks always run on the main thread; the ones with default bodies are optional for the
   * listener.
   */
  interface Events {
    void entered(String passkey);
    void closed(String reason);
    void status(String text);
    void message(JSONObject message, boolean outgoing, byte[] media);
    void delivered(String id);
    void joinRequest();
    default void peer(String name) {}
    default void security(String code) {}
    default void ready(boolean ready) {}
    default void typing(boolean active) {}
  }

  /**
   * The two limits agree: the 128-chunk cap checked in mediaChunk times 4096 bytes is 524288,
   * exactly MAX_MEDIA.
   */
  private static final int CHUNK = 4096, MAX_MEDIA = 512 * 1024;
  /**
   * Holds the metadata from a transfer's first chunk; every later chunk must repeat it exactly,
   * and next is the index of the chunk expected next.
   */
  private static final class Transfer { final String mediaType, mime, name, at; final int total, ttl; final long started = System.currentTimeMillis();
    int next; final MemoryBuffer bytes = new MemoryBuffer();
    Transfer(JSONObject o) { mediaType = o.optString("mediaType"); mime = o.optString("mime"); name = o.optString("name"); at = o.optString("at"); total = o.optInt("total"); ttl = SecurityPolicy.messageBurn(o); }}
  /**
   * Every state change runs as a task on this single thread, so the unsynchronized fields below
   * are changed in one fixed order.
   */
  private final ExecutorService queue = Executors.newSingleThreadExecutor();
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final Events events;
  private final OkHttpClient injectedHttp;
  private final String endpoint;
  private WebSocket socket;
  private byte[] key;
  private CipherCrypto.Identity identity;
  private String name, passkey, pendingJoiner, currentSafety, peerPublicKey, mode, handshakeMode;
  /**
   * generation is bumped by connect and clearState; callbacks and timers tagged with an older
   * value are ignored.
   */
  private int duration, retryCount, sendSeq, burnSeconds = SecurityPolicy.DEFAULT_BURN_SECONDS, generation;
  private SecurityPolicy.ReplayWindow replay = new SecurityPolicy.ReplayWindow();
  private final Map<String, Transfer> transfers = new HashMap<>();
  /**
   * entered means the relay has confirmed the room at least once; it decides between reconnecting
   * and failing after a drop.
   */
  private boolean active, connected, peerConfirmed, entered, reconnecting, privateWaitScheduled;

  RoomClient(Events events){this(events, null);}
  /**
   * Uses this default relay address. Without an injected client, connections go through
   * TorTransport.
   */
  RoomClient(Events events, OkHttpClient client){this(events,client,"wss://relay.example/relay");}
  RoomClient(Events events, OkHttpClient client, String endpoint){ this.events=events;injectedHttp=client;this.endpoint=endpoint;}
  // Callbacks queued before a state reset (generation change) are dropped.
  private void post(Runnable r){int g=generation;ui.post(()->{if(g==generation)r.run();});}
  /**
   * Zeroes each partial buffer before dropping it, so no half-received media stays in memory.
   */
  private void clearTransfers(){for(Transfer t:transfers.values()) t.bytes.wipe(); transfers.clear();}
  /**
   * Both sides pass the owner key and then the guest key, so they compute the same session key.
   * The owner uses (joiner, self, joiner) and the guest uses (owner, owner, self). The safety
   * number is then published for comparison by the users.
   */
  private void establishKey(String peerKey,String ownerPublic,String guestPublic) throws Exception{resetKey();key=identity.sessionKey(peerKey,ownerPublic,guestPublic);peerPublicKey=peerKey;currentSafety=CipherCrypto.sessionSafetyNumber(identity.locator,identity.publicKey,peerKey);String s=currentSafety;post(()->events.security(s));}
  /**
   * Normalized on the queue thread; only messages sent after this call use the new value.
   */
  void setBurnSeconds(int s){ if(queue.isShutdown())return; queue.execute(()->burnSeconds=SecurityPolicy.burnSeconds(s));}
  private void status(String s){post(()->events.status(s));}
  /**
   * Creates a new formatter on each call because SimpleDateFormat is not thread-safe. The result
   * is UTC with milliseconds, such as 2024-05-01T09:30:00.123Z.
   */
  private static String now(){SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US);f.setTimeZone(TimeZone.getTimeZone("UTC"));return f.format(new Date());}
  /**
   * Clears everything tied to one key: sequence numbering restarts at zero, the replay window is
   * replaced, and partial media is wiped. The UI is told the peer is no longer ready.
   */
  private void resetKey(){if(key!=null)Arrays.fill(key,(byte)0);key=null;currentSafety=null;connected=false;peerConfirmed=false;peerPublicKey=null;sendSeq=0;replay=new SecurityPolicy.ReplayWindow();clearTransfers();post(()->{events.ready(false);events.security(null);});}
  /**
   * The generation is incremented before resetKey posts, so resetKey's ready(false) and
   * security(null) still reach the UI while older callbacks are dropped.
   */
  private void clearState(){active=false;entered=false;reconnecting=false;privateWaitScheduled=false;pendingJoiner=null;generation++;if(socket!=null)socket.close(1000,"Room closed");socket=null;resetKey();if(identity!=null)identity.clear();identity=null;passkey=null;name=null;}

  /**
   * Wipes any previous session first, so calling open again replaces the room. An invalid secret
   * ends the attempt through fail without touching the network.
   */
  void open(String routeMode,String pass,String nickname,int minutes){queue.execute(()->{clearState();if(!CipherCrypto.valid(pass)){fail("Enter the complete 26-character room secret.");return;}mode=routeMode;passkey=CipherCrypto.normalize(pass);name=nickname;duration=minutes;active=true;retryCount=0;status("Connecting securely…");connect(mode);});}

  private void connect(String routeMode){if(!active)return;try{if(identity!=null)identity.clear();identity=new CipherCrypto.Identity(passkey);handshakeMode=routeMode;int gen=++generation;Request req=new Request.Builder().url(endpoint).header("Origin",endpoint.replaceFirst("^wss:","https:").replaceFirst("^ws:","http:").replaceFirst("/relay$","")).build();OkHttpClient client=injectedHttp!=null?injectedHttp:TorTransport.requireClient();socket=client.newWebSocket(req,new WebSocketListener(){@Override public void onOpen(WebSocket w,Response r){queue.execute(()->{if(!active||gen!=generation)return;try{JSONObject o=new JSONObject().put("type",handshakeMode).put("locator",identity.locator).put("publicKey",identity.publicKey).put("clientVersion",4);if("join".equals(handshakeMode))o.put("proof",identity.proof("join|"+identity.locator+"|"+identity.publicKey));else o.put("durationMinutes",duration);w.send(o.toString());}catch(Exception e){fail("Could not prepare secure room.");}});}@Override public void onMessage(WebSocket w,String s){queue.execute(()->{if(!active||gen!=generation)return;try{receive(new JSONObject(s));}catch(Exception e){status("Could not verify a room event.");}});}@Override public void onClosed(WebSocket w,int c,String s){disconnected(gen);}@Override public void onFailure(WebSocket w,Throwable t,Response r){disconnected(gen);}});}catch(IOException e){awaitPrivateRoute();}catch(Exception e){fail("Could not create secure keys on this phone.");}}
  // Reconnects always rejoin the existing room; the backoff grows by a second per attempt up to 7 s.
  private void disconnected(int gen){if(queue.isShutdown())return;try{queue.execute(()->{if(!active||gen!=generation)return;socket=null;resetKey();if(injectedHttp==null&&!TorTransport.isReady()){awaitPrivateRoute();return;}if(!entered&&!reconnecting){fail("Could not connect through the private network. Please try again.");return;}reconnecting=true;if(++retryCount>60){fail("Connection lost. The room may have ended.");return;}int backoff=Math.min(7000,1000+retryCount*1000);status("Connection lost — reconnecting…");ui.postDelayed(()->{if(queue.isShutdown())return;try{queue.execute(()->{if(!active||!reconnecting||gen!=generation)return;connect("join");});}catch(Exception ignored){}},backoff);});}catch(Exception ignored){}}
  /**
   * At most one 3-second poll is pending, because privateWaitScheduled blocks stacking. When the
   * route is ready, a room already entered is rejoined; otherwise the original mode is retried.
   * routeUnavailable does nothing with an injected client; otherwise it cancels the socket and
   * starts the same wait.
   */
  private void awaitPrivateRoute(){if(!active)return;reconnecting=true;status("Waiting for private connection…");if(privateWaitScheduled)return;privateWaitScheduled=true;ui.postDelayed(()->{if(queue.isShutdown())return;try{queue.execute(()->{privateWaitScheduled=false;if(active&&reconnecting&&socket==null){if(injectedHttp!=null||TorTransport.isReady())connect(entered?"join":mode);else awaitPrivateRoute();}});}catch(Exception ignored){}},3000);}  void routeUnavailable(){if(queue.isShutdown()||injectedHttp!=null)return;try{queue.execute(()->{if(socket!=null)socket.cancel();socket=null;resetKey();if(active)awaitPrivateRoute();});}catch(Exception ignored){}}

  /**
   * Drops the frame silently when no socket exists or the private route is down, so callers get no
   * error here.
   */
  private void send(JSONObject o){ if(socket!=null&&(injectedHttp!=null||TorTransport.isReady()))socket.send(o.toString()); }
  /**
   * Before the peer's hello is verified, only a hello may go out. Sequence numbers start at 1
   * after each key reset and stop at Integer.MAX_VALUE instead of wrapping, which keeps them
   * usable by the peer's replay window.
   */
  private void sendEncrypted(JSONObject payload) throws Exception{if(!active||!connected||key==null||socket==null||(injectedHttp==null&&!TorTransport.isReady()))throw new IllegalStateException("Not connected");if(!peerConfirmed&&!"hello".equals(payload.optString("kind")))throw new IllegalStateException("Peer not authenticated");if(sendSeq==Integer.MAX_VALUE)throw new IllegalStateException("Session packet limit reached");sendSeq++;payload.put("seq",sendSeq).put("protocol",SecurityPolicy.PROTOCOL_VERSION).put("sender",identity.publicKey);send(CipherCrypto.encrypt(key,identity.locator,payload));}
  private String safetyCode(){return currentSafety;}
  /**
   * The hello carries the client version that the peer's packet() checks against 4.
   */
  private void hello() throws Exception{sendEncrypted(new JSONObject().put("kind","hello").put("name",name).put("at",now()).put("clientVersion",4));}
  /**
   * Uses ui.post directly, not post(), because clearState has just changed the generation and the
   * closed callback must still be delivered.
   */
  private void fail(String m){clearState();ui.post(()->events.closed(m));}

  /**
   * If the original creator is reconnecting and the relay says the room no longer exists, it
   * creates the room again with the same duration. Other errors end the session before entry but
   * only show a status afterwards.
   */
  private void receive(JSONObject o)throws Exception{String t=o.optString("type");if("error".equals(t)){String m=o.optString("message","Room error");if(reconnecting&&"create".equals(mode)&&"join".equals(handshakeMode)&&m.contains("does not exist")){handshakeMode="create";send(new JSONObject().put("type","create").put("locator",identity.locator).put("publicKey",identity.publicKey).put("clientVersion",4).put("durationMinutes",duration));return;}if(!entered)fail(m);else status(m);return;}
    if("created".equals(t)){entered=true;reconnecting=false;retryCount=0;post(()->events.entered(passkey));status("Waiting for another person");return;}
    if("joining".equals(t)){status("Waiting for room owner approval…");return;}
    // The joiner's proof must verify over join|locator|key. A failed check rejects automatically;
    // a valid one waits for approve or decline.
    if("peer-joining".equals(t)){String requester=o.optString("publicKey");if(!identity.verify("join|"+identity.locator+"|"+requester,o.optString("proof"))){send(new JSONObject().put("type","reject"));return;}pendingJoiner=requester;post(events::joinRequest);return;}
    if("join-cancelled".equals(t)){pendingJoiner=null;status("Guest left before joining");return;}
    // The guest checks the owner's proof over accept|locator|owner|self, the same string approve
    // signs, before deriving the key and sending its hello.
    if("accepted".equals(t)){String owner=o.getString("publicKey");if(!identity.verify("accept|"+identity.locator+"|"+owner+"|"+identity.publicKey,o.getString("proof"))){fail("Secure handshake failed. Check the passkey.");return;}establishKey(owner,owner,identity.publicKey);connected=true;entered=true;reconnecting=false;retryCount=0;post(()->events.entered(passkey));post(()->events.security(safetyCode()));status("Checking encrypted peer…");hello();return;}
    // Sets no key here; on the owner side the key comes from approve. If no key exists, hello
    // throws and the event is reported as unverifiable.
    if("connected".equals(t)){connected=true;reconnecting=false;retryCount=0;post(()->events.security(safetyCode()));status("Checking encrypted peer…");hello();return;}
    // When the peer leaves, the key and history are dropped. A new identity is built from the same
    // passkey and its public key is sent to the relay with ready, so the room can accept another
    // guest.
    if("ready".equals(t)){return;} if("peer-left".equals(t)){resetKey();pendingJoiner=null;if(identity!=null)identity.clear();identity=new CipherCrypto.Identity(passkey);send(new JSONObject().put("type","ready").put("publicKey",identity.publicKey));post(()->events.entered(passkey));status("Other person left — previous messages cleared");return;}
    // Packets that arrive before any key exists are ignored.
    if("room-ended".equals(t)){fail(o.optString("reason","Room ended"));return;} if("packet".equals(t)&&key!=null)packet(o);}

  /**
   * A packet is accepted only if it decrypts, has an integer sequence, is authenticated against
   * the agreed peer key, and gets past the replay window. Until the hello is accepted, every other
   * kind is dropped.
   */
  private void packet(JSONObject o)throws Exception{JSONObject p=CipherCrypto.decrypt(key,identity.locator,o);Object seq=p.opt("seq");if(!(seq instanceof Integer||seq instanceof Long)||!SecurityPolicy.authenticated(p,peerPublicKey)||!replay.accept(((Number)seq).longValue()))return;String kind=p.optString("kind");if(!peerConfirmed&&!"hello".equals(kind))return;
    // A version mismatch closes the room. A repeated hello is ignored. The peer name defaults to
    // Guest and is cut to 32 characters.
    if("hello".equals(kind)){if(p.optInt("clientVersion")!=4){fail("The other person must update their app or refresh the website.");return;}if(!peerConfirmed){peerConfirmed=true;String n=p.optString("name","Guest"),pn=n.substring(0,Math.min(32,n.length()));post(()->{events.peer(pn);events.security(safetyCode());events.ready(true);});status("Connected securely · compare session code");}return;}
    // Chat needs a valid id and a string text of at most 2000 characters, and is acknowledged by
    // id. Typing events need a real boolean. Unknown kinds are ignored.
    if("chat".equals(kind)){String id=p.optString("id");if(!SecurityPolicy.validMediaId(id)||!(p.opt("text") instanceof String)||p.optString("text").length()>2000)return;post(()->events.message(p,false,null));sendEncrypted(new JSONObject().put("kind","ack").put("id",id));return;}    if("media-chunk".equals(kind)){mediaChunk(p);return;} if("ack".equals(kind)){post(()->events.delivered(p.optString("id")));return;} if("typing".equals(kind)&&p.opt("active") instanceof Boolean){post(()->events.typing(p.optBoolean("active")));return;} return;}

  // Reassembles one photo or voice note from ordered chunks; at most two transfers, each dropped after 60 s.
  private void mediaChunk(JSONObject p)throws Exception{String id=p.optString("id"),type=p.optString("mediaType"),mime=p.optString("mime"),label=p.optString("name");int total=p.optInt("total"),index=p.optInt("index");if(!SecurityPolicy.validMediaId(id)||label.length()>32||p.optString("at").length()>40||total<1||total>128||index<0||index>=total||!("photo".equals(type)&&"image/jpeg".equals(mime)||"voice".equals(type)&&"audio/wav".equals(mime)))return;
      // Stale transfers are cleared on each chunk and also by a 60-second timer. A new transfer
      // must start at index 0, and at most two may be open at once.
      for(String old:new ArrayList<>(transfers.keySet())){Transfer t=transfers.get(old);if(System.currentTimeMillis()-t.started>60_000){t.bytes.wipe();transfers.remove(old);}}      Transfer t=transfers.get(id);if(t==null){if(index!=0||transfers.size()>=2)return;t=new Transfer(p);transfers.put(id,t);int g=generation;ui.postDelayed(()->{if(!queue.isShutdown())try{queue.execute(()->{Transfer stale=transfers.get(id);if(g==generation&&stale!=null&&System.currentTimeMillis()-stale.started>=60_000){stale.bytes.wipe();transfers.remove(id);}});}catch(RejectedExecutionException ignored){}},60_000);}
      // Any out-of-order index or changed metadata discards the whole transfer, and chunks that
      // follow for that id are dropped as well because they no longer start at index 0.
      if(t.next!=index||t.total!=total||!t.mime.equals(mime)||!t.mediaType.equals(type)||t.ttl!=SecurityPolicy.messageBurn(p)||!t.name.equals(p.optString("name"))||!t.at.equals(p.optString("at"))){t.bytes.wipe();transfers.remove(id);return;}
      // Each chunk is 1 to 4096 decoded bytes and is wiped after copying. On the last chunk the
      // assembled bytes go to the UI, or are zeroed if the session has changed, and an ack is
      // sent.
      byte[] part=Base64.decode(p.optString("data"),Base64.DEFAULT);if(part.length<1||part.length>CHUNK||t.bytes.size()+part.length>MAX_MEDIA){Arrays.fill(part,(byte)0);t.bytes.wipe();transfers.remove(id);return;}t.bytes.write(part);Arrays.fill(part,(byte)0);t.next++;      if(t.next==total){transfers.remove(id);byte[]mediaBytes=t.bytes.toByteArray();t.bytes.wipe();int g=generation;ui.post(()->{if(g==generation)events.message(p,false,mediaBytes);else Arrays.fill(mediaBytes,(byte)0);});sendEncrypted(new JSONObject().put("kind","ack").put("id",id));}    }

  /**
   * approve establishes the key before sending accept, so the guest's encrypted hello can be
   * decrypted as soon as it arrives. decline only clears the pending request and sends reject.
   */
  void approve(){if(queue.isShutdown())return;queue.execute(()->{String joiner=pendingJoiner;if(joiner==null||identity==null)return;try{pendingJoiner=null;establishKey(joiner,identity.publicKey,joiner);send(new JSONObject().put("type","accept").put("proof",identity.proof("accept|"+identity.locator+"|"+identity.publicKey+"|"+joiner)));}catch(Exception e){fail("Could not verify guest.");}});}    void decline(){if(queue.isShutdown())return;queue.execute(()->{pendingJoiner=null;try{send(new JSONObject().put("type","reject"));}catch(Exception ignored){}});}
    /**
     * Typing updates go out only after the peer is confirmed, and send failures are ignored.
     */
    void sendTyping(boolean value){if(queue.isShutdown())return;queue.execute(()->{if(peerConfirmed)try{sendEncrypted(new JSONObject().put("kind","typing").put("active",value));}catch(Exception ignored){}});}
    /**
     * The message is shown locally only after it is encrypted and handed to send. Any exception
     * shows "Message not sent" instead.
     */
    void sendText(String text){if(queue.isShutdown())return;queue.execute(()->{try{JSONObject p=new JSONObject().put("kind","chat").put("id",CipherCrypto.randomId()).put("name",name).put("text",text).put("at",now()).put("ttl",burnSeconds);sendEncrypted(p);post(()->events.message(p,true,null));}catch(Exception e){status("Message not sent");}});}

  /**
   * The caller's array is always zeroed in finally, so the UI gets its own copy, shown before
   * sending starts. For example, 10000 bytes gives (10000+4095)/4096 = 3 chunks of 4096, 4096 and
   * 1808 bytes, and all chunks share the same id, time and ttl.
   */
  void sendMedia(byte[] bytes,String type,String mime){if(queue.isShutdown())return;queue.execute(()->{if(bytes==null||bytes.length<1||bytes.length>MAX_MEDIA){if(bytes!=null)Arrays.fill(bytes,(byte)0);status("Media must be under 512 KB");return;}try{if(!peerConfirmed)throw new IllegalStateException("Peer not authenticated");int ttl=burnSeconds;String id=CipherCrypto.randomId(),at=now();JSONObject raw=new JSONObject().put("kind","media-chunk").put("id",id).put("at",at).put("name",name).put("mediaType",type).put("mime",mime).put("ttl",ttl);byte[]safeCopy=Arrays.copyOf(bytes,bytes.length);int g=generation;ui.post(()->{if(g==generation)events.message(raw,true,safeCopy);else Arrays.fill(safeCopy,(byte)0);});int total=(bytes.length+CHUNK-1)/CHUNK;for(int i=0;i<total;i++){byte[] part=Arrays.copyOfRange(bytes,i*CHUNK,Math.min(bytes.length,(i+1)*CHUNK));sendEncrypted(new JSONObject().put("kind","media-chunk").put("id",id).put("at",at).put("name",name).put("mediaType",type).put("mime",mime).put("index",i).put("total",total).put("ttl",ttl).put("data",Base64.encodeToString(part,Base64.NO_WRAP)));Arrays.fill(part,(byte)0);}}catch(Exception e){status("Media not sent");}finally{Arrays.fill(bytes,(byte)0);}});}
    /**
     * endForEveryone asks the relay to end the room before clearing state. leave only closes the
     * local socket with code 1000.
     */
    void endForEveryone(){if(queue.isShutdown())return;queue.execute(()->{try{send(new JSONObject().put("type","end-room"));}catch(Exception ignored){}clearState();ui.post(()->events.closed("Room ended"));});}    void leave(){if(queue.isShutdown())return;queue.execute(()->{clearState();ui.post(()->events.closed("You left the room"));});}
    /**
     * The final clearState is queued before shutdown, so it still runs. Later calls return early
     * because the queue is shut down.
     */
    void shutdown(){if(!queue.isShutdown()){queue.execute(this::clearState);queue.shutdown();}if(injectedHttp!=null)injectedHttp.dispatcher().executorService().shutdown();}
}
