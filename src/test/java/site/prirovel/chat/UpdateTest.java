/*
 * Robolectric tests of the in-app update flow: most tests write a version.json, and sometimes an
 * APK, into a temporary folder that UpdateServer serves, launch MainActivity through
 * AppStart.Device, and check the toasts, banner text and button states that follow. The manifest
 * check, the checksum and signer gates on a download, and the installer hand-off are driven
 * through the UI. The URL, hash and signer rules of AppUpdater are also called directly. serve and
 * close give each test a fresh folder and server, and the redirect test must put a server back
 * before close runs.
 */
package site.prirovel.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import example.StubServer;
import example.updates.UpdateServer;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The single download address that the trust test expects AppUpdater to accept; case, port,
     * path and query variants of it are checked against it.
     */
    private static final String APK = "https://updates.example/Prirovel-Chat-Android.apk";
    /**
     * Folder whose version.json and Prirovel-Chat-Android.apk the update server returns, so a test
     * changes what the app sees by rewriting these files.
     */
    private File served;
    private UpdateServer server;
    private final AppStart.Device device = new AppStart.Device();

    /**
     * A new temporary folder and server per test, so no manifest or APK carries over from an
     * earlier test.
     */
    @Before public void serve() throws Exception {
        served = Files.createTempDirectory("served").toFile();
        server = new UpdateServer(served);
    }

    /**
     * The device is closed before the server it may still be talking to.
     */
    @After public void close() throws Exception {
        device.close();
        server.close();
    }

    /**
     * versionName and notes are fixed, so only the version code and hash vary between tests; with
     * a null apk no APK file is written and the server answers 404 for it.
     */
    private void publish(int code, String sha256, byte[] apk) throws Exception {
        Files.write(new File(served, "version.json").toPath(), ("{\"versionCode\":" + code + ",\"versionName\":\"2.12\",\"notes\":\"Faster rooms.\",\"sha256\":\""
                + sha256 + "\"}").getBytes(StandardCharsets.UTF_8));
        if (apk != null) Files.write(new File(served, "Prirovel-Chat-Android.apk").toPath(), apk);
    }

    /**
     * Lowercase hex of the SHA-256 digest, 64 characters; %02x formats a negative byte as its
     * unsigned value, so -1 gives "ff".
     */
    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static void awaitToast(String text) { AppStart.await(() -> text.equals(ShadowToast.getTextOfLatestToast())); }

    /** Starts the app; the silent check on its first ready connection shows the update banner. */
    private MainActivity launchWithBanner() {
        MainActivity activity = device.launch();
        AppStart.await(() -> AppStart.shows(activity, "✦ UPDATE READY"));
        return activity;
    }

    /**
     * The test expects version code 16 to read as not newer than the running v2.11 build, and 17
     * to read as newer; "ab" repeated 32 times is a well-formed 64-character hash that matches no
     * data.
     */
    @Test public void versionLineReportsUpToDateOrInvalidMetadata() throws Exception {
        publish(16, "ab".repeat(32), null);
        MainActivity activity = device.launch();
        AppStart.button(activity, "v2.11").performClick();
        awaitToast("Prirovel Chat is up to date (v2.11)");
        // A newer version with a malformed hash must be reported as invalid and must not raise the
        // banner.
        publish(17, "not a hash", null);
        AppStart.button(activity, "v2.11").performClick();
        awaitToast("Invalid update metadata");
        assertFalse(AppStart.shows(activity, "✦ UPDATE READY"));
    }

    @Test public void firstReadyConnectionShowsTheUpdateBanner() throws Exception {
        publish(17, "ab".repeat(32), null);
        MainActivity activity = launchWithBanner();
        // Both the versionName and the notes in the banner come from the published manifest.
        assertTrue(AppStart.shows(activity, "v2.12") && AppStart.shows(activity, "Faster rooms."));
    }

    @Test public void downloadWithAnotherHashIsRefusedAndCanBeRetried() throws Exception {
        // 200,000 bytes from a fixed seed give the same APK on every run, and its hash cannot
        // equal the published one.
        byte[] apk = new byte[200_000];
        new Random(7).nextBytes(apk);
        publish(17, "ab".repeat(32), apk);
        MainActivity activity = launchWithBanner();
        TextView install = AppStart.button(activity, "Install Update");
        // Collects every text the install button shows, so the progress steps can be checked after
        // the download ends.
        List<String> shown = new ArrayList<>();
        install.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable text) { shown.add(text.toString()); }
        });
        install.performClick();
        awaitToast("Update checksum mismatch");
        // More than three texts, one of them 100%, shows that progress was reported and that the
        // checksum was checked only after the full download.
        assertTrue(shown.toString(), shown.size() > 3 && shown.contains("Downloading 100%…"));
        assertTrue(install.isEnabled() && install.getText().toString().startsWith("Retry Update"));
    }

    @Test public void updateBuiltHereFailsThePinnedSigner() throws Exception {
        // A real APK named by the update.apk system property, published with its true hash so that
        // it passes the checksum and only the signer check can refuse it.
        byte[] apk = Files.readAllBytes(new File(System.getProperty("update.apk")).toPath());
        publish(17, sha256(apk), apk);
        MainActivity activity = launchWithBanner();
        AppStart.button(activity, "Install Update").performClick();
        awaitToast("Downloaded update does not match the advertised app version");
        // A refused download must not be left in the cache.
        assertFalse(new File(activity.getCacheDir(), "updates/Prirovel-Chat-Update.apk").exists());
    }

    @Test public void installerGetsTheApkThroughTheFileProvider() throws Exception {
        MainActivity activity = device.launch();
        File apk = new File(activity.getCacheDir(), "updates/Prirovel-Chat-Update.apk");
        apk.getParentFile().mkdirs();
        // One byte is enough, because installApk is only expected to hand the file on, not read
        // it.
        Files.write(apk.toPath(), new byte[]{1});
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        AppUpdater.installApk(activity, apk);
        // getNextStartedActivity takes each started intent off the queue, so the next call sees
        // only the settings intent.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse("content://site.prirovel.chat.fileprovider/updates/Prirovel-Chat-Update.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Without the read grant the installer could not open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Without permission to install packages, the test expects the unknown-sources settings
        // screen for this package instead of the installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        AppUpdater.installApk(activity, apk);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:site.prirovel.chat"), settings.getData());

        AppUpdater.installApk(activity, new File(apk.getParentFile(), "missing.apk"));
        assertEquals("Update file not found", ShadowToast.getTextOfLatestToast());
    }

    @Test public void onlyTheOneUpdateAddressAndWellFormedHashesAreTrusted() throws Exception {
        assertTrue(AppUpdater.isTrustedDownloadUrl(APK));
        // Scheme and host are expected to be compared without case, and the default port 443 to be
        // accepted when written out.
        assertTrue(AppUpdater.isTrustedDownloadUrl("HTTPS://UPDATES.EXAMPLE:443/Prirovel-Chat-Android.apk"));
        assertFalse(AppUpdater.isTrustedDownloadUrl("http://updates.example/Prirovel-Chat-Android.apk"));
        assertFalse(AppUpdater.isTrustedDownloadUrl("https://updates.example:8443/Prirovel-Chat-Android.apk"));
        // The path must match in case, unlike the host.
        assertFalse(AppUpdater.isTrustedDownloadUrl("https://updates.example/prirovel-chat-android.apk"));
        assertFalse(AppUpdater.isTrustedDownloadUrl(APK + "?v=2"));
        assertFalse(AppUpdater.isTrustedDownloadUrl("https://user@updates.example/Prirovel-Chat-Android.apk"));
        assertFalse(AppUpdater.isTrustedDownloadUrl(null));

        byte[] digest = MessageDigest.getInstance("SHA-256").digest(new byte[]{1});
        String hex = sha256(new byte[]{1});
        assertTrue(AppUpdater.validHash(hex.toUpperCase()) && AppUpdater.matchesHash(digest, hex.toUpperCase()));
        // The first value is 63 characters long; the second is 64 characters with a non-hex
        // letter, so both length and alphabet are checked.
        assertFalse(AppUpdater.validHash(hex.substring(1)) || AppUpdater.validHash(hex.substring(1) + "g"));
        // A 31-byte digest must not match, even when the hash given is well formed.
        assertFalse(AppUpdater.matchesHash(new byte[31], hex));
        assertFalse(AppUpdater.matchesHash(digest, "ab".repeat(32)));
    }

    @Test public void signerMustBeExactlyThePinnedOne() {
        PackageInfo info = new PackageInfo();
        // A PackageInfo with no signatures is refused, as are two signers and one signer with
        // other bytes.
        assertFalse(AppUpdater.hasTrustedSigner(info));
        info.signatures = new Signature[]{new Signature(new byte[]{1}), new Signature(new byte[]{2})};
        assertFalse(AppUpdater.hasTrustedSigner(info));
        info.signatures = new Signature[]{new Signature(new byte[]{1})};
        assertFalse(AppUpdater.hasTrustedSigner(info));
    }

    @Test public void manifestRedirectedElsewhereIsRefused() throws Exception {
        // The update server is closed first, so that the redirecting server can take over the
        // updates.example route.
        server.close();
        MockWebServer redirecting = StubServer.start("updates.example", new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                // Every request, the manifest included, gets a redirect to another path on the
                // same host; the test expects this to end in a format error and not in metadata
                // read from the new address.
                return new MockResponse().setResponseCode(302).setHeader("Location", "https://updates.example/other.json");
            }
        });
        try {
            MainActivity activity = device.launch();
            AppStart.button(activity, "v2.11").performClick();
            awaitToast("Invalid update metadata format");
        } finally {
            redirecting.shutdown();
            // A live server is put back, because close shuts it down after the test.
            server = new UpdateServer(served);
        }
    }
}
