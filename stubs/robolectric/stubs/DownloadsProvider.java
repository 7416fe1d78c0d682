/*
 * Stand-in for the system's media provider (authority "media"), here its Downloads collection
 * (MediaStore.Downloads), which Robolectric lacks. Rows are kept in memory; each item's bytes are
 * a real file in the public Download folder under its display name. It answers insert, query,
 * open for reading or writing, update (such as clearing IS_PENDING) and delete.
 * Register it with Robolectric.setupContentProvider(DownloadsProvider.class, "media").
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadsProvider extends ContentProvider {
    private static final String[] COLUMNS = {MediaColumns._ID, MediaColumns.DISPLAY_NAME,
            MediaColumns.MIME_TYPE, MediaColumns.IS_PENDING, MediaColumns.DATA, MediaColumns.SIZE};
    private final Map<Long, ContentValues> mRows = new LinkedHashMap<>();
    private long mLastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        ContentValues row = new ContentValues();
        row.put(MediaColumns.IS_PENDING, 0);
        put(row, values);
        row.put(MediaColumns._ID, ++mLastId);
        row.put(MediaColumns.DATA, new File(dir, row.getAsString(MediaColumns.DISPLAY_NAME)).getPath());
        mRows.put(mLastId, row);
        return ContentUris.withAppendedId(uri, mLastId);
    }

    /** Copies the values in, with booleans stored as 1 and 0 the way the media database keeps them. */
    private static void put(ContentValues row, ContentValues values) {
        for (String key : values.keySet()) {
            Object v = values.get(key);
            if (v instanceof Boolean) row.put(key, (Boolean) v ? 1 : 0);
            else row.putObject(key, v);
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (ContentValues row : mRows.values()) {
            if (isItem(uri) && ContentUris.parseId(uri) != row.getAsLong(MediaColumns._ID)) continue;
            Object[] values = new Object[COLUMNS.length];
            for (int i = 0; i < COLUMNS.length - 1; i++) values[i] = row.get(COLUMNS[i]);
            values[COLUMNS.length - 1] = new File(row.getAsString(MediaColumns.DATA)).length();
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = isItem(uri) ? mRows.get(ContentUris.parseId(uri)) : null;
        if (row == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(row.getAsString(MediaColumns.DATA)),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = isItem(uri) ? mRows.get(ContentUris.parseId(uri)) : null;
        if (row == null) return 0;
        put(row, values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues row = isItem(uri) ? mRows.remove(ContentUris.parseId(uri)) : null;
        if (row == null) return 0;
        new File(row.getAsString(MediaColumns.DATA)).delete();
        return 1;
    }

    @Override
    public synchronized String getType(Uri uri) {
        ContentValues row = isItem(uri) ? mRows.get(ContentUris.parseId(uri)) : null;
        return row == null ? null : row.getAsString(MediaColumns.MIME_TYPE);
    }

    /** content://media/<volume>/downloads/<id> names one item; without the id, the collection. */
    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() > 2;
    }
}
