/*
 * Robolectric tests for the update checker as MainActivity drives it, run against `UpdateServers`,
 * which serves files from a temporary folder keyed by host. `publish` writes an
 * `android-update.json` under a host's folder. The other helpers start, resume or click something,
 * then run the main looper through `RunApp.settle` until the checker has answered, and return the
 * alert dialog still showing. The activity and its controller are created by the first
 * `automaticCheck` of each test, and later steps share the checker's saved preferences.
 */
package com.aldazo.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrionUpdateCheckerTest {
    private static final String OFFICIAL = "update-server.example", LEGACY = "legacy-server.example", PACKAGE = "com.aldazo.messenger";
    /**
     * Each `publish` call writes `SIGNER` as the signer digest by default. `DIGEST` is 64 hex
     * characters, the length of a SHA-256 value, and matches no APK this test serves.
     */
    private static final String SIGNER = "d9a56cc856b269354d72176d11332ea48b01c1d7bd2f3e4dd5ba34652b1f7c76", DIGEST = "ab".repeat(32);
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private UpdateServers servers;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startServers() throws Exception {
        // The checker's busy flags are static, so settling first lets any check left by an earlier
        // test finish before new servers bind port 443.
        RunApp.settle();
        servers = new UpdateServers(folder.getRoot());
    }

    @After
    public void stopServers() throws Exception {
        RunApp.settle();
        servers.close();
    }

    private void publish(String host, long code, String digest, String applicationId, String signer) throws Exception {
        File dir = new File(folder.getRoot(), host);
        dir.mkdirs();
        Files.writeString(new File(dir, "android-update.json").toPath(), new JSONObject().put("applicationId", applicationId).put("signerSha256", signer)
            .put("versionCode", code).put("versionName", "1." + code + ".0").put("apkSha256", digest)
            .put("downloadUrl", "https://" + host + "/downloads/orion-messenger-v" + code + ".apk").toString());
    }

    private void publish(String host, long code) throws Exception { publish(host, code, DIGEST, PACKAGE, SIGNER); }

    private SharedPreferences prefs() { return activity.getSharedPreferences("orion_native", 0); }

    /** Runs the action, then the main looper until the checker has answered; returns the dialog showing, if any. */
    private static AlertDialog after(Runnable action) throws Exception {
        // Resetting first keeps a dialog from an earlier step from being returned as if this
        // action had shown it.
        ShadowAlertDialog.reset();
        action.run();
        RunApp.settle();
        return RunApp.showing();
    }

    /** Starts the activity, or resumes it with the last check moved past 15 minutes. */
    private AlertDialog automaticCheck() throws Exception {
        // The first call builds the activity with `setup()`, which runs `onResume` and so the
        // automatic check.
        if (controller == null) return after(() -> activity = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get());
        // The last check is set 16 minutes back to pass the 15-minute spacing, and `commit` writes
        // it before the resume reads it.
        prefs().edit().putLong("updater_v2_last_check", System.currentTimeMillis() - 16 * 60 * 1000).commit();
        return resume();
    }

    /**
     * `pause().resume()` runs `onResume` again and so triggers an automatic check.
     */
    private AlertDialog resume() throws Exception { return after(() -> controller.pause().resume()); }

    private AlertDialog menuCheck() throws Exception { return after(() -> shadowOf(activity).clickMenuItem(1)); }

    private static AlertDialog click(AlertDialog dialog, int which) throws Exception { return after(() -> dialog.getButton(which).performClick()); }

    /**
     * Title and message are joined with `|` so one string assertion can cover both.
     */
    private static String text(AlertDialog dialog) { return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage(); }

    @Test
    public void automaticCheckShowsNewestValidRelease() throws Exception {
        publish(OFFICIAL, 2);
        publish(LEGACY, 3);
        // Code 2 on the official host and code 3 on the legacy host produce an offer for 1.3.0,
        // the higher of the two.
        assertTrue(text(automaticCheck()).startsWith("Nova atualização do ORION|Versão 1.3.0 disponível."));
        // Resuming without moving the timestamp back falls inside the 15 minutes and shows
        // nothing.
        assertNull("no second automatic check within 15 minutes", resume());
        // Version 4 with another applicationId is skipped, and so is version 4 with a different
        // signer further down, so 1.3.0 is still offered.
        publish(OFFICIAL, 4, DIGEST, "com.example.other", SIGNER);
        assertTrue(text(automaticCheck()).contains("Versão 1.3.0 "));
        publish(OFFICIAL, 4, DIGEST, PACKAGE, "00".repeat(32));
        assertTrue(text(automaticCheck()).contains("Versão 1.3.0 "));
        publish(OFFICIAL, 1);
        publish(LEGACY, 1);
        // With version 1 on both hosts, no newer release is offered and no dialog appears.
        assertNull(automaticCheck());
    }

    @Test
    public void manualCheckReportsEachOutcome() throws Exception {
        // Nothing is published yet, so this first check only builds the activity, and the menu
        // check that follows fails with a toast rather than a dialog.
        automaticCheck();
        assertNull(menuCheck());
        assertEquals("Não foi possível consultar as atualizações. Tente novamente.", ShadowToast.getTextOfLatestToast());
        publish(OFFICIAL, 1);
        assertNull(menuCheck());
        assertEquals("Seu ORION Órbita já está na versão mais recente.", ShadowToast.getTextOfLatestToast());
        // `checkNow` is called without settling, so the check is still running when the menu is
        // clicked and the busy toast appears; `stopServers` settles afterwards.
        OrionUpdateChecker.checkNow(activity);
        shadowOf(activity).clickMenuItem(1);
        assertEquals("A verificação ou download já está em andamento.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void snoozeHidesSameVersionFromAutomaticChecksOnly() throws Exception {
        publish(OFFICIAL, 2);
        // The negative button snoozes 1.2.0. Automatic checks then skip it, while a menu check
        // still offers it, and a newer 1.3.0 appears again automatically.
        assertNull(click(automaticCheck(), AlertDialog.BUTTON_NEGATIVE));
        assertNull(automaticCheck());
        assertTrue(text(menuCheck()).contains("Versão 1.2.0 "));
        publish(LEGACY, 3);
        assertTrue(text(automaticCheck()).contains("Versão 1.3.0 "));
    }

    @Test
    public void downloadRejectsWrongDigestAndUnsignedApk() throws Exception {
        File apk = new File(folder.getRoot(), "v2.apk");
        // aapt packages the app's own manifest and resources as version 2 without signing them.
        // The test needs `aapt` on the path and the framework resources at the given path.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "--replace-version", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath(), "--version-code", "2", "--version-name", "1.2.0").inheritIO().start();
        assertEquals(0, aapt.waitFor());
        File served = new File(folder.getRoot(), OFFICIAL + "/downloads/orion-messenger-v2.apk");
        served.getParentFile().mkdirs();
        // The APK is placed where the published downloadUrl for code 2 points.
        Files.copy(apk.toPath(), served.toPath());
        publish(OFFICIAL, 2);
        // The positive button starts the download, and the bytes fail the `DIGEST` check. The
        // cache `updates` folder is then left empty.
        AlertDialog failed = click(automaticCheck(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(text(failed).startsWith("Atualização não instalada|") && text(failed).endsWith("Arquivo não corresponde à atualização oficial"));
        File updates = new File(activity.getCacheDir(), "updates");
        assertEquals(0, updates.list().length);

        // Republishing with the APK's real SHA-256 passes the digest check, so the failure moves
        // on to the signature, package or version check.
        publish(OFFICIAL, 2, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()))), PACKAGE, SIGNER);
        failed = click(menuCheck(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(text(failed).endsWith("Assinatura, pacote ou versão não conferem"));
        assertEquals(0, updates.list().length);
    }

    @Test
    public void parkedInstallResumesOnceInstallsAreAllowed() throws Exception {
        automaticCheck();
        File apk = new File(activity.getCacheDir(), "updates/orion-messenger-v2.apk");
        apk.getParentFile().mkdirs();
        // 2048 zero bytes stand in the cache where a finished download of version 2 would be.
        Files.write(apk.toPath(), new byte[2048]);
        // Reflection builds the nested `Release(versionCode, versionName, downloadUrl, digest)`
        // and calls `startInstallation` directly, skipping the download.
        Constructor<?> release = Class.forName(OrionUpdateChecker.class.getName() + "$Release").getDeclaredConstructor(long.class, String.class, Uri.class, String.class);
        release.setAccessible(true);
        Method start = OrionUpdateChecker.class.getDeclaredMethod("startInstallation", android.app.Activity.class, File.class, release.getDeclaringClass());
        start.setAccessible(true);
        ShadowAlertDialog.reset();
        start.invoke(null, activity, apk, release.newInstance(2L, "1.2.0", Uri.parse("https://update-server.example/downloads/orion-messenger-v2.apk"), DIGEST));
        // Robolectric's package manager does not allow installs by default, so the checker first
        // asks for the Android permission.
        assertTrue(text(RunApp.showing()).startsWith("Permissão do Android|"));
        click(RunApp.showing(), AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The positive button opens the unknown-app-sources settings for this package.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + PACKAGE, settings.getDataString());

        // Once installs are allowed, a plain `check` shows the already-downloaded 1.2.0 as ready
        // to install.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        OrionUpdateChecker.check(activity);
        assertTrue(text(RunApp.showing()).startsWith("Atualização pronta|A versão 1.2.0 já foi baixada."));
    }
}
