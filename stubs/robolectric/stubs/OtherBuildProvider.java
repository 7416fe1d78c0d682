/*
 * Stand-in for another installed build of the app: its package (label and version, as the system
 * lists installed packages) and its content provider "<package>.dataProvider", which the import
 * of bookmarks and settings reads through DataClient. The provider serves the rows it was given:
 * "bookmark" rows are (title, url), "settings" rows are (key, value).
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OtherBuildProvider extends ContentProvider {
    private final Map<String, List<String[]>> tables = new HashMap<>();

    /** Installs the build with this label and version and registers its provider for Robolectric. */
    public static OtherBuildProvider install(String pkg, String label, String version) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = version;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        return Robolectric.buildContentProvider(OtherBuildProvider.class).create(pkg + ".dataProvider").get();
    }

    /** Adds a row to the table ("bookmark" or "settings"). */
    public OtherBuildProvider add(String table, String col0, String col1) {
        tables.computeIfAbsent(table, t -> new ArrayList<>()).add(new String[] {col0, col1});
        return this;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor("bookmark".equals(table)
                ? new String[] {"title", "url"} : new String[] {"key", "value"});
        for (String[] row : tables.getOrDefault(table, new ArrayList<>())) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
