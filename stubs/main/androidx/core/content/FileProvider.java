/*
 * Stand-in for androidx's FileProvider (androidx is not served by the registries here): shares the
 * files under the cache-path and files-path roots of android.support.FILE_PROVIDER_PATHS as
 * content://<authority>/<root name>/<path below the root> and opens them read-only.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class FileProvider extends ContentProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = canonical(file);
        for (String[] root : roots(context, authority)) {
            if (path.startsWith(root[1] + "/")) {
                return new Uri.Builder().scheme("content").authority(authority)
                    .encodedPath("/" + Uri.encode(root[0]) + "/" + Uri.encode(path.substring(root[1].length() + 1), "/")).build();
            }
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + path);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        for (String[] root : roots(getContext(), uri.getAuthority())) {
            if (segments.size() < 2 || !root[0].equals(segments.get(0))) continue;
            String path = canonical(new File(root[1], uri.getPath().substring(root[0].length() + 2)));
            if (!path.startsWith(root[1] + "/")) break;
            return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        throw new FileNotFoundException("No configured root for " + uri);
    }

    /** Each root as {name, canonical folder}, read from the provider's paths meta-data. */
    private static List<String[]> roots(Context context, String authority) {
        PackageManager packageManager = context.getPackageManager();
        ProviderInfo info = packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        XmlResourceParser parser = info == null ? null : info.loadXmlMetaData(packageManager, "android.support.FILE_PROVIDER_PATHS");
        if (parser == null) throw new IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data for " + authority);
        List<String[]> roots = new ArrayList<>();
        try {
            for (int type; (type = parser.next()) != XmlPullParser.END_DOCUMENT;) {
                if (type != XmlPullParser.START_TAG) continue;
                File base = "cache-path".equals(parser.getName()) ? context.getCacheDir()
                    : "files-path".equals(parser.getName()) ? context.getFilesDir() : null;
                String path = parser.getAttributeValue(null, "path");
                if (base != null) roots.add(new String[] {parser.getAttributeValue(null, "name"), canonical(new File(base, path == null ? "" : path))});
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS meta-data", e);
        } finally {
            parser.close();
        }
        return roots;
    }

    private static String canonical(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
        }
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
