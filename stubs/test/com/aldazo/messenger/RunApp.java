/*
 * Launcher for the start command (stubs/run-app), doing the device's part: serves the folder named by
 * -Dorion.updates with the update servers' stand-in, starts MainActivity as Android would, runs the
 * main looper until the automatic update check has answered (30 seconds at most) and prints the page,
 * the dialog and the last toast. Its name matches none of surefire's test patterns.
 */
package com.aldazo.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void start() throws Exception {
        try (UpdateServers servers = new UpdateServers(new File(System.getProperty("orion.updates")))) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            settle();
            System.out.println("Página: " + shadowOf(webView(activity)).getLastLoadedUrl());
        }
        AlertDialog dialog = showing();
        if (dialog != null) System.out.println("Diálogo: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Aviso: " + ShadowToast.getTextOfLatestToast());
    }

    static WebView webView(Activity activity) { return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

    /** The latest alert dialog while it still shows, else null. */
    static AlertDialog showing() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Runs the main looper until no update check or download is under way, 30 seconds at most. */
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while ((flag("checking") || flag("downloading")) && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean flag(String name) throws Exception {
        Field field = OrionUpdateChecker.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getBoolean(null);
    }
}
