/*
 * Static checks for a WebView media PermissionRequest: the origin must be https on one fixed host
 * with no port, and every requested resource must be audio or video capture.
 */
package com.aldazo.messenger;

import android.net.Uri;
import android.webkit.PermissionRequest;

final class OrionMediaPermissionPolicy {
    private static final String TRUSTED_HOST = "legacy-server.example";

    private OrionMediaPermissionPolicy() {}

    static boolean isTrustedOrigin(Uri uri) {
        // getPort gives -1 only when no port is written, so an explicit :443 fails.
        return uri != null
            && "https".equalsIgnoreCase(uri.getScheme())
            && TRUSTED_HOST.equalsIgnoreCase(uri.getHost())
            && uri.getPort() == -1;
    }

    static boolean areCaptureResourcesAllowed(String[] resources) {
        if (resources == null || resources.length == 0) return false;
        for (String resource : resources) {
            if (!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                && !PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                return false;
            }
        }
        return true;
    }
}
