/*
 * Starts the bundled Tor service with a small client-only configuration and polls it until it can
 * carry traffic, then publishes its SOCKS port. `start` writes the torrc on a worker thread, binds
 * the service on the main thread and schedules a poll every two seconds. Each poll reads bootstrap
 * progress, circuit state and port, and `report` moves results to the main thread. There it
 * updates `TorTransport` and tells the listener only when readiness or the message changes.
 * `close` sets a flag that every later callback checks, stops polling and unbinds.
 */
package site.prirovel.chat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.torproject.jni.TorService;

/** Runs the bundled Tor service and reports when the private connection is ready. */
final class PrivateConnection implements AutoCloseable {
    interface Listener { void changed(boolean ready, String message); }

    /**
     * Matches a space-delimited PROGRESS=n token, e.g. "BOOTSTRAP PROGRESS=45 TAG=x" gives 45.
     */
    private static final Pattern PROGRESS = Pattern.compile("(?:^| )PROGRESS=(\\d+)(?: |$)");
    private final Context context;
    private final Listener listener;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A daemon thread runs the file write and every poll, keeping them off the main thread.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(work -> {
        Thread thread = new Thread(work, "private-connection");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Written on the main thread and read on the worker, so both are volatile.
     */
    private volatile TorService service;
    private volatile boolean closed;
    private boolean bound;
    /**
     * These fields are touched inside `report`'s main-thread posts, where they suppress repeated
     * listener calls.
     */
    private boolean wasReady;
    private String previous = "";
    private long started;

    PrivateConnection(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    void start() {
        started = SystemClock.elapsedRealtime();
        listener.changed(false, "Connecting to the private network…");
        worker.execute(() -> {
            try {
                File configuration = TorService.getTorrc(context);
                try (FileOutputStream output = new FileOutputStream(configuration)) {
                    // The torrc is written before binding so the service starts with an automatic
                    // SOCKS port and error-only logging.
                    output.write(("SocksPort auto\nHTTPTunnelPort 0\nClientOnly 1\nAvoidDiskWrites 1\nSafeLogging 1\nLog err stderr\n")
                            .getBytes(StandardCharsets.US_ASCII));
                }
                // `bindService` runs on the main looper and is skipped if `close` came first.
                ui.post(() -> {
                    if (closed) return;
                    try {
                        bound = context.bindService(new Intent(context, TorService.class), binding, Context.BIND_AUTO_CREATE);
                        if (!bound) report(0, "Private connection could not start. Reopen the app to retry.");
                    } catch (RuntimeException error) {
                        report(0, "Private connection could not start on this phone.");
                    }
                });
                // Polling begins 1 second later and repeats 2 seconds after each run ends; until
                // the binder arrives, polls report waiting.
                worker.scheduleWithFixedDelay(this::poll, 1, 2, TimeUnit.SECONDS);
            } catch (Exception | LinkageError error) {
                report(0, "Private connection could not start on this phone.");
            }
        });
    }

    private void poll() {
        if (closed) return;
        TorService current = service;
        try {
            // No service or no control connection yet means Tor is still starting, so 0% is shown.
            if (current == null || current.getTorControlConnection() == null) {
                report(0, waitingMessage(0));
                return;
            }
            int progress = bootstrapProgress(current.getInfo("status/bootstrap-phase"));
            String circuit = current.getInfo("status/circuit-established");
            int port = current.getSocksPort();
            // Ready requires all three: 100% bootstrap, an established circuit reported as "1",
            // and a positive SOCKS port.
            if (progress == 100 && circuit != null && "1".equals(circuit.trim()) && port > 0) {
                report(port, "Private connection ready · built-in Tor");
            } else {
                report(0, waitingMessage(progress));
            }
        } catch (RuntimeException error) {
            report(0, "Reconnecting to the private network…");
        }
    }

    /**
     * Clamps the number to 0–100; no match, null input or an integer overflow such as 99999999999
     * gives 0.
     */
    static int bootstrapProgress(String output) {
        Matcher matcher = PROGRESS.matcher(output == null ? "" : output);
        if (!matcher.find()) return 0;
        try { return Math.min(100, Math.max(0, Integer.parseInt(matcher.group(1)))); }
        catch (NumberFormatException ignored) { return 0; }
    }

    private String waitingMessage(int progress) {
        // After 90 seconds from `start`, the message changes to hint that the network may be
        // blocking Tor.
        if (SystemClock.elapsedRealtime() - started > 90_000) return "Still connecting · " + progress + "% · Check your internet. This network may block Tor.";
        return "Connecting privately · " + progress + "% · First connection can take a minute";
    }

    /**
     * Runs on the main thread, so `TorTransport` and the listener see results in order; a port of
     * 0 marks the connection unavailable.
     */
    private void report(int port, String message) {
        ui.post(() -> {
            if (closed) return;
            boolean ready = port > 0;
            if (ready) TorTransport.ready(port); else TorTransport.unavailable();
            // `TorTransport` is updated on every report, but the listener hears only changes,
            // since polls repeat every two seconds.
            if (ready != wasReady || !previous.equals(message)) {
                wasReady = ready;
                previous = message;
                listener.changed(ready, message);
            }
        });
    }

    /**
     * Disconnect and binding-death callbacks clear `service`, so the next poll reports waiting
     * instead of using a stale instance.
     */
    private final ServiceConnection binding = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            if (closed) return;
            service = ((TorService.LocalBinder) binder).getService();
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            service = null;
            report(0, "Private connection stopped. Reopen the app to reconnect.");
        }
        @Override public void onNullBinding(ComponentName name) { report(0, "Private connection could not start. Reopen the app to retry."); }
        @Override public void onBindingDied(ComponentName name) { service = null; report(0, "Private connection stopped. Reopen the app to reconnect."); }
    };

    /**
     * `closed` is set first so queued posts and a running poll return early; unbinding happens
     * only if the bind succeeded.
     */
    @Override public void close() {
        closed = true;
        worker.shutdownNow();
        TorTransport.unavailable();
        if (bound) {
            context.unbindService(binding);
            bound = false;
        }
        service = null;
    }
}
