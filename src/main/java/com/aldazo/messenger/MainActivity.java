/*
 * Hosts a full-screen WebView on the fixed home page and decides which page requests for camera or
 * microphone it grants. A request passes the origin and resource checks, then is granted at once
 * if the app already holds every matching Android permission. Otherwise it is parked in `waiting`
 * while the system permission dialog runs, and `onRequestPermissionsResult` settles it. The
 * activity also runs the update checker on every resume and again from its single menu item.
 */
package com.aldazo.messenger;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    /**
     * Loaded once in `onCreate`; MainActivityTest expects exactly this URL as the page's first
     * load.
     */
    private static final String HOME = "https://legacy-server.example/";
    /**
     * Both equal 1 but live in separate spaces, one a menu item id and one a permission request
     * code, so they never clash.
     */
    private static final int MENU_UPDATE = 1, REQUEST_MEDIA = 1;
    /**
     * At most one web request waits for the system dialog at a time; it is null when none does.
     */
    private PermissionRequest waiting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // A plain `WebViewClient` keeps link navigation inside this WebView instead of handing it
        // to another app.
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                if (!OrionMediaPermissionPolicy.isTrustedOrigin(request.getOrigin()) || !OrionMediaPermissionPolicy.areCaptureResourcesAllowed(request.getResources())) { request.deny(); return; }
                // The page gets the camera or microphone only once the app itself holds the Android permission.
                List<String> missing = new ArrayList<>();
                for (String resource : request.getResources()) {
                    // Every resource other than video capture maps to `RECORD_AUDIO`, so asking
                    // for audio and video yields `[RECORD_AUDIO, CAMERA]` in resource order,
                    // without duplicates.
                    String permission = PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) ? Manifest.permission.CAMERA : Manifest.permission.RECORD_AUDIO;
                    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED && !missing.contains(permission)) missing.add(permission);
                }
                if (missing.isEmpty()) { request.grant(request.getResources()); return; }
                // A newer request replaces a parked one, and the older one is denied so the page
                // is not left without an answer.
                if (waiting != null) waiting.deny();
                waiting = request;
                requestPermissions(missing.toArray(new String[0]), REQUEST_MEDIA);
            }
        });
        setContentView(web);
        web.loadUrl(HOME);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code are ignored, as is a late result when nothing is
        // parked.
        if (requestCode != REQUEST_MEDIA || waiting == null) return;
        PermissionRequest request = waiting;
        // `waiting` is cleared before answering, so a second result callback finds nothing to
        // answer twice.
        waiting = null;
        // An empty result array, as from a cancelled dialog, counts as a refusal, and every entry
        // must be granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        if (granted) request.grant(request.getResources()); else request.deny();
    }

    @Override
    protected void onResume() {
        super.onResume();
        OrionUpdateChecker.check(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_UPDATE, Menu.NONE, "Verificar atualizações");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != MENU_UPDATE) return super.onOptionsItemSelected(item);
        OrionUpdateChecker.checkNow(this);
        return true;
    }
}
