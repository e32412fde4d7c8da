/*
 * Starts the app under Robolectric, its host here, and prints what its entry screen shows. The
 * host's part and no more: one Tor service per process (the stand-in in stubs/), registered for
 * the bind intent, since Robolectric hands a bound service a null binder; then MainActivity,
 * with the paused main looper run while PrivateConnection's worker thread polls. The relay and
 * update server stand-ins are up, so a room can be created from here.
 */
package site.prirovel.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.torproject.jni.TorService;

import example.relay.Relay;
import example.updates.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static final String READY = "Private connection ready · built-in Tor";

    /** One app process: the Tor service that its activities bind, and the activities started. */
    static final class Device implements AutoCloseable {
        final ServiceController<TorService> tor = Robolectric.buildService(TorService.class).create();
        final List<ActivityController<MainActivity>> started = new ArrayList<>();

        Device() {
            Application app = RuntimeEnvironment.getApplication();
            Intent bind = new Intent(app, TorService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, TorService.class), tor.get().onBind(bind));
        }

        /** Starts MainActivity as the launcher does and runs it until the private connection is ready. */
        MainActivity launch() {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            started.add(controller);
            MainActivity activity = controller.get();
            await(() -> shows(activity, READY) && button(activity, "Create Private Room").isEnabled()
                    && button(activity, "Join Private Room").isEnabled());
            return activity;
        }

        @Override public void close() {
            for (ActivityController<MainActivity> controller : started) controller.pause().stop().destroy();
            tor.destroy();
            TorTransport.unavailable();
        }
    }

    /** Runs the main looper until the condition holds, for 30 s at the most. */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("The app did not get there in 30 s");
            try { Thread.sleep(10); } catch (InterruptedException stop) { throw new AssertionError(stop); }
        }
    }

    /** The views shown under root, depth first. */
    static List<View> shown(View root) {
        List<View> out = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return out;
        out.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(shown(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    /** The first view shown under root of this type that passes the test, or null. */
    static <T extends View> T first(View root, Class<T> type, Predicate<T> test) {
        for (View view : shown(root)) if (type.isInstance(view) && test.test(type.cast(view))) return type.cast(view);
        return null;
    }

    /** Every text shown under root, in order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (View view : shown(root)) if (view instanceof TextView && ((TextView) view).length() > 0) out.add(((TextView) view).getText().toString());
        return out;
    }

    static List<String> texts(MainActivity activity) { return texts(activity.getWindow().getDecorView()); }

    static boolean shows(MainActivity activity, String text) {
        for (String shown : texts(activity)) if (shown.contains(text)) return true;
        return false;
    }

    /** The first text view under root whose text starts with label. */
    static TextView labelled(View root, String label) { return first(root, TextView.class, view -> view.getText().toString().startsWith(label)); }

    static TextView button(MainActivity activity, String label) { return labelled(activity.getWindow().getDecorView(), label); }

    @Test public void start() throws Exception {
        File served = Files.createTempDirectory("updates").toFile();
        Files.write(new File(served, "version.json").toPath(), ("{\"versionCode\":16,\"versionName\":\"2.11\",\"sha256\":\""
                + "0".repeat(64) + "\"}").getBytes(StandardCharsets.UTF_8));
        try (Relay relay = new Relay(); UpdateServer updates = new UpdateServer(served); Device device = new Device()) {
            MainActivity activity = device.launch();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            print("The app's entry screen:", activity);
            button(activity, "Create Private Room").performClick();
            await(() -> shows(activity, "Room is ready"));
            print("After tapping Create Private Room:", activity);
        }
    }

    private static void print(String title, MainActivity activity) {
        System.out.println(title);
        for (String text : texts(activity)) System.out.println("  " + text.replace('\n', ' '));
    }
}
