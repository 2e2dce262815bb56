/*
 * Checks two HTTPS manifests for a newer build of this app, offers it in a dialog, downloads the
 * APK into the cache and hands it to the Android package installer after verifying it. Control
 * runs from check to a background readRelease, then a UI dialog, a download thread,
 * startInstallation, a verifyAndInstall thread and finally the installer intent, with each UI step
 * posted back through runOnUiThread. The static flags checking and downloading make overlapping
 * checks and downloads return early. SharedPreferences keep the last check time and a postponed
 * version. When install permission is missing, the APK and its release wait in static fields until
 * a later check call finds the permission granted.
 */
package com.aldazo.messenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class OrionUpdateChecker {
    private static final String PACKAGE = "com.aldazo.messenger";
    /**
     * Lowercase hex SHA-256 of the single signing certificate; the manifest's signerSha256 must
     * match it ignoring case, while validApk compares it to hex output exactly.
     */
    private static final String CERT_SHA256 = "d9a56cc856b269354d72176d11332ea48b01c1d7bd2f3e4dd5ba34652b1f7c76";
    private static final String HOST = "update-server.example";
    private static final String LEGACY_HOST = "legacy-server.example";
    private static final String MANIFEST = "https://" + HOST + "/android-update.json";
    private static final String FALLBACK_MANIFEST = "https://" + LEGACY_HOST + "/android-update.json";
    /**
     * 15 minutes, or 900,000 ms, between automatic checks; checkNow ignores it.
     */
    private static final long CHECK_INTERVAL = 15L * 60L * 1000L;
    /**
     * 4 hours, or 14,400,000 ms, during which check does not offer a version the user postponed
     * again.
     */
    private static final long DISMISS_INTERVAL = 4L * 60L * 60L * 1000L;
    /**
     * 20 MiB, or 20,971,520 bytes; caps both the Content-Length header and the bytes actually
     * read.
     */
    private static final long MAX_APK = 20L * 1024L * 1024L;
    /**
     * Byte cap on a manifest body; reading aborts as soon as the next chunk would pass it.
     */
    private static final int MAX_JSON = 8192;
    /**
     * Set while a manifest check runs and cleared in its finally block; together with downloading,
     * it makes overlapping calls return early.
     */
    private static boolean checking;
    private static boolean downloading;
    /**
     * Verified APK and its release, held from the moment startInstallation finds no install
     * permission until a later check finds it granted; both are always set and cleared together.
     */
    private static File awaitingPermission;
    private static Release awaitingRelease;

    private OrionUpdateChecker() {}

    /**
     * Automatic check that respects CHECK_INTERVAL and the postponement window.
     */
    static void check(Activity activity) {
        check(activity, false);
    }

    /**
     * User-triggered check that skips both time gates and reports the up-to-date, busy and failure
     * cases with toasts.
     */
    static void checkNow(Activity activity) {
        check(activity, true);
    }

    private static void check(Activity activity, boolean force) {
        // A pending install takes priority over a new check; the fields are cleared before the
        // dialog, so the prompt appears once even if the user picks the negative button.
        if (awaitingPermission != null && awaitingRelease != null && canRequestInstall(activity)) {
            File ready = awaitingPermission;
            Release release = awaitingRelease;
            awaitingPermission = null;
            awaitingRelease = null;
            new AlertDialog.Builder(activity)
                .setTitle("Atualização pronta")
                .setMessage("A versão " + release.name + " já foi baixada. Deseja continuar a instalação pelo Android?")
                .setPositiveButton("Continuar", (ignored, which) -> verifyAndInstall(activity, ready, release))
                .setNegativeButton("Depois", null)
                .show();
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences("orion_native", Activity.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long last = prefs.getLong("updater_v2_last_check", 0L);
        // When busy, only a forced check tells the user, and the stored timestamp is left alone.
        if (checking || downloading) {
            if (force && ready(activity)) Toast.makeText(activity, "A verificação ou download já está em andamento.", Toast.LENGTH_SHORT).show();
            return;
        }
        // now >= last makes a clock set backwards run the check instead of waiting. Example: last
        // 1,000,000 and now 1,600,000 give 600,000 < 900,000, so it returns.
        if (!force && now >= last && now - last < CHECK_INTERVAL) return;
        checking = true;
        // The time is stored before the network call, so a failing check still waits a full
        // interval before the next automatic try.
        prefs.edit().putLong("updater_v2_last_check", now).apply();
        new Thread(() -> {
            try {
                Release release = readRelease(activity);
                // Null means no server offered a version above the installed one, or one server
                // failed while the other had nothing newer.
                if (release == null) {
                    if (force) activity.runOnUiThread(() -> {
                        if (ready(activity)) Toast.makeText(activity, "Seu ORION Órbita já está na versão mais recente.", Toast.LENGTH_LONG).show();
                    });
                    return;
                }
                long dismissedCode = prefs.getLong("updater_v2_dismiss_code", 0L);
                long dismissedAt = prefs.getLong("updater_v2_dismiss_at", 0L);
                // The postponement applies only to the same versionCode; a higher code is offered
                // at once. Example: code 42 postponed at 1,000,000 and checked at 4,600,000 gives
                // 3,600,000 < 14,400,000, so it stays hidden, while code 43 would show.
                if (!force && dismissedCode == release.code && now >= dismissedAt && now - dismissedAt < DISMISS_INTERVAL) return;
                activity.runOnUiThread(() -> {
                    // The activity may have finished while the thread ran, so the dialog is
                    // skipped in that case.
                    if (!ready(activity)) return;
                    new AlertDialog.Builder(activity)
                        .setTitle("Nova atualização do ORION")
                        .setMessage("Versão " + release.name + " disponível. O ORION pode baixar o APK dentro do aplicativo e abrir a instalação oficial do Android. Não será necessário desinstalar ou apagar suas conversas.")
                        .setPositiveButton("Baixar e atualizar", (ignored, which) -> download(activity, release))
                        .setNegativeButton("Depois", (ignored, which) -> prefs.edit()
                            .putLong("updater_v2_dismiss_code", release.code)
                            .putLong("updater_v2_dismiss_at", System.currentTimeMillis())
                            .apply())
                        .show();
                });
            } catch (Exception e) {
                Log.d("OrionUpdate", "Não foi possível consultar uma atualização.");
                if (force) activity.runOnUiThread(() -> {
                    if (ready(activity)) Toast.makeText(activity, "Não foi possível consultar as atualizações. Tente novamente.", Toast.LENGTH_LONG).show();
                });
            } finally {
                // Runs on the worker thread after every outcome, including the early returns
                // above.
                checking = false;
            }
        }, "orion-update-check").start();
    }

    /**
     * Queries both manifests on every call, so one server failing does not block an update found
     * on the other.
     */
    private static Release readRelease(Activity activity) throws Exception {
        Release official = null;
        Exception officialError = null;
        try {
            official = readReleaseAt(activity, MANIFEST);
        } catch (Exception e) {
            officialError = e;
        }

        Release fallback = null;
        Exception fallbackError = null;
        try {
            fallback = readReleaseAt(activity, FALLBACK_MANIFEST);
        } catch (Exception e) {
            fallbackError = e;
        }

        if (official != null && fallback != null) {
            // Quando ambos respondem, vale a versão mais recente.
            return official.code >= fallback.code ? official : fallback;
        }
        if (official != null) return official;
        if (fallback != null) return fallback;
        // Throws only when both requests failed; one failure plus one up-to-date answer counts as
        // nothing new.
        if (officialError != null && fallbackError != null) {
            throw new IOException("Nenhum servidor de atualizações respondeu", officialError);
        }
        return null;
    }

    /**
     * Fetches one manifest and returns a Release only if it passes every check and is newer than
     * the installed build; otherwise it returns null or throws IOException.
     */
    private static Release readReleaseAt(Activity activity, String manifestUrl) throws Exception {
        HttpURLConnection connection = openHttps(Uri.parse(manifestUrl), "application/json");
        try {
            // Redirects are disabled in openHttps, so a 3xx answer also ends here as an error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[2048];
                for (int read; (read = input.read(buffer)) != -1;) {
                    // Example: 6,200 bytes already read plus a 2,048-byte chunk makes 8,248 >
                    // 8,192, so reading stops with an error.
                    if (out.size() + read > MAX_JSON) throw new IOException("Manifesto grande demais");
                    out.write(buffer, 0, read);
                }
            }
            JSONObject object = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            if (!PACKAGE.equals(object.optString("applicationId"))) throw new IOException("Pacote incorreto");
            if (!CERT_SHA256.equalsIgnoreCase(object.optString("signerSha256"))) throw new IOException("Assinatura incorreta");
            long code = object.optLong("versionCode", 0);
            String name = object.optString("versionName", "");
            String digest = object.optString("apkSha256", "").toLowerCase(Locale.ROOT);
            Uri url = Uri.parse(object.optString("downloadUrl", ""));
            // versionCode must fit in an int, versionName must look like 1.2.3, apkSha256 must be
            // 64 hex digits after lowercasing, and the download URL must name this exact version.
            if (code <= 0 || code > Integer.MAX_VALUE || !name.matches("[0-9]+\\.[0-9]+\\.[0-9]+") || !digest.matches("[0-9a-f]{64}") || !validDownload(url, code)) {
                throw new IOException("Manifesto de atualização inválido");
            }
            // An up-to-date answer is not an error, so readRelease can still use the other server.
            if (code <= versionCode(activity)) return null;
            return new Release(code, name, url, digest);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Only configures the connection; the request goes out when the caller reads the response
     * code.
     */
    private static HttpURLConnection openHttps(Uri url, String accept) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        // With redirects off, the connection cannot move to a host that validDownload did not
        // accept.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(25000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", accept);
        connection.setRequestProperty("Cache-Control", "no-cache");
        return connection;
    }

    /**
     * Accepts only an https URL on one of the two hosts, with no port, user info, query or
     * fragment, and with the version code in its path; for code 42 the path must be
     * /downloads/orion-messenger-v42.apk.
     */
    private static boolean validDownload(Uri uri, long code) {
        return "https".equals(uri.getScheme())
            && (HOST.equals(uri.getHost()) || LEGACY_HOST.equals(uri.getHost()))
            && uri.getPort() == -1
            && ("/downloads/orion-messenger-v" + code + ".apk").equals(uri.getPath())
            && uri.getUserInfo() == null
            && uri.getQuery() == null
            && uri.getFragment() == null;
    }

    /**
     * Guard used before each dialog or toast, because callbacks arrive after background work.
     */
    private static boolean ready(Activity activity) { return !activity.isFinishing() && !activity.isDestroyed(); }

    /**
     * Streams the APK into cache/updates and hashes it as it goes, behind a cancellable dialog,
     * then posts the result to the UI thread.
     */
    private static void download(Activity activity, Release release) {
        // downloading is cleared only in the final UI callback, so a second tap during a download
        // is ignored.
        if (downloading || !ready(activity)) return;
        downloading = true;
        AtomicBoolean cancelled = new AtomicBoolean(false);
        ProgressBar progress = new ProgressBar(activity);
        progress.setIndeterminate(false);
        progress.setMax(100);
        progress.setProgress(0);
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("Baixando ORION " + release.name)
            .setMessage("Aguarde. O APK será verificado antes da instalação.")
            .setView(progress)
            .setNegativeButton("Cancelar", (ignored, which) -> cancelled.set(true))
            .setOnCancelListener(ignored -> cancelled.set(true))
            .create();
        dialog.show();

        new Thread(() -> {
            File apk = null;
            String error = null;
            try {
                File updateDir = new File(activity.getCacheDir(), "updates");
                if (!updateDir.exists() && !updateDir.mkdirs()) throw new IOException("Cache indisponível");
                // The name includes the version code and the stream opens with append false, so a
                // leftover file for that version is overwritten.
                apk = new File(updateDir, "orion-messenger-v" + release.code + ".apk");
                HttpURLConnection connection = openHttps(release.url, "application/vnd.android.package-archive");
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Download indisponível");
                    // Content-Length is -1 when the server omits it, which passes this test; the
                    // running count below still enforces the cap.
                    long expected = connection.getContentLengthLong();
                    if (expected > MAX_APK) throw new IOException("APK muito grande");
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long written = 0;
                    try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(apk, false)) {
                        byte[] buffer = new byte[16384];
                        for (int read; (read = input.read(buffer)) != -1;) {
                            // Cancellation is seen only between chunks, so one more 16 KiB buffer
                            // or a blocked read can pass before it takes effect.
                            if (cancelled.get()) throw new IOException("Download cancelado");
                            written += read;
                            if (written > MAX_APK) throw new IOException("APK muito grande");
                            digest.update(buffer, 0, read);
                            output.write(buffer, 0, read);
                        }
                    }
                    // The digest is compared as lowercase hex, which matches how readReleaseAt
                    // normalised apkSha256.
                    if (written < 1024 || !release.digest.equals(hex(digest.digest()))) throw new IOException("Arquivo não corresponde à atualização oficial");
                } finally { connection.disconnect(); }
                // Runs after the connection is closed and checks the package name, version and
                // signer read from the file itself.
                if (cancelled.get() || !validApk(activity, apk, release)) throw new IOException("Assinatura, pacote ou versão não conferem");
            } catch (Exception e) {
                Log.w("OrionUpdate", "Falha no download ou validação do APK", e);
                error = "Não foi possível baixar ou validar o APK: " + (e.getMessage() != null ? e.getMessage() : "verifique a conexão e tente novamente.");
                // A partial or rejected file is removed so it cannot be installed later.
                if (apk != null) apk.delete();
            }
            String finalError = error; File finalApk = apk;
            activity.runOnUiThread(() -> {
                // Reset on the UI thread whatever the outcome, after the worker has finished.
                downloading = false;
                if (dialog.isShowing()) dialog.dismiss();
                // A cancelled download shows no error, because the user chose to stop it.
                if (cancelled.get() || !ready(activity)) return;
                if (finalError != null) new AlertDialog.Builder(activity).setTitle("Atualização não instalada").setMessage(finalError).setPositiveButton("OK", null).show();
                else if (finalApk != null) startInstallation(activity, finalApk, release);
            });
        }, "orion-update-download").start();
    }

    /**
     * Without install permission, it keeps the APK for a later check call and offers this
     * package's settings screen; with permission, it verifies and installs now.
     */
    private static void startInstallation(Activity activity, File apk, Release release) {
        if (!canRequestInstall(activity)) {
            awaitingPermission = apk;
            awaitingRelease = release;
            new AlertDialog.Builder(activity)
                .setTitle("Permissão do Android")
                .setMessage("Para atualizar um aplicativo instalado fora da Play Store, o Android pode pedir permissão para instalar pelo ORION. Autorize somente se reconhecer este aplicativo.")
                .setPositiveButton("Abrir configurações", (ignored, which) -> {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
                    try { activity.startActivity(intent); } catch (Exception e) { showError(activity); }
                })
                .setNegativeButton("Cancelar", (ignored, which) -> { awaitingPermission = null; awaitingRelease = null; })
                .show();
            return;
        }
        verifyAndInstall(activity, apk, release);
    }

    /**
     * Tells whether the user has allowed this app to request package installs.
     */
    private static boolean canRequestInstall(Activity activity) {
        return activity.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Hashes and parses the file again on a worker thread, because it may have sat in the cache
     * since download, and opens the system installer only if both checks pass.
     */
    private static void verifyAndInstall(Activity activity, File apk, Release release) {
        new Thread(() -> {
            boolean ok = false;
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = new FileInputStream(apk)) {
                    byte[] buffer = new byte[16384];
                    for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
                }
                // Any exception, such as a missing file, leaves ok false.
                ok = release.digest.equals(hex(digest.digest())) && validApk(activity, apk, release);
            } catch (Exception ignored) {}
            boolean finalOk = ok;
            activity.runOnUiThread(() -> {
                if (!ready(activity)) return;
                // A file that fails is deleted and the user sees the generic error.
                if (!finalOk) { apk.delete(); showError(activity); return; }
                try {
                    // The authority must match a FileProvider declared for this package; otherwise
                    // getUriForFile throws and the catch shows the error.
                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(uri, "application/vnd.android.package-archive");
                    // The installer needs read access to the content URI, and this flag grants it.
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(install);
                } catch (Exception e) { Log.w("OrionUpdate", "Instalador do Android indisponível"); showError(activity); }
            });
        }, "orion-update-verify").start();
    }

    /**
     * Returns false, not an exception, for a wrong size, package, version or signer;
     * PackageManager errors can still propagate.
     */
    private static boolean validApk(Activity activity, File apk, Release release) throws Exception {
        if (apk == null || !apk.isFile() || apk.length() < 1024 || apk.length() > MAX_APK) return false;
        PackageManager packageManager = activity.getPackageManager();
        // API 33+ needs the PackageInfoFlags overload, API 28 to 32 ask for signing certificates,
        // and older versions fill the legacy signatures field.
        PackageInfo info = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES))
            : packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
        if (info == null || !PACKAGE.equals(info.packageName)) return false;
        long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        // The version must equal the manifest's code and still exceed the installed one, which
        // blocks a downgrade or a swapped build.
        if (code != release.code || code <= versionCode(activity)) return false;
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo == null) return false;
            signatures = info.signingInfo.getApkContentsSigners();
        } else signatures = info.signatures;
        // Exactly one signer is required, so an APK with several signers fails.
        if (signatures == null || signatures.length != 1) return false;
        // Hashes the encoded certificate and compares it to CERT_SHA256 as lowercase hex.
        return CERT_SHA256.equals(hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())));
    }

    /**
     * Lowercase hex with two characters per byte; for example, byte -1 masks to 255 and gives
     * "ff", and byte 10 gives "0a".
     */
    private static String hex(byte[] bytes) {
        char[] chars = "0123456789abcdef".toCharArray(), out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) { int value = bytes[i] & 255; out[i * 2] = chars[value >>> 4]; out[i * 2 + 1] = chars[value & 15]; }
        return new String(out);
    }

    /**
     * Installed versionCode of PACKAGE; the lookup throws if the package is not installed, which
     * callers treat as a failure.
     */
    private static long versionCode(Activity activity) throws Exception {
        PackageInfo info = activity.getPackageManager().getPackageInfo(PACKAGE, 0);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Generic failure dialog for the install path; it is skipped if the activity is gone.
     */
    private static void showError(Activity activity) {
        if (!ready(activity)) return;
        new AlertDialog.Builder(activity)
            .setTitle("Atualização não instalada")
            .setMessage("Não foi possível confirmar o arquivo oficial ou abrir o instalador. Seu Messenger continua sem alterações.")
            .setPositiveButton("OK", null)
            .show();
    }

    /**
     * Immutable values from a validated manifest: code, name, download URL and lowercase SHA-256.
     */
    private static final class Release {
        final long code;
        final String name, digest;
        final Uri url;
        Release(long code, String name, Uri url, String digest) { this.code = code; this.name = name; this.url = url; this.digest = digest; }
    }
}
