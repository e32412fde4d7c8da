/*
 * Runs the whole user interface of a two-person encrypted chat room, building every screen in
 * code. onCreate starts a private network connection whose readiness enables the create and join
 * buttons. After that, the activity reacts to RoomClient.Events callbacks: entered swaps to the
 * chat screen, message renders bubbles, ready and security gate the composer and the verification
 * badge, and closed returns to the entry screen. Per-message state lives in several maps keyed by
 * message id and is always torn down together by expireMessage. A conversationGeneration counter
 * lets background photo and voice work drop results that finish after the chat was rebuilt.
 * Pausing always covers the chat, and only the device screen lock (or its absence) reveals it
 * again.
 */
package site.prirovel.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Registers itself as the RoomClient.Events sink, since onCreate constructs the client with this
 * activity. The callbacks below touch views directly, and the background threads hand their UI
 * work back through runOnUiThread.
 */
public final class MainActivity extends Activity
        implements RoomClient.Events {

    /**
     * Created in onCreate and closed in onDestroy. Apart from the initial TorTransport.isReady()
     * check in showEntry, its readiness callback is what enables the create and join buttons.
     */
    private PrivateConnection privateConnection;
    /**
     * Rebuilt by every showEntry; the readiness callback writes to whichever label was built last.
     */
    private TextView privateNetworkStatus;

    /**
     * Opaque dark palette shared by every view; translucent fills such as badge backgrounds are
     * built inline with Color.argb instead.
     */
    private static final int BG = Color.rgb(9, 9, 11);
    private static final int SURFACE = Color.rgb(18, 18, 21);
    private static final int SURFACE_ELEVATED = Color.rgb(24, 24, 28);
    private static final int SQUIRCLE_BG = Color.rgb(22, 22, 26);
    private static final int BORDER_SUBTLE = Color.rgb(39, 39, 42);
    private static final int BORDER_MEDIUM = Color.rgb(55, 55, 62);
    private static final int TEXT_PRIMARY = Color.rgb(250, 250, 250);
    private static final int TEXT_SECONDARY = Color.rgb(161, 161, 170);
    private static final int TEXT_TERTIARY = Color.rgb(113, 113, 122);
    private static final int TEXT_DISABLED = Color.rgb(82, 82, 91);
    private static final int ACCENT_EMERALD = Color.rgb(56, 178, 142);
    private static final int ACCENT_ROSE = Color.rgb(244, 63, 94);
    private static final int BTN_PRIMARY_BG = Color.rgb(244, 244, 245);
    private static final int BTN_PRIMARY_TEXT = Color.rgb(9, 9, 11);
    private static final int BUBBLE_MINE_BG = Color.rgb(22, 61, 49);
    private static final int BUBBLE_THEIRS_BG = Color.rgb(21, 21, 24);

    /**
     * Main-looper handler used for typing timers, message expiry, the recording clock, the splash
     * fade and clipboard clearing. clearConversationMemory removes only the typing callbacks and
     * each message's expiry task, so the other posted runnables still run after a reset.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RoomClient client;
    private FrameLayout windowContainer;
    private LinearLayout root;
    private ScrollView messageScroll;
    private LinearLayout messages;
    private Button newMessages;
    private LinearLayout waitingCard;
    private TextView waitingTitle, waitingDescription;
    private LinearLayout updateBannerContainer;
    private View privacyCover;
    private EditText composer;
    private TextView typingView, securityBadge;
    private LinearLayout composerRow, recordingBar;
    private Button photoButton, messageSend, voiceButton;
    /**
     * Ticks of sent messages still waiting for delivered(id). An entry leaves when delivery
     * arrives or when the message expires, so a late delivery for an expired id changes nothing.
     */
    private final Map<String, TextView> deliveries = new HashMap<>();
    /**
     * Maps each message id to the time divider above it, which is null if none had been added yet.
     * Several ids share one divider, and expireMessage removes a divider only when no remaining id
     * refers to it.
     */
    private final Map<String, View> messageDividers = new HashMap<>();
    /**
     * Insertion-ordered, so the first key is always the oldest rendered message. message() evicts
     * that key once 500 rows exist, and updateEmptyState treats an empty map as an empty chat.
     */
    private final Map<String, ViewGroup> messageRows =
            new LinkedHashMap<>();
    /**
     * Decrypted media bytes kept per message id so expireMessage can zero them; text messages have
     * no entry.
     */
    private final Map<String, byte[]> messageMedia = new HashMap<>();
    /**
     * Decoded photo bitmaps, recycled on expiry; showPhoto refuses an id whose bitmap is missing
     * or recycled.
     */
    private final Map<String, Bitmap> messageImages = new HashMap<>();
    /**
     * Pending expiry runnables and their absolute elapsedRealtime deadlines. Handler delays are
     * measured in uptime, which pauses during deep sleep, so revealChat checks these deadlines to
     * expire anything already overdue.
     */
    private final Map<String, Runnable> expiryTasks = new HashMap<>();
    private final Map<String, Long> expiryTimes = new HashMap<>();
    /**
     * One player per voice message. stopPlayback releases them all, and each player's start
     * callback releases the others so that only one plays at a time.
     */
    private final Map<String, VoiceMemoView> voicePlayers = new HashMap<>();
    /**
     * Id of the message whose photo is open in the preview dialog, so that expiring that message
     * also closes the preview.
     */
    private String previewMessageId;
    /**
     * Sent to the client through setBurnSeconds when changed; the picker only offers 30, 300, 3600
     * and 0.
     */
    private int burnSeconds = SecurityPolicy.DEFAULT_BURN_SECONDS;        // 0 = room life
    /**
     * Grouping state for the most recent bubble. Consecutive messages from the same sender on the
     * same side within two minutes are merged visually by reshaping lastBubble's corners.
     * systemMessage and expireMessage reset this state so that the next message starts a fresh
     * group.
     */
    private String lastMessageSender = null;
    private boolean lastMessageMine = false;
    private long lastMessageAt = 0;
    private LinearLayout lastBubble = null;
    private boolean lastGrouped = false;
    /**
     * Most recently added time divider, recorded against each new message id in messageDividers.
     */
    private View currentTimeDivider = null;
    private View typingIndicator = null;
    private EditText passkeyInput;
    private TextView statusView, peerTitle;
    private Button createRoomButton, joinRoomButton;
    /**
     * True while the device-credential screen is up, so repeated taps on Unlock cannot launch it
     * twice; cleared when request 90 returns.
     */
    private boolean credentialPending;
    /**
     * An instance field, so it is false on every new activity instance, and the splash shows on
     * each creation unless animations are disabled.
     */
    private boolean splashShown;
    /**
     * Volatile because the photo and recording threads read it before sending media.
     */
    private volatile boolean privacyCovered;
    /**
     * Makes the silent update check run only on the first ready report from the private
     * connection.
     */
    private boolean updateChecked;
    @SuppressWarnings("deprecation")
    private AlertDialog photoDialog;
    /**
     * Incremented by showEntry and showChat. Background photo, permission and recording flows
     * capture it and discard their result if it has changed by the time they finish.
     */
    private volatile int conversationGeneration;
    private String currentPasskey;
    private String peerName = "Guest";
    private boolean peerAuthenticated, sessionVerified;
    /**
     * Volatile because background threads check it before handing media to the client.
     */
    private volatile boolean roomVisible;
    private PopupMenu roomMenu;
    /**
     * The current session safety number from security(). A different value invalidates
     * sessionVerified.
     */
    private String safetyNumber;
    private AlertDialog roomDialog;
    private AlertDialog safetyDialog;
    /**
     * recording keeps the capture loop running. discardRecording tells the capture thread to drop
     * what it recorded instead of sending it.
     */
    private volatile boolean recording, discardRecording;
    private AudioRecord recorder;
    /**
     * Bumped to invalidate a running capture thread. The thread loops, sends and resets the UI
     * only while its captured generation still matches.
     */
    private volatile int recordingGeneration;
    /**
     * Conversation generation at the time the microphone permission was requested, so that a grant
     * arriving after a room change does not start recording.
     */
    private int pendingRecordingConversation;
    private long recordingStarted;
    private TextView recordingTime;
    /**
     * elapsedRealtime of the last typing(true) sent, used to throttle typing notices to one per
     * 2.5 seconds.
     */
    private long lastTypingSent;

    /**
     * Posted 1800 ms after the latest composer edit, so the peer sees typing stop once the user
     * pauses.
     */
    private final Runnable stopTyping = () -> {if (client != null) client.sendTyping(false);};
    /**
     * Posted 4000 ms after each typing(true) from the peer, so a lost stop signal does not leave
     * the indicator on screen.
     */
    private final Runnable hideTyping = () -> {if (typingView != null) typingView.setVisibility(View.GONE);};
    /**
     * Reschedules itself every 250 ms while recording, so the clock updates well within each
     * second. For example, 75 elapsed seconds shows as 1:15.
     */
    private final Runnable recordingTick = new Runnable() {public void run() {
        if (!recording) return;
        long seconds = (SystemClock.elapsedRealtime()-recordingStarted)/1000;
        if (recordingTime != null) recordingTime.setText(String.format(Locale.US,"● Recording  %d:%02d", seconds/60, seconds%60));
        handler.postDelayed(this, 250);
    }};

    /**
     * Marks the window FLAG_SECURE before any content exists, so its contents are excluded from
     * screenshots and screen recording. The client is built before showEntry because the button
     * listeners use it. The private connection starts after showEntry so that its first callback
     * finds the buttons.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        client = new RoomClient(this);
        windowContainer = new FrameLayout(this);
        windowContainer.setBackgroundColor(BG);
        setContentView(windowContainer);
        showEntry();
        // When the route is not ready, the client is told and an open chat's badge shows
        // Connecting. The first ready report also triggers the one silent update check.
        privateConnection = new PrivateConnection(this,(ready,msg)->{
            if(privateNetworkStatus!=null) privateNetworkStatus.setText(msg);
            if(createRoomButton!=null) createRoomButton.setEnabled(ready);
            if(joinRoomButton!=null) joinRoomButton.setEnabled(ready);
            if(!ready){client.routeUnavailable();if(roomVisible&&securityBadge!=null)securityBadge.setText("Connecting");}
            else if(!updateChecked){updateChecked=true;checkUpdateSilently();}
        });
        privateConnection.start();

        // The splash is added after showEntry, so it sits above the entry root inside
        // windowContainer until it fades out.
        if (!splashShown) { splashShown = true; showSplashOverlay(); }
    }

    /**
     * Converts dp to pixels with rounding. For example, at density 2.75, dp(18) = 49.5, which
     * rounds to 50 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * Rounded rectangle whose radius is given in dp. A stroke color of 0 means no border; any
     * other value draws a 1 dp border in that color.
     */
    private GradientDrawable box(int c, int r, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(c); g.setCornerRadius(dp(r));
        if (stroke != 0) g.setStroke(dp(1), stroke); return g;
    }

    /**
     * Per-corner variant used for grouped chat bubbles. GradientDrawable takes eight radii as x,y
     * pairs in the order top-left, top-right, bottom-right, bottom-left, so each corner value is
     * written twice.
     */
    private GradientDrawable boxGrouped(int c, int stroke, int topLeft, int topRight, int bottomRight, int bottomLeft) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(c);
        g.setCornerRadii(new float[]{dp(topLeft), dp(topLeft), dp(topRight), dp(topRight), dp(bottomRight), dp(bottomRight), dp(bottomLeft), dp(bottomLeft)});
        if (stroke != 0) g.setStroke(dp(1), stroke);
        return g;
    }

    /**
     * The size argument is in scaled pixels, which is the default unit of TextView.setTextSize.
     */
    private TextView label(String value, float size, int color, boolean bold) {
        TextView view = new TextView(this); view.setText(value); 
        view.setTextSize(size);
        view.setTextColor(color); if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private TextView badge(String value, int textColor, int fill) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(10);
        view.setTextColor(textColor); view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setBackground(box(fill, 6, 0)); view.setPadding(dp(7), dp(3), dp(7), dp(3)); return view;
    }

    /**
     * A primary button is light-filled with dark text and no border; otherwise it is an elevated
     * dark fill with a subtle border. Both are at least 48 dp tall.
     */
    private Button button(String value, boolean primary) {
        Button view = new Button(this); view.setText(value); view.setAllCaps(false);
        view.setTextColor(primary ? BTN_PRIMARY_TEXT : TEXT_PRIMARY); view.setTextSize(14.5f);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setBackground(box(primary ? BTN_PRIMARY_BG : SURFACE_ELEVATED, 12, primary ? 0 : BORDER_SUBTLE));
        view.setMinHeight(dp(48)); view.setPadding(dp(16), 0, dp(16), 0); return view;
    }

    private Button pillButton(String value, int textColor, int stroke) {
        Button view = new Button(this); view.setText(value); view.setAllCaps(false);
        view.setTextColor(textColor); view.setTextSize(13); view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setBackground(box(SURFACE_ELEVATED, 10, stroke)); view.setMinHeight(dp(38));
        view.setPadding(dp(14),0,dp(14),0); return view;
    }

    /**
     * Keeps typed secrets out of saved instance state (setSaveEnabled(false)), autofill on API 26
     * and up, keyboard suggestions, and personalized keyboard learning. Every field built here,
     * including the passkey and the composer, gets these settings.
     */
    private EditText input(String hint) {
        EditText view = new EditText(this); view.setSingleLine(true);
        view.setSaveEnabled(false);
        view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if (Build.VERSION.SDK_INT >= 26) view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        view.setHint(hint); view.setTextColor(TEXT_PRIMARY); view.setHintTextColor(TEXT_TERTIARY);
        view.setTextSize(15); view.setPadding(dp(16), 0, dp(16), 0);
        view.setBackground(box(SURFACE, 12, BORDER_SUBTLE)); view.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_ACTION_DONE);
        return view;
    }

    /**
     * The corner radius is 28% of the size and the diamond is 54%. For example, 104 dp gives a
     * radius of 29 dp and a diamond of 56 dp.
     */
    private View createLogoSquircle(int sizeDp) {
        FrameLayout squircle = new FrameLayout(this);
        squircle.setBackground(box(SQUIRCLE_BG, (int)(sizeDp * 0.28), Color.argb(45, 255, 255, 255)));

        int diamondSize = (int)(sizeDp * 0.54);
        DiamondView diamond = new DiamondView(this);
        squircle.addView(diamond, new FrameLayout.LayoutParams(dp(diamondSize), dp(diamondSize), Gravity.CENTER));
        return squircle;
    }

    /**
     * Draws a white diamond outline centered in its bounds, scaled to whatever size the parent
     * gives it.
     */
    public static final class DiamondView extends View {
        private final Paint p;
        private final Path path;
        public DiamondView(Context c) {
            super(c);
            p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.STROKE);
            p.setColor(Color.WHITE);
            p.setStrokeCap(Paint.Cap.BUTT);
            p.setStrokeJoin(Paint.Join.MITER);
            path = new Path();
        }
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            // Nothing is drawn before layout assigns a size.
            if (w <= 0 || h <= 0) return;
            // The stroke is at least 2.5 px or 6% of the width. innerHalf subtracts the stroke so
            // the outline stays inside the view, then leaves a 15% margin. For example, at 154 px,
            // stroke = 9.24 and innerHalf = (154 − 9.24) / 2 × 0.85 ≈ 61.5.
            float stroke = Math.max(2.5f, w * 0.06f);
            p.setStrokeWidth(stroke);
            float cx = w / 2f;
            float cy = h / 2f;
            float side = Math.min(w, h);
            float innerHalf = ((side - stroke) / 2f) * 0.85f;
            path.reset();
            path.moveTo(cx, cy - innerHalf);   // Top
            path.lineTo(cx + innerHalf, cy);   // Right
            path.lineTo(cx, cy + innerHalf);   // Bottom
            path.lineTo(cx - innerHalf, cy);   // Left
            path.close();
            canvas.drawPath(path, p);
        }
    }

    /**
     * Vertical spacer: a 1 px wide blank view of the given height.
     */
    private void space(LinearLayout parent, int heightDp) {
        parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(heightDp)));
    }

    /**
     * Starts a screen from scratch. Clearing windowContainer also removes any splash or privacy
     * cover, which is why showChat re-adds the cover when it must stay locked.
     */
    private void frame() {
        if (windowContainer == null) {
            windowContainer = new FrameLayout(this);
            windowContainer.setBackgroundColor(BG);
            setContentView(windowContainer);
        }
        windowContainer.removeAllViews();
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(BG); root.setPadding(dp(18), dp(16), dp(18), dp(12));
        // Adds the system bar insets to the base padding, so content stays clear of the status and
        // navigation bars, which are painted in the background color.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int top = insets.getSystemWindowInsetTop();
            int bottom = insets.getSystemWindowInsetBottom();

            v.setPadding(
                    dp(18),
                    dp(16) + top,
                    dp(18),
                    dp(12) + bottom
            );
            return insets;
        });
        windowContainer.addView(root, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Skipped entirely when the system animator scale is 0. Otherwise the splash stays for 850 ms,
     * fades over 350 ms, and is then removed from the container.
     */
    private void showSplashOverlay() {
        if (!motionEnabled()) {
            return;
        }
        LinearLayout splash = new LinearLayout(this);
        splash.setOrientation(LinearLayout.VERTICAL);
        splash.setGravity(Gravity.CENTER);
        splash.setBackgroundColor(BG);
        splash.addView(createLogoSquircle(104), new LinearLayout.LayoutParams(dp(104), dp(104)));
        space(splash, 26);
        TextView splashTitle = label("C I P H E R R O O M", 19, TEXT_PRIMARY, true);
        splashTitle.setGravity(Gravity.CENTER); splash.addView(splashTitle);
        space(splash, 12);
        TextView subtitle = label("ESTABLISHING SECURE ENVIRONMENT", 10.5f, TEXT_TERTIARY, true);
        subtitle.setGravity(Gravity.CENTER); splash.addView(subtitle);

        windowContainer.addView(splash, new FrameLayout.LayoutParams(-1, -1));

        handler.postDelayed(() -> {
            splash.animate().alpha(0f).setDuration(350).withEndAction(() -> {
                if (windowContainer != null) windowContainer.removeView(splash);
            });
        }, 850);
    }

    private void showEntry() {
        // The generation bump comes first so that photo and voice threads from the old room see a
        // mismatch. The memory is wiped before frame() discards the old views.
        conversationGeneration++;
        clearConversationMemory(); privacyCovered = false; privacyCover = null;
        credentialPending = false; safetyNumber = null; sessionVerified = false;peerAuthenticated=false;
        roomVisible = false; currentPasskey = null;
        lastMessageSender = null; lastMessageMine = false; lastMessageAt = 0; lastBubble = null; lastGrouped = false; typingIndicator = null;
        deliveries.clear(); frame();

        ScrollView startScroll = new ScrollView(this);
        startScroll.setFillViewport(true);
        startScroll.setVerticalScrollBarEnabled(false);
        LinearLayout column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(0, 0, 0, dp(24));

        LinearLayout header = new LinearLayout(this); header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(createLogoSquircle(32), new LinearLayout.LayoutParams(dp(32), dp(32)));
        header.addView(new View(this), new LinearLayout.LayoutParams(dp(10), 1));
        header.addView(label("PRIROVEL", 14, TEXT_PRIMARY, true), new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(badge("E2E SECURE", ACCENT_EMERALD, Color.argb(35, 16, 185, 129)));
        column.addView(header); space(column, 26);

        LinearLayout modeRow = new LinearLayout(this); modeRow.setGravity(Gravity.CENTER_VERTICAL);
        modeRow.addView(label("● ", 10, ACCENT_EMERALD, true)); modeRow.addView(label("Encrypted rooms", 12.5f, TEXT_SECONDARY, false));
        column.addView(modeRow); space(column, 8);
        column.addView(label("Private, temporary\nconversations.", 28, TEXT_PRIMARY, true)); space(column, 8);
        column.addView(label("Share a passkey and chat in real time. Messages are encrypted in memory during the room. Prirovel clears its chat view when you leave; your device or the other participant may retain copies.", 13.5f, TEXT_SECONDARY, false)); space(column, 8);
        column.addView(label("✦  No accounts · No chat history · Two people per room", 12, TEXT_TERTIARY, false)); space(column, 18);

        LinearLayout tor = new LinearLayout(this); tor.setOrientation(LinearLayout.VERTICAL);
        tor.setBackground(box(SURFACE,16,BORDER_SUBTLE)); tor.setPadding(dp(16),dp(14),dp(16),dp(14));
        tor.addView(label("BUILT-IN PRIVATE CONNECTION", 10.5f, ACCENT_EMERALD, true)); space(tor,7);
        // The initial text reflects TorTransport.isReady() at build time; later changes arrive
        // through the privateConnection callback.
        privateNetworkStatus=label(TorTransport.isReady()?"Private connection ready · built-in Tor":"Connecting to the private network…",12.5f,TEXT_SECONDARY,false); tor.addView(privateNetworkStatus); space(tor,6); tor.addView(label("Prirovel connects through Tor automatically. The first connection may take a minute. Your network can see Tor use; this does not guarantee anonymity.",11.5f,TEXT_TERTIARY,false)); column.addView(tor); space(column,18);
        
        updateBannerContainer = new LinearLayout(this);
        updateBannerContainer.setOrientation(LinearLayout.VERTICAL);
        updateBannerContainer.setVisibility(View.GONE);
        column.addView(updateBannerContainer);

        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(box(SURFACE, 18, BORDER_SUBTLE)); card.setPadding(dp(18), dp(18), dp(18), dp(18));

        LinearLayout accessRow = new LinearLayout(this); accessRow.setGravity(Gravity.CENTER_VERTICAL);
        accessRow.addView(label("ROOM ACCESS", 10.5f, TEXT_TERTIARY, true), new LinearLayout.LayoutParams(0, -2, 1));
        accessRow.addView(label("01 / 02", 10.5f, TEXT_TERTIARY, false)); card.addView(accessRow); space(card, 16);
        card.addView(label("01  START A NEW CONVERSATION", 10.5f, TEXT_TERTIARY, true)); space(card, 10);
        // Disabled until the private connection is ready. Creating a room generates a fresh
        // passkey with CipherCrypto.passkey() instead of using the input field.
        createRoomButton = button("Create Private Room  ↗", true); createRoomButton.setEnabled(TorTransport.isReady()); card.addView(createRoomButton, new LinearLayout.LayoutParams(-1, dp(48)));
        createRoomButton.setOnClickListener(v -> client.open("create", CipherCrypto.passkey(), displayName(), 0)); space(card, 20);

        LinearLayout divider = new LinearLayout(this); divider.setGravity(Gravity.CENTER_VERTICAL);
        View lineLeft = new View(this); lineLeft.setBackgroundColor(BORDER_SUBTLE); divider.addView(lineLeft, new LinearLayout.LayoutParams(0, dp(1), 1));
        divider.addView(label("  OR JOIN WITH SECRET  ", 10.5f, TEXT_TERTIARY, true));
        View lineRight = new View(this); lineRight.setBackgroundColor(BORDER_SUBTLE); divider.addView(lineRight, new LinearLayout.LayoutParams(0, dp(1), 1));
        card.addView(divider); space(card, 20);

        card.addView(label("02  HAVE A ROOM SECRET?", 10.5f, TEXT_TERTIARY, true)); space(card, 8);
        passkeyInput = input("ENTER 26-CHAR SECRET"); passkeyInput.setAllCaps(true); passkeyInput.setTypeface(Typeface.MONOSPACE);
        card.addView(passkeyInput, new LinearLayout.LayoutParams(-1, dp(48))); space(card, 10);
        joinRoomButton = button("Join Private Room  →", false); joinRoomButton.setEnabled(TorTransport.isReady()); card.addView(joinRoomButton, new LinearLayout.LayoutParams(-1, dp(48)));
        // The typed secret is normalized before validation. An invalid secret only shows a status
        // line and never reaches the client.
        joinRoomButton.setOnClickListener(v -> {
            String key = CipherCrypto.normalize(passkeyInput.getText().toString());
            if (!CipherCrypto.valid(key)) { status("Enter a valid 26-character room secret."); return; }
            client.open("join", key, displayName(), 0);
        });
        column.addView(card); space(column, 16);

        statusView = label("", 13, ACCENT_EMERALD, false); statusView.setGravity(Gravity.CENTER); column.addView(statusView); space(column, 10);

        TextView footer = label("RAM RELAY ONLY · END-TO-END ENCRYPTED (AES-GCM)", 10, TEXT_DISABLED, true);
        footer.setGravity(Gravity.CENTER); column.addView(footer); 
        space(column, 8);

        // Tapping the version line runs the manual update check, which reports the outcome in
        // toasts.
        TextView versionLabel = label("v" + AppUpdater.getLocalVersionName(this) + "  ·  Check for updates", 11.5f, TEXT_TERTIARY, false);
        versionLabel.setGravity(Gravity.CENTER); versionLabel.setPadding(dp(12), dp(6), dp(12), dp(6));
        versionLabel.setOnClickListener(v -> checkUpdateManual());
        column.addView(versionLabel);

        startScroll.addView(column); root.addView(startScroll, new LinearLayout.LayoutParams(-1, -1));
    }

    /**
     * Up-to-date and error results are ignored. A banner appears only if no room is showing when
     * the result arrives.
     */
    private void checkUpdateSilently() {
        AppUpdater.checkForUpdate(this, new AppUpdater.CheckCallback() {
            @Override public void onUpdateAvailable(AppUpdater.UpdateInfo info) {
                if (!roomVisible) showUpdateBanner(info);}
            @Override public void onUpToDate(String currentVersion) {}
            @Override public void onError(String error) {}
        });
    }

    /**
     * Refuses to check until the private connection is ready, and reports every outcome in a
     * toast.
     */
    private void checkUpdateManual() {
        if(!TorTransport.isReady()){Toast.makeText(this,"Wait for the private connection",Toast.LENGTH_SHORT).show();return;}
        Toast.makeText(this, "Checking for updates…", Toast.LENGTH_SHORT).show();
        AppUpdater.checkForUpdate(this, new AppUpdater.CheckCallback() {
            @Override public void onUpdateAvailable(AppUpdater.UpdateInfo info) {showUpdateBanner(info);}
            @Override public void onUpToDate(String version) {Toast.makeText(MainActivity.this, "Prirovel Chat is up to date (v" + version + ")", Toast.LENGTH_SHORT).show();}
            @Override public void onError(String errorMsg) {Toast.makeText(MainActivity.this, errorMsg, Toast.LENGTH_SHORT).show();}
        });
    }

    /**
     * Replaces any earlier banner contents, so repeated checks never stack cards.
     */
    private void showUpdateBanner(AppUpdater.UpdateInfo info) {
        if (updateBannerContainer == null) return;
        updateBannerContainer.removeAllViews();
        updateBannerContainer.setVisibility(View.VISIBLE);

        LinearLayout updateCard = new LinearLayout(this);
        updateCard.setOrientation(LinearLayout.VERTICAL);
        updateCard.setBackground(box(SURFACE_ELEVATED, 16, BORDER_MEDIUM));
        updateCard.setPadding(dp(16), dp(16), dp(16), dp(16));

        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        headerRow.addView(badge("✦ UPDATE READY", ACCENT_EMERALD, Color.argb(40, 16, 185, 129)));
        headerRow.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        headerRow.addView(label("v" + info.versionName, 12, TEXT_SECONDARY, true));
        updateCard.addView(headerRow);

        space(updateCard, 10);
        updateCard.addView(label(info.notes, 12.5f, TEXT_SECONDARY, false));
        space(updateCard, 14);

        LinearLayout actionRow = new LinearLayout(this);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);

        Button updateBtn = button("Install Update  ↗", true); 
        actionRow.addView(updateBtn, new LinearLayout.LayoutParams(0, dp(44), 1));
        actionRow.addView(new View(this), new LinearLayout.LayoutParams(dp(12), 1));

        Button dismissBtn = pillButton("Later", TEXT_TERTIARY, BORDER_SUBTLE);
        actionRow.addView(dismissBtn, new LinearLayout.LayoutParams(-2, dp(44)));
        
        dismissBtn.setOnClickListener(v -> updateBannerContainer.setVisibility(View.GONE));
        updateCard.addView(actionRow);

        // During download the install button is disabled and Later is hidden. On error both come
        // back, with the button relabeled as a retry.
        updateBtn.setOnClickListener(v -> {
            updateBtn.setEnabled(false); updateBtn.setText("Downloading 0%…"); dismissBtn.setVisibility(View.GONE);
            AppUpdater.downloadAndInstall(MainActivity.this, info, new AppUpdater.DownloadListener() {
                @Override public void onProgress(int percent) {updateBtn.setText("Downloading " + percent + "%…");}
                @Override public void onComplete(File apkFile) {updateBtn.setText("Installing…");}
                @Override public void onError(String error) {
                    updateBtn.setEnabled(true); updateBtn.setText("Retry Update  ↗"); dismissBtn.setVisibility(View.VISIBLE);
                    Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show();
                }
            });
        });

        updateBannerContainer.addView(updateCard);
        space(updateBannerContainer, 16);
    }

    private String displayName() { return "Guest"; }

    /**
     * Captures privacyCovered before frame() removes the cover view, so the new chat screen can be
     * covered again at the end.
     */
    private void showChat(String key) {
        conversationGeneration++;
        boolean stayLocked = privacyCovered;
        clearConversationMemory();
        peerAuthenticated=false;
        sessionVerified=false;roomVisible=true;currentPasskey=key;
        peerName="Guest";
        frame();

        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView avatar = label("◇", 22, ACCENT_EMERALD, false); avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(box(Color.rgb(23,53,46),22, BORDER_SUBTLE)); top.addView(avatar, new LinearLayout.LayoutParams(dp(40),dp(40)));

        LinearLayout titles = new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL); titles.setPadding(dp(10),0,dp(6),0);
        peerTitle = label("Private room", 16, TEXT_PRIMARY, true); peerTitle.setSingleLine(true); peerTitle.setEllipsize(TextUtils.TruncateAt.END);
        statusView = label("Waiting for a guest", 11, TEXT_SECONDARY, false); statusView.setSingleLine(true); statusView.setEllipsize(TextUtils.TruncateAt.END);
        titles.addView(peerTitle); titles.addView(statusView); top.addView(titles, new LinearLayout.LayoutParams(0,-2,1));
        // Shows Verify until ready() runs. Tapping it opens the safety code, which itself refuses
        // to appear until a peer is authenticated and a safety number exists.
        securityBadge = badge("Verify", ACCENT_EMERALD, Color.rgb(23,53,46)); securityBadge.setBackground(box(Color.rgb(23,53,46),22,0)); securityBadge.setTextSize(11); securityBadge.setGravity(Gravity.CENTER); securityBadge.setMinimumHeight(dp(44)); securityBadge.setContentDescription("Verify encrypted session"); securityBadge.setFocusable(true);top.addView(securityBadge); securityBadge.setOnClickListener(v-> showSafetyCode());
        ChatIconButton options = iconButton("more", "Room options", TEXT_SECONDARY);
        top.addView(options, new LinearLayout.LayoutParams(dp(44), dp(44)));
        options.setOnClickListener(v -> showRoomMenu(options));
        root.addView(top); space(root, 12);

        View line = new View(this); line.setBackgroundColor(BORDER_SUBTLE);
        root.addView(line, new LinearLayout.LayoutParams(-1, dp(1)));

        FrameLayout messageArea = new FrameLayout(this);
        messageScroll = new ScrollView(this); messageScroll.setFillViewport(true);
        messageScroll.setVerticalScrollBarEnabled(false);
        messages = new LinearLayout(this); messages.setOrientation(LinearLayout.VERTICAL);
        messages.setPadding(dp(2), dp(12), dp(2), dp(16)); messageScroll.addView(messages); messageArea.addView(messageScroll,new FrameLayout.LayoutParams(-1,-1));
        // The waiting card overlays the message scroll inside the same FrameLayout and is shown
        // while messageRows is empty. Its wording changes once the peer is authenticated.
        waitingCard=new LinearLayout(this);waitingCard.setOrientation(LinearLayout.VERTICAL);waitingCard.setGravity(Gravity.CENTER);waitingCard.setPadding(dp(16),dp(16),dp(16),dp(16));TextView ready=label("◇",32,ACCENT_EMERALD,false);ready.setGravity(Gravity.CENTER);waitingCard.addView(ready);space(waitingCard,12);waitingTitle=label("Room is ready",19,TEXT_PRIMARY,true);waitingTitle.setGravity(Gravity.CENTER);waitingCard.addView(waitingTitle);waitingDescription=label("Share the room secret with one person.",13,TEXT_SECONDARY,false);waitingDescription.setGravity(Gravity.CENTER);space(waitingCard,8);waitingCard.addView(waitingDescription);Button roomButton=pillButton("Room secret",TEXT_PRIMARY,BORDER_SUBTLE);roomButton.setOnClickListener(v->showRoomSecret());space(waitingCard,16);waitingCard.addView(roomButton);messageArea.addView(waitingCard,new FrameLayout.LayoutParams(-1,-1));
        // The jump pill appears only when a peer message arrives while the user reads earlier
        // content. Any scroll back to within 80 dp of the bottom hides it.
        newMessages=pillButton("↓ New messages",ACCENT_EMERALD,BORDER_SUBTLE);newMessages.setVisibility(View.GONE);FrameLayout.LayoutParams jump=new FrameLayout.LayoutParams(-2,dp(44),Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);jump.bottomMargin=dp(12);messageArea.addView(newMessages,jump);newMessages.setOnClickListener(v->scrollBottom());messageScroll.setOnScrollChangeListener((v,x,y,oldX,oldY)->{if(!isReadingEarlier())newMessages.setVisibility(View.GONE);});
        root.addView(messageArea, new LinearLayout.LayoutParams(-1, 0, 1));
        typingView = label("", 12, TEXT_SECONDARY, false); typingView.setVisibility(View.GONE);typingView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); root.addView(typingView);
        // Maps the current value to a picker index; any value other than 30, 300 or 3600 selects
        // "Room ends". A choice updates burnSeconds, tells the client, and relabels this button.
        Button burn = pillButton("◷  Clears after "+burnLabel(), TEXT_SECONDARY, BORDER_SUBTLE);burn.setTextSize(11);burn.setContentDescription("Clear new messages after "+burnLabel());burn.setOnClickListener(v->{AlertDialog.Builder b=new AlertDialog.Builder(this).setTitle("Clear new messages after");String[]c={"30 seconds","5 minutes","1 hour","Room ends"};int current=burnSeconds==30?0:burnSeconds==300?1:burnSeconds==3600?2:3;b.setSingleChoiceItems(c,current,(d,w)->{int[] choices={30,300,3600,0};burnSeconds=choices[w];client.setBurnSeconds(burnSeconds);burn.setText("◷  Clears after "+burnLabel());burn.setContentDescription("Clear new messages after "+burnLabel());d.dismiss();}).setNegativeButton("Cancel",null).show();});root.addView(burn,new LinearLayout.LayoutParams(-2,dp(36)));
        // The composer grows from one to five lines and accepts at most 2000 characters. The photo
        // and voice buttons stay disabled until ready(true).
        space(root,4);composerRow=new LinearLayout(this);composerRow.setGravity(Gravity.BOTTOM);photoButton=iconButton("plus","Attach a photo",TEXT_SECONDARY);photoButton.setOnClickListener(v->choosePhoto());composerRow.addView(photoButton,new LinearLayout.LayoutParams(dp(44),dp(48)));composer=input("Message…");composer.setSingleLine(false);composer.setMinLines(1);composer.setMaxLines(5);composer.setGravity(Gravity.TOP|Gravity.LEFT);composer.setPadding(dp(14),dp(12),dp(14),dp(12));composer.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);composer.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION|EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);composer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});composer.setBackground(box(SURFACE_ELEVATED,24,BORDER_SUBTLE));composer.setContentDescription("Message");composerRow.addView(composer,new LinearLayout.LayoutParams(0,-2,1));voiceButton=iconButton("mic","Record a voice message",TEXT_SECONDARY);voiceButton.setOnClickListener(v->toggleVoice());messageSend=iconButton("send","Send message",ACCENT_EMERALD);messageSend.setVisibility(View.GONE);
        composerRow.addView(voiceButton,new LinearLayout.LayoutParams(dp(48),dp(48)));composerRow.addView(messageSend,new LinearLayout.LayoutParams(dp(48),dp(48)));
        // Swaps the mic for the send button whenever trimmed text exists. It sends typing(true) at
        // most once per 2500 ms and restarts the 1800 ms stopTyping timer on every edit. For
        // example, six seconds of steady typing sends true at about 0, 2.5 and 5 s, then false 1.8
        // s after the last key.
        composer.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){}public void afterTextChanged(Editable editable){boolean has=editable.toString().trim().length()>0;messageSend.setVisibility(has?View.VISIBLE:View.GONE);voiceButton.setVisibility(has?View.GONE:View.VISIBLE);if(peerAuthenticated&&has){long now=SystemClock.elapsedRealtime();if(now-lastTypingSent>2500){client.sendTyping(true);lastTypingSent=now;}}handler.removeCallbacks(stopTyping);if(peerAuthenticated)handler.postDelayed(stopTyping,1800);}});
        // Sends only while a peer is authenticated and the chat is uncovered. The typing stop goes
        // out before the text, and the field is cleared first.
        messageSend.setOnClickListener(v->{if(peerAuthenticated&&!privacyCovered){String text=composer.getText().toString().trim();if(!text.isEmpty()){client.sendTyping(false);composer.setText("");client.sendText(text);}}});
        root.addView(composerRow);
        // Discard sets discardRecording before stopping so the capture thread drops the audio,
        // while the send button only stops it. ready(false) leaves every input disabled until the
        // client reports an authenticated peer.
        recordingBar=new LinearLayout(this);recordingBar.setGravity(Gravity.CENTER_VERTICAL);recordingBar.setVisibility(View.GONE);recordingBar.setBackground(box(SURFACE_ELEVATED,24,BORDER_SUBTLE));ChatIconButton discard=iconButton("close","Discard voice recording",TEXT_SECONDARY);discard.setOnClickListener(v->{discardRecording=true;stopRecording();});recordingBar.addView(discard,new LinearLayout.LayoutParams(dp(48),dp(48)));recordingTime=label("● Recording  0:00",13,ACCENT_ROSE,true);recordingBar.addView(recordingTime,new LinearLayout.LayoutParams(0,-2,1));ChatIconButton sendVoice=iconButton("send","Send voice recording",ACCENT_EMERALD);sendVoice.setOnClickListener(v->stopRecording());recordingBar.addView(sendVoice,new LinearLayout.LayoutParams(dp(48),dp(48)));root.addView(recordingBar);ready(false);if(stayLocked){privacyCover=null;coverChat();}
    }

    private ChatIconButton iconButton(String icon,String description,int color){
        return new ChatIconButton(this,icon,description,color);
    }

    /**
     * Reads the global animator duration scale with a default of 1; a value of 0 means the user
     * turned animations off.
     */
    private boolean motionEnabled(){return Settings.Global.getFloat(getContentResolver(),Settings.Global.ANIMATOR_DURATION_SCALE,1f)>0f;}
    /**
     * Measures how far the viewport is from the end of the list. For example, content 3000 px
     * tall, scrolled to 2000, viewport 800, leaves 200 px, which is within dp(80) = 220 px at
     * density 2.75, so this returns false.
     */
    private boolean isReadingEarlier(){if(messageScroll==null||messages==null)return false;int distance=messages.getHeight()-messageScroll.getScrollY()-messageScroll.getHeight();return distance>dp(80);}
    /**
     * Does nothing before a chat screen exists, because waitingCard is null on the entry screen.
     */
    private void updateEmptyState(){if(waitingCard==null)return;waitingCard.setVisibility(messageRows.isEmpty()?View.VISIBLE:View.GONE);waitingTitle.setText(peerAuthenticated?"Ready to chat":"Room is ready");waitingDescription.setText(peerAuthenticated?"Messages clear after the timer you choose. Say hello.":"Share the room secret with one person.");}
    /**
     * A dialog has its own window, so FLAG_SECURE has to be added there too, before show().
     */
    private AlertDialog secureDialog(AlertDialog dialog){dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);dialog.show();return dialog;}

    /**
     * Menu item ids equal their array indexes, which the switch relies on. Only ending the room
     * for everyone asks for confirmation.
     */
    private void showRoomMenu(View anchor){
        PopupMenu menu=new PopupMenu(this,anchor);roomMenu=menu;
        String[] labels={"Room secret & check","Verify encrypted session","Lock chat","Leave room","End room for everyone"};
        for(int i=0;i<labels.length;i++)menu.getMenu().add(0,i,i,labels[i]);
        menu.setOnMenuItemClickListener(item->{switch(item.getItemId()){case 0:showRoomSecret();break;case 1:showSafetyCode();break;case 2:coverChat();break;case 3:client.leave();break;case 4:secureDialog(new AlertDialog.Builder(this).setTitle("End room for everyone?").setMessage("Closes the room and clears both chat views. Recipients or devices may retain copies.").setPositiveButton("End room",(d,w)->client.endForEveryone()).setNegativeButton("Keep room open",null).create());break;}return true;});
        menu.show();
    }

    /**
     * Refuses to open without a passkey or while the chat is covered. The secret starts masked.
     */
    private void showRoomSecret(){
        if(currentPasskey==null||privacyCovered)return;
        LinearLayout content=new LinearLayout(this);content.setOrientation(LinearLayout.VERTICAL);content.setPadding(dp(24),dp(12),dp(24),dp(12));
        TextView display=label("•••• •••• •••• •••• •••• ••",17,TEXT_PRIMARY,true);display.setTypeface(Typeface.MONOSPACE);display.setContentDescription("Room secret hidden");content.addView(display);
        // The reveal toggle reads the button's own label to decide which state it is in.
        space(content,16);LinearLayout actions=new LinearLayout(this);Button reveal=pillButton("Reveal",ACCENT_EMERALD,BORDER_SUBTLE);reveal.setOnClickListener(v->{boolean hidden="Hide".contentEquals(reveal.getText());display.setText(hidden?"•••• •••• •••• •••• •••• ••":CipherCrypto.formatPasskey(currentPasskey));display.setContentDescription(hidden?"Room secret hidden":"Room secret");reveal.setText(hidden?"Reveal":"Hide");});actions.addView(reveal,new LinearLayout.LayoutParams(0,dp(44),1));Button copy=pillButton("Copy",TEXT_PRIMARY,BORDER_SUBTLE);copy.setOnClickListener(v->{if(currentPasskey!=null)copyPasskey(currentPasskey);});actions.addView(copy,new LinearLayout.LayoutParams(0,dp(44),1));content.addView(actions);
        // The check code is derived from the passkey by CipherCrypto.confirmationCode, so both
        // people can compare it without reading the secret aloud.
        space(content,16);content.addView(label("ROOM SECRET CHECK",10,TEXT_TERTIARY,true));content.addView(label(CipherCrypto.confirmationCode(currentPasskey),22,ACCENT_EMERALD,true));space(content,10);content.addView(label("Share only with the person you expect. This checks the room secret; compare the session safety code to check encryption keys.",12,TEXT_SECONDARY,false));
        // Dismisses this dialog before opening the safety code, so only one secure dialog is up at
        // a time.
        Button verify=pillButton("Verify encrypted session",ACCENT_EMERALD,BORDER_SUBTLE);verify.setOnClickListener(v->{roomDialog.dismiss();showSafetyCode();});space(content,14);content.addView(verify);
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Room secret & check").setView(content).setNegativeButton("Close",null).create();roomDialog=dialog;
        // On dismiss, the dialog's text is cleared. roomDialog is reset only if it still refers to
        // this dialog, so a newer one is not forgotten.
        dialog.setOnDismissListener(d->{clearViews(content);if(roomDialog==dialog)roomDialog=null;});secureDialog(roomDialog);
    }

    @SuppressWarnings("deprecation")
    private ImageView previewImage;

    /**
     * photoDialog is nulled before dismiss, so the dismiss listener's identity check fails and
     * does not call back in here.
     */
    @SuppressWarnings("deprecation")
    private void closePhotoPreview(){
        AlertDialog current=photoDialog;photoDialog=null;if(previewImage!=null){previewImage.setImageDrawable(null);previewImage=null;}previewMessageId=null;
        if(current!=null)current.dismiss();
    }

    @SuppressWarnings({"deprecation","InlinedApi"})
    private void showPhoto(String id){
        // Ignores ids whose bitmap is gone or recycled, and does not open while covered. Any open
        // preview is closed first.
        Bitmap image=messageImages.get(id);if(image==null||image.isRecycled()||privacyCovered)return;closePhotoPreview();previewMessageId=id;
        previewImage=new ImageView(this);previewImage.setImageBitmap(image);previewImage.setAdjustViewBounds(true);previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);previewImage.setContentDescription("Shared photo");
        AlertDialog dialog=new AlertDialog.Builder(this).setView(previewImage).setNegativeButton("Close photo",(d,w)->closePhotoPreview()).create();photoDialog=dialog;
        // Also handles dismissal by back press or outside touch, but only while this dialog is
        // still the current preview.
        dialog.setOnDismissListener(d->{if(photoDialog==dialog)closePhotoPreview();});
        secureDialog(photoDialog);
    }

    /**
     * Copies the normalized secret. After 30 seconds the clipboard is blanked, but only if it
     * still holds that exact secret, so anything the user copied since is left alone.
     */
    private void copyPasskey(String key){
        String normalized=CipherCrypto.normalize(key);ClipboardManager manager=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText("Prirovel secret",normalized));Toast.makeText(this,"Room secret copied",Toast.LENGTH_SHORT).show();
        handler.postDelayed(()->{if(manager.hasPrimaryClip()&&manager.getPrimaryClip()!=null&&normalized.equals(manager.getPrimaryClip().getItemAt(0).coerceToText(this).toString()))manager.setPrimaryClip(ClipData.newPlainText("","")); },30_000);
    }

    /**
     * Centered notice row. It keeps the reading position if the user scrolled up, and resets
     * grouping so the next bubble starts a new group.
     */
    private void systemMessage(String value){if(messages==null)return;LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);TextView text=label(value,11,TEXT_TERTIARY,false);text.setGravity(Gravity.CENTER);row.addView(text,new LinearLayout.LayoutParams(-1,-2));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);params.topMargin=dp(12);params.bottomMargin=dp(12);boolean keepPosition=isReadingEarlier();messages.addView(row,params);if(!keepPosition)scrollBottom();lastMessageSender=null;lastMessageMine=false;lastMessageAt=0;lastBubble=null;lastGrouped=false;}
    /**
     * Line-time-line row. It is remembered as currentTimeDivider so the following messages can be
     * tied to it for expiry.
     */
    private void timeDivider(String timeText) {LinearLayout div = new LinearLayout(this);div.setGravity(Gravity.CENTER_VERTICAL);View lineLeft = new TextView(this);lineLeft.setBackgroundColor(BORDER_SUBTLE);div.addView(lineLeft, new LinearLayout.LayoutParams(0, dp(1), 1));TextView timeTv = label("  " + timeText + "  ", 10, TEXT_TERTIARY, false);timeTv.setTypeface(Typeface.MONOSPACE);div.addView(timeTv);TextView lineRight = new TextView(this);lineRight.setBackgroundColor(BORDER_SUBTLE);div.addView(lineRight, new LinearLayout.LayoutParams(0, dp(1), 1));LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);params.topMargin = dp(8); params.bottomMargin = dp(8);messages.addView(div, params);currentTimeDivider = div;}
    /**
     * Hides the jump pill at once but scrolls in a posted runnable, after layout has included the
     * newly added row.
     */
    private void scrollBottom(){
        ScrollView scroll=messageScroll;LinearLayout list=messages;
        if(scroll==null||list==null)return;if(newMessages!=null)newMessages.setVisibility(View.GONE);
        // skip if the chat was rebuilt before the post ran
        scroll.post(()->{if(list!=messages)return;
            // getBottom() of the list is its full laid-out height inside the scroll view, which is
            // the furthest scroll target.
            boolean animate=motionEnabled();int target=list.getBottom();
            if(animate)scroll.smoothScrollTo(0,target);else scroll.scrollTo(0,target);
        });
    }

    /**
     * Once a peer is authenticated, any status starting with "Connected securely" is shortened and
     * shown in emerald; other states use the secondary color.
     */
    @Override public void status(String value) { if (statusView != null) {statusView.setText(peerAuthenticated && value.startsWith("Connected securely") ? "● Connected securely" : value);statusView.setTextColor(peerAuthenticated ? ACCENT_EMERALD : TEXT_SECONDARY);}}
    @Override public void peer(String name) { 
        // The stored name is also used for the typing indicator text.
        peerName = name; 
        if (peerTitle != null) peerTitle.setText(name); 
    }
    @Override public void typing(boolean typing) {
        // A new typing event always cancels the pending auto-hide before deciding whether to show
        // or hide.
        handler.removeCallbacks(hideTyping); 
        if (typingView != null) {typingView.setText(peerName + " is typing…");typingView.setVisibility(typing ? View.VISIBLE : View.GONE);if (typing) {        // auto-hide if the typing stream stalls
            handler.postDelayed(hideTyping, 4000);}}}
    /**
     * The client reports the room key, and the chat screen is rebuilt around it.
     */
    @Override public void entered(String key) { showChat(key); }
    /**
     * Approve or Decline is forwarded to the client; dismissing the dialog any other way calls
     * neither.
     */
    @Override public void joinRequest() { new AlertDialog.Builder(this).setTitle("Join request").setMessage("Someone entered your room secret. Let them into this room?").setPositiveButton("Approve", (dialog, which) -> client.approve()).setNegativeButton("Decline", (dialog, which) -> client.decline()).show(); }

    @Override public void message(JSONObject envelope, boolean mine, byte[] media) {
        // Messages arriving outside a visible room are dropped, with their media zeroed, since no
        // map will own the bytes.
        if (!roomVisible || messages == null) { if (media != null) Arrays.fill(media, (byte) 0); return; }
        // Measured before the row is added, so the decision reflects where the user was reading.
        boolean keepPosition=isReadingEarlier();
        final String messageId = envelope.optString("id"); 
        // A repeated id is ignored and its media zeroed, which keeps every per-id map at one entry
        // per message.
        if (messageRows.containsKey(messageId)) { if (media != null) Arrays.fill(media, (byte) 0); return; }
        // Caps the list at 500 rows by expiring the oldest one, which is the first key in the
        // LinkedHashMap.
        if (messageRows.size() >= 500) expireMessage(messageRows.keySet().iterator().next());
        if (media != null) messageMedia.put(messageId,media);
        LinearLayout bubbleRow = new LinearLayout(this); 
        bubbleRow.setOrientation(LinearLayout.VERTICAL); 
        bubbleRow.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);

        // Falls back to You or Guest when the envelope has no name.
        final String sender = envelope.optString("name", mine ? "You" : "Guest"); 
        String timeText = "";
        long stamp = 0;
        // Parses the at field as UTC with milliseconds. Any failure, including a missing field,
        // leaves stamp at 0 and the time text empty.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = sdf.parse(envelope.optString("at"));
            stamp = date == null ? 0 : date.getTime();
            timeText = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
        } catch (Exception error) { } 

        // A divider is needed after a gap of two minutes or more, before the first stamped
        // message, or when time goes backwards. For example, 10:00:00 then 10:01:59 is 119000 ms,
        // so no divider; 10:02:00 is exactly 120000 ms, so a divider is added.
        final boolean timeGap = stamp > 0 && (lastMessageAt <= 0 || stamp < lastMessageAt || stamp - lastMessageAt >= 120000);
        // Grouping needs the same sender and side, a valid stamp that did not go backwards, and
        // less than two minutes since the previous message.
        final boolean isGrouped = sender.equals(lastMessageSender) && mine == lastMessageMine && stamp > 0 && stamp >= lastMessageAt && stamp - lastMessageAt < 120000; 
        if (timeGap) timeDivider(timeText);

        // Reshapes the previous bubble to a 4 dp bottom corner on the sender's side. Its top
        // corner on that side stays at 4 dp if it was itself grouped.
        if (isGrouped && lastBubble != null) {
            int topLeft = mine ? 18 : (lastGrouped ? 4 : 18), topRight = mine ? (lastGrouped ? 4 : 18) : 18, bottomRight = mine ? 4 : 18, bottomLeft = mine ? 18 : 4;
            lastBubble.setBackground(boxGrouped(mine ? BUBBLE_MINE_BG : BUBBLE_THEIRS_BG, mine ? BORDER_MEDIUM : BORDER_SUBTLE, topLeft, topRight, bottomRight, bottomLeft));
        }
        lastMessageSender = sender; lastMessageMine = mine; lastMessageAt = stamp; lastGrouped = isGrouped;

        // Only peer messages that start a group show a sender label and the larger top padding.
        if (!isGrouped && !mine) { 
            TextView senderLabel = label(sender, 11, TEXT_TERTIARY, false); bubbleRow.addView(senderLabel);
            bubbleRow.setPadding(dp(2), dp(12), dp(2), dp(2));
        } else {
            bubbleRow.setPadding(dp(2), dp(2), dp(2), dp(2));
        }

        LinearLayout bubble = new LinearLayout(this); 
        bubble.setOrientation(LinearLayout.VERTICAL); 
        bubble.setPadding(dp(14), dp(10), dp(14), dp(10));
        // A grouped bubble gets a 4 dp top corner on the sender's side. The bottom stays at 18 dp
        // until a following grouped message reshapes it.
        int topLeft = mine ? 18 : (isGrouped ? 4 : 18), topRight = mine ? (isGrouped ? 4 : 18) : 18, bottomRight = 18, bottomLeft = 18;
        bubble.setBackground(boxGrouped(mine ? BUBBLE_MINE_BG : BUBBLE_THEIRS_BG, mine ? BORDER_MEDIUM : BORDER_SUBTLE, topLeft, topRight, bottomRight, bottomLeft));
        lastBubble = bubble;
        String kind=envelope.optString("kind");
        // Text width is the screen width minus 92 dp, clamped to 160–300 dp. For example, 411 dp
        // gives 319, capped to 300; 240 dp gives 148, raised to 160.
        if ("chat".equals(kind)) { TextView text = label(envelope.optString("text"), 15, TEXT_PRIMARY, false); text.setMaxWidth(dp(Math.max(160, Math.min(300, getResources().getConfiguration().screenWidthDp - 92)))); bubble.addView(text); }
        else if (media!=null&&"photo".equals(envelope.optString("mediaType"))) { 
            // Reads only the image header first, so oversized photos are rejected before any
            // pixels are allocated.
            BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(media,0,media.length,bounds);
            // Decodes only when both sides are between 1 and 4096 px and the total is at most 8
            // million pixels. For example, 4000 × 3000 = 12 million, so the photo is refused.
            Bitmap image=bounds.outWidth>0&&bounds.outHeight>0&&bounds.outWidth<=4096&&bounds.outHeight<=4096&&(long)bounds.outWidth*bounds.outHeight<=8_000_000L?BitmapFactory.decodeByteArray(media,0,media.length):null; 
            if(image!=null){ImageView preview=new ImageView(this);preview.setImageBitmap(image);messageImages.put(messageId,image);preview.setAdjustViewBounds(true);preview.setMaxWidth(dp(260));preview.setMaxHeight(dp(300));preview.setContentDescription("View shared photo");preview.setFocusable(true);preview.setOnClickListener(v->showPhoto(messageId));bubble.addView(preview,new LinearLayout.LayoutParams(dp(Math.max(160,Math.min(260,getResources().getConfiguration().screenWidthDp-92))),-2));}
            else bubble.addView(label("Photo cannot be displayed",13,TEXT_SECONDARY,false));
        }else if(media!=null&&"voice".equals(envelope.optString("mediaType"))){VoiceMemoView player=new VoiceMemoView(this,media,requester->{if(privacyCovered||!roomVisible)return false;for(VoiceMemoView other:voicePlayers.values())if(other!=requester)other.releaseTrack();return true;});voicePlayers.put(messageId,player);bubble.addView(player,new LinearLayout.LayoutParams(dp(Math.max(200,Math.min(280,getResources().getConfiguration().screenWidthDp-92))),dp(44)));}
        LinearLayout.LayoutParams bParams = new LinearLayout.LayoutParams(-2, -2); bParams.topMargin = dp(4); 
        bubbleRow.addView(bubble, bParams);
        // SecurityPolicy decides the lifetime from the envelope; 0 means no timer.
        int burnAfter=SecurityPolicy.messageBurn(envelope);
        LinearLayout meta=new LinearLayout(this);meta.setGravity(Gravity.CENTER_VERTICAL);meta.setPadding(dp(2),dp(3),dp(2),0);
        // Whole minutes are shown for longer timers. For example, 45 shows as 45s, 300 as 5m and
        // 3600 as 60m.
        if(burnAfter!=0){meta.addView(label("◷ "+(burnAfter<60?burnAfter+"s":(burnAfter/60)+"m")+"  ",10,TEXT_TERTIARY,false));}
        // Only own messages get a tick, which delivered(id) later turns into a double tick.
        if(mine){TextView tick=label("✓",10,TEXT_TERTIARY,false);tick.setContentDescription("Sent, awaiting delivery");tick.setTypeface(Typeface.MONOSPACE);tick.setGravity(Gravity.RIGHT);meta.addView(tick);deliveries.put(messageId,tick);}
        bubbleRow.addView(meta,new LinearLayout.LayoutParams(-2,-2));
        messages.addView(bubbleRow);
        // Records the divider in effect when the row was added, which may be null if none has been
        // shown yet.
        messageRows.put(messageId,bubbleRow);messageDividers.put(messageId,currentTimeDivider);
        // Stores both the handler task and its elapsedRealtime deadline, so revealChat can catch
        // expiries that the handler would run late.
        if(burnAfter!=0){Runnable task=()->expireMessage(messageId);expiryTasks.put(messageId,task);expiryTimes.put(messageId,SystemClock.elapsedRealtime()+burnAfter*1000L);handler.postDelayed(task,burnAfter*1000L);}
        updateEmptyState();
        // Own messages always scroll to the bottom. A peer message does so only if the user was
        // already near the bottom; otherwise the jump pill appears.
        if(!mine&&keepPosition){if(newMessages!=null)newMessages.setVisibility(View.VISIBLE);}else scrollBottom();
        // Fades and lifts the row in over 180 ms, unless system animations are off.
        if(motionEnabled()){bubbleRow.setAlpha(0);bubbleRow.setTranslationY(dp(6));bubbleRow.animate().alpha(1).translationY(0).setDuration(180).start();}
    }

    /**
     * remove() makes a repeated delivery report for the same id change nothing.
     */
    @Override public void delivered(String id) { TextView tick = deliveries.remove(id); if (tick != null) { tick.setText("✓✓"); tick.setContentDescription("Delivered"); tick.setTextColor(ACCENT_EMERALD); } }
    /**
     * Recording is discarded and invalidated before the entry screen is rebuilt. status comes last
     * so it lands on the new entry statusView.
     */
    @Override public void closed(String msg) { discardRecording=true;recordingGeneration++;stopRecording();showEntry(); status(msg); }

    /**
     * Request code 11 marks the photo picker result in onActivityResult.
     */
    private void choosePhoto(){Intent intent=new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);startActivityForResult(intent,11);}
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){
        // Request 90 is the unlock credential screen. The chat is revealed only on success and
        // only while a room is still shown. The photo path captures the conversation generation
        // before leaving the UI thread.
        super.onActivityResult(requestCode,resultCode,data);if(requestCode==90){credentialPending=false;if(resultCode==RESULT_OK&&roomVisible)revealChat();return;}if(requestCode!=11||resultCode!=RESULT_OK||data==null||data.getData()==null)return;Uri uri=data.getData();int generation=conversationGeneration;new Thread(()->{
            // The first pass reads only dimensions. The second decodes with a power-of-two sample
            // size until the longest side is at most 2560. For example, 6000 px tries 1 (6000), 2
            // (3000) and 4 (1500), then decodes at 1/4.
            try(InputStream bounds=getContentResolver().openInputStream(uri)){BitmapFactory.Options sizeOptions=new BitmapFactory.Options();sizeOptions.inJustDecodeBounds=true;BitmapFactory.decodeStream(bounds,null,sizeOptions);if(sizeOptions.outWidth<1||sizeOptions.outHeight<1)throw new IllegalArgumentException("Cannot open photo");BitmapFactory.Options decode=new BitmapFactory.Options();decode.inSampleSize=1;while(Math.max(sizeOptions.outWidth,sizeOptions.outHeight)/decode.inSampleSize>2560)decode.inSampleSize*=2;Bitmap original;try(InputStream image=getContentResolver().openInputStream(uri)){original=BitmapFactory.decodeStream(image,null,decode);}if(original==null)throw new IllegalArgumentException("Cannot open photo");
                // Scales down so the longest side is at most 1280. For example, 1500 × 1125 gives
                // a ratio of 0.853 and becomes 1280 × 960.
                Bitmap scaled=original;int largest=Math.max(original.getWidth(),original.getHeight());if(largest>1280){double ratio=1280d/largest;scaled=Bitmap.createScaledBitmap(original,(int)(original.getWidth()*ratio),(int)(original.getHeight()*ratio),true);original.recycle();}
                // Tries JPEG quality 85, 75, 65, 55, 45 and 35 until the result is at most 512
                // KiB. Each rejected attempt is zeroed and each buffer wiped.
                byte[] bytes=null;for(int quality=85;quality>=35;quality-=10){MemoryBuffer output=new MemoryBuffer();scaled.compress(Bitmap.CompressFormat.JPEG,quality,output);if(bytes!=null)Arrays.fill(bytes,(byte)0);bytes=output.toByteArray();output.wipe();if(bytes.length<=512*1024)break;}scaled.recycle();
                // Sends only if the same room is still showing; otherwise the bytes are zeroed. A
                // photo still over the limit at quality 35 reports that it is too large.
                if(bytes!=null&&bytes.length<=512*1024){if(roomVisible&&generation==conversationGeneration)client.sendMedia(bytes,"photo","image/jpeg");else Arrays.fill(bytes,(byte)0);}else{if(bytes!=null)Arrays.fill(bytes,(byte)0);runOnUiThread(()->status("This photo is too large."));}
            }catch(Exception error){runOnUiThread(()->status("Could not prepare photo."));}},"prirovel-photo").start();
    }

    private void toggleVoice(){
        // A tap while recording stops and sends. Without microphone permission, the current
        // conversation is noted and the permission requested with code 12.
        if(!peerAuthenticated||privacyCovered||!roomVisible)return;if(recording){stopRecording();return;}if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){pendingRecordingConversation=conversationGeneration;requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},12);return;}startRecording();
    }

    @Override public void onRequestPermissionsResult(int requestCode,String[]permissions,int[]results){
        // Starts recording only if permission was granted and the same room is still open,
        // authenticated and uncovered. Any other result for code 12 asks for the permission in the
        // status line.
        super.onRequestPermissionsResult(requestCode,permissions,results);if(requestCode==12&&results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED&&pendingRecordingConversation==conversationGeneration&&peerAuthenticated&&!privacyCovered&&roomVisible)startRecording();else if(requestCode==12)status("Microphone permission is needed for voice memos.");
    }

    /**
     * Swaps the composer for the recording bar and restarts the clock from zero when activated.
     */
    private void recordingUi(boolean active){handler.removeCallbacks(recordingTick);if(composerRow!=null)composerRow.setVisibility(active?View.GONE:View.VISIBLE);if(recordingBar!=null)recordingBar.setVisibility(active?View.VISIBLE:View.GONE);if(active){recordingStarted=SystemClock.elapsedRealtime();recordingTick.run();}}

    private void startRecording(){
        if(!peerAuthenticated||privacyCovered||!roomVisible||recording)return;final int generation=++recordingGeneration;final int conversation=conversationGeneration;
        // 8 kHz mono 16-bit audio is 16000 bytes per second, so maxBytes of 480000 matches the
        // 30-second deadline. The buffer is at least twice the read chunk.
        try{final int rate=8000,maxBytes=480_000,chunkBytes=2048;int minimum=AudioRecord.getMinBufferSize(rate,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);recorder=new AudioRecord(MediaRecorder.AudioSource.MIC,rate,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT,Math.max(minimum,chunkBytes*2));recorder.startRecording();discardRecording=false;recording=true;final AudioRecord active=recorder;recordingUi(true);
            // The loop ends when recording stops, the generation changes, 30 s pass, the byte cap
            // is reached, or read reports an error. Each read is clamped so the cap is never
            // exceeded. The recorder field is cleared only if it still refers to this instance,
            // not to a newer one.
            new Thread(()->{MemoryBuffer raw=new MemoryBuffer();byte[] buffer=new byte[chunkBytes];long deadline=SystemClock.elapsedRealtime()+30_000;try{while(recording&&generation==recordingGeneration&&SystemClock.elapsedRealtime()<deadline&&raw.size()<maxBytes){int read=active.read(buffer,0,Math.min(chunkBytes,maxBytes-raw.size()));if(read<0)break;if(read>0)raw.write(buffer,0,read);}}catch(Exception ignored){}finally{try{active.stop();}catch(Exception ignored){}active.release();if(recorder==active)recorder=null;}
                // Wraps and sends the audio only if it is non-empty and the same room and
                // recording are still current, authenticated, uncovered and not discarded. The raw
                // PCM is zeroed either way.
                byte[] pcm=raw.toByteArray();raw.wipe();Arrays.fill(buffer,(byte)0);if(pcm.length>0&&roomVisible&&conversation==conversationGeneration&&generation==recordingGeneration&&!discardRecording&&!privacyCovered&&peerAuthenticated)client.sendMedia(wav(pcm),"voice","audio/wav");Arrays.fill(pcm,(byte)0); 
                // The UI is reset only if no newer recording has started meanwhile.
                runOnUiThread(()->{if(generation==recordingGeneration){recording=false;recordingUi(false);}});},"prirovel-record").start();
        }catch(Exception error){discardRecording=true;status("Could not use microphone.");stopRecording();if(recorder!=null){recorder.release();recorder=null;}}
    }

    /**
     * Clearing recording ends the capture loop. stop() is attempted so a read in progress returns,
     * and failures from an already stopped recorder are ignored.
     */
    private void stopRecording(){recording=false;if(recorder!=null){try{recorder.stop();}catch(Exception ignored){}}recordingUi(false);}
    /**
     * Writes the low-order bytes first. For example, 16000 (0x3E80) in 4 bytes becomes 0x80, 0x3E,
     * 0x00, 0x00.
     */
    private static void putLittleEndian(byte[] output,int offset,int value,int bytes){for(int i=0;i<bytes;i++)output[offset+i]=(byte)(value>>>(8*i));}
    /**
     * Builds the standard 44-byte RIFF/WAVE header for 1-channel, 8000 Hz, 16-bit PCM: byte rate
     * 16000 and block align 2, followed by the data chunk length. For example, 32000 PCM bytes
     * give a RIFF size of 32036 and a total of 32044 bytes.
     */
    private static byte[] wav(byte[] pcm){
        byte[] output=new byte[pcm.length+44];System.arraycopy("RIFF".getBytes(),0,output,0,4);putLittleEndian(output,4,pcm.length+36,4);System.arraycopy("WAVEfmt ".getBytes(),0,output,8,8);putLittleEndian(output,16,16,4);putLittleEndian(output,20,1,2);putLittleEndian(output,22,1,2);putLittleEndian(output,24,8000,4);putLittleEndian(output,28,16000,4);putLittleEndian(output,32,2,2);putLittleEndian(output,34,16,2);System.arraycopy("data".getBytes(),0,output,36,4);putLittleEndian(output,40,pcm.length,4);System.arraycopy(pcm,0,output,44,pcm.length);return output;
    }

    /**
     * Anything other than 0 or 30 is shown in whole minutes, so 300 shows as 5m and 3600 as 60m.
     */
    private String burnLabel(){return burnSeconds==0?"room ends":burnSeconds==30?"30s":(burnSeconds/60)+"m";}

    /**
     * Enables or disables all input together. Losing the peer also discards any recording, stops
     * playback, hides typing and cancels the pending typing stop.
     */
    @Override public void ready(boolean value) {peerAuthenticated=value;if(composer!=null)composer.setEnabled(value);if(messageSend!=null)messageSend.setEnabled(value);if(photoButton!=null)photoButton.setEnabled(value);if(voiceButton!=null)voiceButton.setEnabled(value);if(securityBadge!=null){securityBadge.setText(value?(sessionVerified?"✓ Verified":"Verify keys"):"Waiting");securityBadge.setContentDescription(value?(sessionVerified?"Session verified":"Verify encrypted session"):"Waiting for encrypted peer");}if(!value){discardRecording=true;recordingGeneration++;stopRecording();stopPlayback();typing(false);handler.removeCallbacks(stopTyping);}updateEmptyState();}

    /**
     * A new safety number always clears verification and disables input until ready(true) arrives
     * again. It also closes an open safety dialog. A visible notice appears only if the earlier
     * session had been verified.
     */
    @Override public void security(String number) {boolean previouslyVerified=sessionVerified;if(!Objects.equals(safetyNumber,number)){sessionVerified=false;ready(false);safetyNumber=number;if(safetyDialog!=null)safetyDialog.dismiss();if(previouslyVerified&&roomVisible)systemMessage("Encryption keys changed. Compare the new safety code.");}if(securityBadge!=null)securityBadge.setText(peerAuthenticated?(sessionVerified?"✓ Verified":"Verify keys"):"Waiting");}

    /**
     * Captures the number shown. Confirming counts only if that number is still current and a peer
     * is still authenticated, so a key change during the dialog cannot be marked verified.
     */
    private void showSafetyCode(){
        if(!peerAuthenticated||safetyNumber==null){Toast.makeText(this,"Wait for an authenticated encrypted peer.",Toast.LENGTH_SHORT).show();return;}final String exactSafetyNumber=safetyNumber;safetyDialog=new AlertDialog.Builder(this).setTitle("Verify this session").setMessage(exactSafetyNumber+"\n\nCompare all 60 digits in person or using a separate trusted channel. These are session keys, not a permanent identity. Recheck after reconnecting.").setPositiveButton("All digits match",(d,w)->{if(!exactSafetyNumber.equals(safetyNumber)||!peerAuthenticated)return;sessionVerified=true;if(securityBadge!=null){securityBadge.setText("✓ Verified");securityBadge.setContentDescription("Session verified");}}).setNegativeButton("Close",null).create();safetyDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);safetyDialog.show();
    }

    /**
     * Releases every player's track without removing it, so messages stay playable after a later
     * tap.
     */
    private void stopPlayback() {
        for (VoiceMemoView player : voicePlayers.values()) player.releaseTrack();
    }

    /**
     * Tears down one message completely: preview, player, timer, deadline, tick, divider, row,
     * media bytes and bitmap.
     */
    private void expireMessage(String id){
        if(id.equals(previewMessageId))closePhotoPreview();
        VoiceMemoView voice=voicePlayers.remove(id);if(voice!=null)voice.dispose();
        Runnable task=expiryTasks.remove(id);if(task!=null)handler.removeCallbacks(task);
        expiryTimes.remove(id);deliveries.remove(id);View divider=messageDividers.remove(id);
        // A shared divider is removed only when no remaining message refers to it.
        if(divider!=null&&!messageDividers.containsValue(divider)){if(divider.getParent() instanceof ViewGroup)((ViewGroup)divider.getParent()).removeView(divider);if(currentTimeDivider==divider)currentTimeDivider=null;}
        ViewGroup row=messageRows.remove(id);if(row!=null){row.animate().cancel();clearViews(row);if(row.getParent() instanceof ViewGroup)((ViewGroup)row.getParent()).removeView(row);}
        byte[] media=messageMedia.remove(id);if(media!=null)Arrays.fill(media,(byte)0);
        Bitmap image=messageImages.remove(id);if(image!=null&&!image.isRecycled())image.recycle();
        // Grouping state is reset, so the next message never reshapes a bubble that may have been
        // removed.
        lastBubble=null;lastMessageAt=0;lastMessageSender=null;updateEmptyState();
    }

    /**
     * Recursively drops click listeners, text and images before detaching children, so removed
     * views keep no message content.
     */
    private void clearViews(View view) {
        view.setOnClickListener(null);
        if (view instanceof TextView) ((TextView) view).setText("");
        if (view instanceof ImageView) ((ImageView) view).setImageDrawable(null);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) clearViews(group.getChildAt(i));
            group.removeAllViews();
        }
    }

    /**
     * Dismisses every dialog and menu, invalidates recording, and expires every message before the
     * views are cleared and the chat fields nulled. This lets later callbacks see null views and
     * return early.
     */
    private void clearConversationMemory(){peerAuthenticated=false;closePhotoPreview();if(roomDialog!=null)roomDialog.dismiss();if(roomMenu!=null){roomMenu.dismiss();roomMenu=null;}handler.removeCallbacks(stopTyping);handler.removeCallbacks(hideTyping);discardRecording=true;recordingGeneration++;stopRecording();stopPlayback();for(String expired:new ArrayList<>(messageRows.keySet()))expireMessage(expired);if(composer!=null)composer.setText("");if(messages!=null)clearViews(messages);if(safetyDialog!=null){safetyDialog.dismiss();safetyDialog=null;}deliveries.clear();messages=null;composer=null;lastBubble=null;messageDividers.clear();currentTimeDivider=null;waitingCard=null;waitingTitle=null;waitingDescription=null;newMessages=null;typingView=null;composerRow=null;recordingBar=null;recordingTime=null;voicePlayers.clear();}

    private void coverChat() {
        // Only a visible room can be covered.
        if (!roomVisible || windowContainer == null) return;
        // The flag is set before anything else, so concurrent photo or voice threads stop sending
        // at once.
        privacyCovered = true; closePhotoPreview();
        if(roomDialog!=null)roomDialog.dismiss();
        if(roomMenu!=null)roomMenu.dismiss();
        handler.removeCallbacks(stopTyping);
        if(client!=null)client.sendTyping(false);
        discardRecording=true;recordingGeneration++;stopRecording();
        stopPlayback();
        if (safetyDialog != null) safetyDialog.dismiss();
        // When a cover is already attached, the teardown above still runs but no second cover is
        // added.
        if (privacyCover != null && privacyCover.getParent() != null) return;
        LinearLayout cover = new LinearLayout(this); cover.setOrientation(LinearLayout.VERTICAL);
        cover.setGravity(Gravity.CENTER); cover.setPadding(dp(24),dp(24),dp(24),dp(24)); cover.setBackgroundColor(BG);
        cover.setClickable(true); cover.setFocusable(true);
        cover.addView(label("Conversation locked", 24, TEXT_PRIMARY, true));space(cover,14);
        cover.addView(label("Unlock with your phone's screen lock to return.", 13, TEXT_SECONDARY, false));
        Button unlock = button("Unlock chat", true);
        // With a secure lock screen, the credential screen is launched with request 90. Without
        // one, the chat is revealed immediately after a warning toast.
        unlock.setOnClickListener(v -> { if (credentialPending) return;KeyguardManager keyManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);if (keyManager != null && keyManager.isDeviceSecure()) {Intent intent = keyManager.createConfirmDeviceCredentialIntent("Prirovel Chat", "Unlock your conversation");if (intent != null) {credentialPending = true;startActivityForResult(intent, 90); } else Toast.makeText(this, "Phone unlock is unavailable. Try again.", Toast.LENGTH_SHORT).show();} else {Toast.makeText(this, "No phone screen lock is set. This cover only hides your conversation.", Toast.LENGTH_LONG).show();revealChat();}});
        space(cover,20); cover.addView(unlock); privacyCover = cover;
        windowContainer.addView(privacyCover, new FrameLayout.LayoutParams(-1, -1));
        // Hides the chat underneath from accessibility services while covered.
        if (root != null) root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    private void revealChat() {
        // Expires every message whose deadline has already passed before the cover comes off, so
        // overdue content is never shown.
        long now=SystemClock.elapsedRealtime();for(String expired:new ArrayList<>(expiryTimes.keySet()))if(expiryTimes.get(expired)<=now)expireMessage(expired);
        // Restores the chat and its accessibility only after the overdue messages are gone.
        if(privacyCover!=null)windowContainer.removeView(privacyCover);privacyCover=null;privacyCovered=false;if(root!=null)root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }

    /**
     * Covers the chat before super.onPause(), so the conversation is hidden whenever the activity
     * leaves the foreground.
     */
    @Override protected void onPause() { coverChat(); super.onPause(); }
    /**
     * Recording is invalidated and memory cleared before the client and private connection are
     * shut down.
     */
    @Override protected void onDestroy() {discardRecording=true;recordingGeneration++;stopRecording();clearConversationMemory();client.shutdown();if(privateConnection!=null)privateConnection.close();super.onDestroy();}
}
