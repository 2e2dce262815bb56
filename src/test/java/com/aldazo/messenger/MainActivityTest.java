/*
 * Robolectric tests for MainActivity that check the loaded page, the update menu item and how page
 * media requests are granted or denied. `webView()` builds the activity lazily, once per test.
 * `ask` hands a fake `Request` straight to the WebChromeClient that the activity installed, and
 * the fake records whether the request was granted or denied.
 */
package com.aldazo.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Menu;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE, VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    private MainActivity activity;

    private WebView webView() {
        // The first call builds the activity, so later `ask` calls and assertions in the same test
        // share one activity and its `waiting` request.
        if (activity == null) activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return RunApp.webView(activity);
    }

    private Request ask(String origin, String... resources) {
        Request request = new Request(origin, resources);
        // The client installed in `onCreate` is taken from the WebView's shadow and called
        // directly, the way the WebView would call it.
        WebChromeClient client = shadowOf(webView()).getWebChromeClient();
        client.onPermissionRequest(request);
        return request;
    }

    @Test
    public void startOpensMessengerPageWithUpdateMenu() {
        assertEquals("https://legacy-server.example/", shadowOf(webView()).getLastLoadedUrl());
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("Verificar atualizações", menu.findItem(1).getTitle().toString());
    }

    @Test
    public void trustedCaptureGrantedOnlyForExactHttpsHost() {
        webView();
        // Both Android permissions are granted up front, so each outcome below depends only on the
        // origin and the resources asked for.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The grant returns the requested resources unchanged and in order.
        assertArrayEquals(new String[] {AUDIO, VIDEO}, ask("https://legacy-server.example", AUDIO, VIDEO).granted);
        // Denial cases in turn: a different host, the http scheme, an explicit `:443` port even
        // though it is the https default, a protected-media resource mixed in with video, and a
        // request with no resources.
        assertTrue(ask("https://update-server.example", AUDIO).denied);
        assertTrue(ask("http://legacy-server.example", AUDIO).denied);
        assertTrue(ask("https://legacy-server.example:443", VIDEO).denied);
        assertTrue(ask("https://legacy-server.example", VIDEO, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID).denied);
        assertTrue(ask("https://legacy-server.example").denied);
    }

    @Test
    public void requestWaitsForAppPermissions() {
        // No Android permission was granted in this test, so the request is parked and is neither
        // granted nor denied yet.
        Request allowed = ask("https://legacy-server.example", AUDIO, VIDEO);
        assertNull(allowed.granted);
        assertFalse(allowed.denied);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, asked);
        // Request code 1 is `REQUEST_MEDIA`, and granting both permissions releases the parked
        // request.
        activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertNotNull(allowed.granted);

        // Calling the result method directly does not grant the permissions to the app, so this
        // video request parks again, and a single denied result refuses it.
        Request refused = ask("https://legacy-server.example", VIDEO);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(refused.denied);
        assertNull(refused.granted);
    }

    /**
     * `granted` stays null until `grant` is called, and `denied` turns true on `deny`, so a parked
     * request shows both unset.
     */
    private static final class Request extends PermissionRequest {
        private final Uri origin;
        private final String[] resources;
        String[] granted;
        boolean denied;

        Request(String origin, String... resources) { this.origin = Uri.parse(origin); this.resources = resources; }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }
}
