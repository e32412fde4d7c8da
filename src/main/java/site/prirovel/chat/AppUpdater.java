/*
 * Checks a fixed remote JSON manifest for a newer build of this app and, when asked, downloads,
 * checks and hands the APK to the system installer. checkForUpdate reads the manifest through the
 * OkHttpClient from TorTransport.requireClient, validates its fields and reports through
 * CheckCallback. The UpdateInfo it yields is the input to downloadAndInstall, which streams the
 * APK into the cache directory while hashing it, then checks hash, package name, version code and
 * signer before calling installApk. Network callbacks run on OkHttp threads, and their results are
 * posted to the main thread through the shared UI_HANDLER. validHash, matchesHash,
 * isTrustedDownloadUrl and hasTrustedSigner hold the checks both paths reuse.
 */
package site.prirovel.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * OTA self-update helper for Prirovel Chat Android.
 *
 * Flow:
 *  1. AppUpdater.checkForUpdate(context, callback) — fetches version.json,
 *     compares versionCode to the installed build.
 *  2. If newer, hands the caller the UpdateInfo via onUpdateAvailable().
 *  3. AppUpdater.downloadAndInstall(activity, UpdateInfo, listener) — downloads the APK
 *     with OkHttp, verifies it and fires ACTION_VIEW to hand it to the
 *     system package installer.
 */
public final class AppUpdater {

    // ── Configuration ──────────────────────────────────────────────────────
    public static final String UPDATE_MANIFEST_URL = "https://updates.example/version.json";
    /**
     * Upper size for the APK, 30 × 1024 × 1024 = 31,457,280 bytes. It is checked against the
     * declared Content-Length and again against the running byte count, since the header may be
     * absent (-1) or differ from the body.
     */
    private static final long MAX_APK_BYTES = 30L * 1024L * 1024L;
    /**
     * Lowercase hex SHA-256 of the one signing certificate a downloaded APK must carry.
     * hasTrustedSigner compares against it through matchesHash, so it must stay exactly 64 hex
     * characters or every signer check fails.
     */
    static final String RELEASE_CERT_SHA256 =
            "37ecbb9acbce7bcebc26e926bfca22011531d9d60a43860d67bf9a6cdab65ec0";
    /**
     * Main-looper handler shared by both network paths, so callback results reach the UI thread
     * even though OkHttp runs onResponse and onFailure on its own threads.
     */
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    // ── Public API ─────────────────────────────────────────────────────────

    public static String getLocalVersionName(Context ctx) {
        // Returns a fixed name and ignores ctx; this is the name handed to onUpToDate.
        return "2.11";
    }

    /**
     * Returns a fixed code and ignores ctx. Both the manifest comparison and the post-download
     * check count an update as newer only when its code exceeds this value.
     */
    public static long getLocalVersionCode(Context ctx) {
        return 16L;
    }

    /** Callback interface. All methods are called on the main thread. */
    public interface CheckCallback {
        /**
         * Receives only an info whose versionCode exceeds getLocalVersionCode and whose URL and
         * hash already passed isTrustedDownloadUrl and validHash.
         */
        void onUpdateAvailable(UpdateInfo info);
        void onUpToDate(String localVersionName);
        void onError(String message);
    }

    /** Bundle of remote version information. */
    public static final class UpdateInfo {
        /**
         * An int here while the local code is a long; downloadAndInstall requires the archive's
         * version code to equal it exactly.
         */
        public final int versionCode;
        public final String versionName;
        public final String downloadUrl;
        public final String notes;
        /**
         * Expected SHA-256 of the APK as 64 hex digits in either case; matchesHash compares the
         * downloaded file's digest against it.
         */
        public final String sha256;

        public UpdateInfo(int versionCode, String versionName, String downloadUrl, String notes, String sha256) {
            this.versionCode  = versionCode;
            this.versionName  = versionName;
            this.downloadUrl  = downloadUrl;
            this.notes        = notes;
            this.sha256       = sha256;
        }
    }

    /**
     * Asynchronously fetches version.json from UPDATE_MANIFEST_URL and calls
     * the correct callback method on the main thread.
     */
    public static void checkForUpdate(Context ctx, CheckCallback cb) {
        // no-cache makes caches on the way revalidate, so a stale copy of the manifest does not
        // hide a newer release.
        Request req = new Request.Builder()
                .url(UPDATE_MANIFEST_URL)
                .header("Cache-Control", "no-cache")
                .build();
        final OkHttpClient client;
        try {
            // requireClient either supplies the client or throws. The failure is posted rather
            // than called directly, so onError still arrives on the main thread as CheckCallback
            // states.
            client = TorTransport.requireClient();
        } catch (IOException e) {
            UI_HANDLER.post(() -> cb.onError(e.getMessage()));
            return;
        }
        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The underlying IOException is dropped; the user sees one fixed message for any
                // connection failure.
                UI_HANDLER.post(() -> cb.onError("Private connection unavailable. Please wait and try again."));
            }

