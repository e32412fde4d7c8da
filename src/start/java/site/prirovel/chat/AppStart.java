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

    /** Every text the activity's window shows, in order. */
    static List<String> texts(MainActivity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    static boolean shows(MainActivity activity, String text) {
        for (String shown : texts(activity)) if (shown.contains(text)) return true;
        return false;
    }

    static TextView button(MainActivity activity, String text) { return find(activity.getWindow().getDecorView(), text); }

    static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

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