            @Override
            public void onResponse(Call call, Response resp) throws IOException {
                try (resp) {
                    // resp.request() is the last request after any redirects, so a redirect to
                    // anything but the exact manifest URL is rejected here, as is a non-2xx
                    // status.
                    if (!resp.isSuccessful()
                            || !UPDATE_MANIFEST_URL.equals(resp.request().url().toString())) {
                        throw new IOException("Untrusted update response");
                    }
                    ResponseBody rawBody = resp.body();
                    // contentLength() is -1 when no length is declared, so this only rejects a
                    // declared length above 64 KiB; the read loop below enforces the same cap for
                    // undeclared lengths.
                    if (rawBody == null || rawBody.contentLength() > 65536) {
                        throw new IOException("Invalid metadata length");
                    }
                    String body;
                    try (InputStream input = rawBody.byteStream();
                         MemoryBuffer buffer = new MemoryBuffer()) {
                        byte[] chunk = new byte[4096];
                        int read;
                        while ((read = input.read(chunk)) != -1) {
                            // Checked before writing, so the buffer never holds more than 65,536
                            // bytes; for example, 63,000 buffered plus a 4,096-byte read gives
                            // 67,096 and fails.
                            if (buffer.size() + read > 65536) {
                                throw new IOException("Metadata too large");
                            }
                            buffer.write(chunk, 0, read);
                        }
                        byte[] bytes = buffer.toByteArray();
                        buffer.wipe();
                        body = new String(bytes, StandardCharsets.UTF_8);
                    }

                    JSONObject json = new JSONObject(body);

                    // Missing fields fall back to defaults. A versionCode of 0 or an empty
                    // versionName or sha256 fails the check below, while a missing downloadUrl
                    // falls back to the one address isTrustedDownloadUrl accepts.
                    int    remoteCode    = json.optInt("versionCode", 0);
                    String remoteName    = json.optString("versionName", "");
                    String downloadUrl   = json.optString("downloadUrl", "https://updates.example/Prirovel-Chat-Android.apk");
                    String notes         = json.optString("notes", "New features and security improvements.");
                    String sha256        = json.optString("sha256", "");
                    // Every field that later drives a download is validated here, so
                    // onUpdateAvailable only ever receives values that also pass the checks
                    // downloadAndInstall repeats.
                    if (remoteCode < 1 || remoteName.isEmpty()
                            || !isTrustedDownloadUrl(downloadUrl) || !validHash(sha256)) {
                        UI_HANDLER.post(() -> cb.onError("Invalid update metadata"));
                        return;
                    }

                    long localCode = getLocalVersionCode(ctx);
                    String localName = getLocalVersionName(ctx);
                    // Strictly greater: remote 17 against local 16 offers the update, while 16 or
                    // lower reports up to date, so an older remote build is never offered.
                    if (remoteCode > localCode) {
                        UpdateInfo info = new UpdateInfo(remoteCode, remoteName, downloadUrl, notes, sha256);
                        UI_HANDLER.post(() -> cb.onUpdateAvailable(info));
                    } else {
                        UI_HANDLER.post(() -> cb.onUpToDate(localName));
                    }
                } catch (Exception e) {
                    UI_HANDLER.post(() -> cb.onError("Invalid update metadata format"));
                }
            }
        });
    }

    // ── Download + install ─────────────────────────────────────────────────

    /** Progress / completion callbacks. */
    public interface DownloadListener {
        void onProgress(int percent);   // 0–100
        void onComplete(File apkFile);
        void onError(String message);
    }

    /**
     * Downloads the APK file using OkHttp, checks its hash, package, version
     * and signer and, upon success, fires ACTION_VIEW to hand it to the
     * Android package installer.
     */
    public static void downloadAndInstall(Activity activity, UpdateInfo info, DownloadListener listener) {
        // This check runs on the caller's thread and calls onError directly, unlike the later
        // errors, which are posted. It repeats the manifest checks because UpdateInfo is public
        // and can be built by hand.
        if (info == null || !isTrustedDownloadUrl(info.downloadUrl) || !validHash(info.sha256)) {
            listener.onError("Update download address is not trusted");
            return;
        }
        Request req = new Request.Builder().url(info.downloadUrl).header("Cache-Control", "no-cache").build();
        final OkHttpClient client;
        try {
            client = TorTransport.requireClient();
        } catch (IOException e) {
            UI_HANDLER.post(() -> listener.onError(e.getMessage()));
            return;
        }

        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                UI_HANDLER.post(() -> listener.onError("Failed to download update"));
            }

            @Override
            public void onResponse(Call call, Response resp) throws IOException {
                // Runs before the status check, so a redirect away from the one accepted APK
                // address is reported as such even when the final response is an error.
                if (!isTrustedDownloadUrl(resp.request().url().toString())) {
                    // Every early return closes resp to release the connection; the body is not
                    // read on these paths.
                    resp.close();
                    UI_HANDLER.post(() -> listener.onError("Update download was redirected to an untrusted address"));
                    return;
                }
                if (!resp.isSuccessful()) {
                    resp.close();
                    UI_HANDLER.post(() -> listener.onError("Server error downloading update: HTTP " + resp.code()));
                    return;
                }

                ResponseBody responseBody = resp.body();
                if (responseBody == null) {
                    resp.close();
                    UI_HANDLER.post(() -> listener.onError("Empty download body"));
                    return;
                }

                // -1 when the server sends no length; in that case only the running count in the
                // loop enforces MAX_APK_BYTES, and no progress is reported.
                final long totalBytes = responseBody.contentLength();
                if (totalBytes > MAX_APK_BYTES) {
                    resp.close();
                    UI_HANDLER.post(() -> listener.onError("Update file is too large"));
                    return;
                }

                // Create a private temporary file under app cache directory
                final File cacheDir = new File(activity.getCacheDir(), "updates");
                // mkdirs only runs when the directory is missing, so a false return means it could
                // not be created.
                if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                    resp.close();
                    UI_HANDLER.post(() -> listener.onError("Cannot open private update directory"));
                    return;
                }
                // The fixed name means each download replaces the file from the previous one.
                final File destFile = new File(cacheDir, "Prirovel-Chat-Update.apk");
                final MessageDigest digest;
                try {
                    digest = MessageDigest.getInstance("SHA-256");
                } catch (Exception e) {
                    resp.close();
                    UI_HANDLER.post(() -> listener.onError("Cannot check update integrity"));
                    return;
                }
                // Removes a file left by an earlier attempt before the new one is written.
                if (destFile.exists()) destFile.delete();

                try (InputStream is = responseBody.byteStream();
                     FileOutputStream fos = new FileOutputStream(destFile)) {
                    byte[] buf = new byte[8192];
                    int count;
                    long downloaded = 0;
                    int lastPct = -1;
                    while ((count = is.read(buf)) != -1) {
                        // Hashing the same bytes as they are written means the digest covers
                        // exactly the file on disk, with no second read.
                        digest.update(buf, 0, count);
                        fos.write(buf, 0, count);
                        downloaded += count;
                        // Checked after each chunk is written, so an oversized body stops at most
                        // one 8 KiB chunk past the cap, and the catch below then deletes the file.
                        if (downloaded > MAX_APK_BYTES) {
                            throw new IOException("Update file is too large");
                        }
                        if (totalBytes > 0) {
                            // Multiplying before dividing keeps precision in integer math; for
                            // example, 819,200 of 2,000,000 bytes gives 81,920,000 / 2,000,000 =
                            // 40. Posting only on change keeps main-thread posts to roughly one
                            // per percent.
                            int pct = (int) (downloaded * 100 / totalBytes);
                            if (pct != lastPct) {
                                lastPct = pct;
                                UI_HANDLER.post(() -> listener.onProgress(pct));
                            }
                        }
                    }
                    fos.flush();
                } catch (Exception e) {
                    // Any read or write failure deletes the partial file, so installApk never
                    // receives a truncated APK.
                    resp.close();
                    destFile.delete();
                    UI_HANDLER.post(() -> listener.onError("Error saving update file: " + e.getMessage()));
                    return;
                }
                resp.close();

                // digest() completes the running hash. On a mismatch the file is deleted, so only
                // an APK with the advertised hash stays in the cache.
                if (!matchesHash(digest.digest(), info.sha256)) {
                    destFile.delete();
                    UI_HANDLER.post(() -> listener.onError("Update checksum mismatch"));
                    return;
                }

                // Chosen to match what hasTrustedSigner reads: signingInfo on API 28 and later,
                // the older signatures array before that.
                int signatureFlag = Build.VERSION.SDK_INT >= 28
                        ? PackageManager.GET_SIGNING_CERTIFICATES
                        : PackageManager.GET_SIGNATURES;
                PackageInfo archiveInfo = activity.getPackageManager()
                        .getPackageArchiveInfo(destFile.getAbsolutePath(), signatureFlag);
                // -1 when the archive cannot be parsed. API 28 and later use getLongVersionCode;
                // older releases only offer the int versionCode.
                long archiveCode = archiveInfo == null ? -1
                        : Build.VERSION.SDK_INT >= 28 ? archiveInfo.getLongVersionCode()
                        : archiveInfo.versionCode;
                // The APK must name this app's package, carry exactly the advertised versionCode,
                // be newer than the installed build and have the one expected signer. Any failure
                // deletes the file.
                if (archiveInfo == null || !activity.getPackageName().equals(archiveInfo.packageName)
                        || archiveCode != info.versionCode || archiveCode <= getLocalVersionCode(activity)
                        || !hasTrustedSigner(archiveInfo)) {
                    destFile.delete();
                    UI_HANDLER.post(() -> listener.onError("Downloaded update does not match the advertised app version"));
                    return;
                }

                // ── Trigger installer on main thread ────────────────────
                UI_HANDLER.post(() -> {
                    // onComplete runs before the installer launches, and both run on the main
                    // thread, where installApk's Toast and startActivity calls belong.
                    listener.onComplete(destFile);
                    installApk(activity, destFile);
                });
            }
        });
    }

    static boolean validHash(String value) {
        // Accepts exactly 64 hex digits in either case, the length of a SHA-256 digest in hex;
        // null or any other character fails.
        return value != null && value.matches("[a-fA-F0-9]{64}");
    }

    static boolean matchesHash(byte[] actual, String expectedHex) {
        if (!validHash(expectedHex)) {
            return false;
        }
        // Two hex digits per byte; for example, "ff" parses to 255 and casts to byte -1, the same
        // form MessageDigest produces.
        byte[] expected = new byte[32];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = (byte) Integer.parseInt(expectedHex.substring(i * 2, i * 2 + 2), 16);
        }
        // isEqual returns false when the lengths differ, so a digest that is not 32 bytes never
        // matches.
        return MessageDigest.isEqual(actual, expected);
    }

    static boolean hasTrustedSigner(PackageInfo info) {
        try {
            Signature[] signatures;
            // When signingInfo is absent, even on API 28 and later, the code falls back to the
            // signatures array.
            if (Build.VERSION.SDK_INT >= 28 && info.signingInfo != null) {
                signatures = info.signingInfo.getApkContentsSigners();
            } else {
                signatures = info.signatures;
            }
            // Exactly one signer is required. No signatures, several signers or any exception
            // while hashing all lead to false.
            if (signatures != null && signatures.length == 1) {
                // Hashes the encoded certificate bytes, the same form RELEASE_CERT_SHA256 is
                // compared in.
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
                return matchesHash(digest, RELEASE_CERT_SHA256);
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    static boolean isTrustedDownloadUrl(String value) {
        try {
            URI uri = new URI(value);
            // Accepts only https on the fixed host, with the default port or 443 and the exact
            // path; any user info, query or fragment fails. A null or malformed string makes the
            // URI constructor throw, which returns false.
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "updates.example".equalsIgnoreCase(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && "/Prirovel-Chat-Android.apk".equals(uri.getPath())
                    && uri.getUserInfo() == null
                    && uri.getFragment() == null
                    && uri.getQuery() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void installApk(Activity activity, File apkFile) {
        // Checked because installApk is public and may be called again after the settings detour
        // below.
        if (apkFile == null || !apkFile.exists()) {
            Toast.makeText(activity, "Update file not found", Toast.LENGTH_SHORT).show();
            return;
        }

        // Check if unknown sources are allowed on Android 8+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8 and later, installing needs this app's unknown-sources permission.
            // Without it, the user is sent to that settings page and this call returns without
            // installing, so installApk has to be called again.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                // Direct user to settings to allow unknown source installation
                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                settingsIntent.setData(Uri.parse("package:" + activity.getPackageName()));
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(settingsIntent);
                Toast.makeText(activity, "Enable 'Allow from this source', then tap Install Update again.", Toast.LENGTH_LONG).show();
                return;
            }
        }

        try {
            // Use FileProvider so the system package installer can read the file
            // from the app's own cache directory.
            Uri apkUri = FileProvider.getUriForFile(
                    activity,
                    "site.prirovel.chat.fileprovider",
                    apkFile
            );
            // The authority must match the FileProvider declared for the app, and its paths must
            // cover the file's directory; otherwise getUriForFile throws and the catch below shows
            // a toast.
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI without needing storage
            // access.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(installIntent);
        } catch (Exception e) {
            Toast.makeText(activity, "Could not open installer: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
