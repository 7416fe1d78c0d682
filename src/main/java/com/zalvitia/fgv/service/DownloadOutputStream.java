/*
 * Opens a writable destination for one downloaded file in the public Downloads area. On Android Q
 * and newer it inserts a pending MediaStore Downloads row and writes through the content resolver.
 * On older versions it writes a plain file under the Downloads directory, choosing a free numbered
 * name. Callers write and flush, then call close(), which on Q+ also runs the deferred step that
 * publishes the row. delete() removes the row or file, and cleanup() combines close and delete for
 * failure paths.
 */
package com.zalvitia.fgv.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DownloadOutputStream {
    private final OutputStream output;
    private final String path;
    private final String finalFileName;
    /**
     * Set only on Q+. close() runs it once and then clears it, so a second close does not update
     * the row again.
     */
    private Runnable postExec;
    ContentResolver resolver;
    /**
     * Stays null below Q, because only the Q+ branch assigns it.
     */
    private Uri itemUri = null;

    public DownloadOutputStream(Context ctx, String finalName, String mime) throws FileNotFoundException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver = ctx.getContentResolver();
            finalFileName = finalName;
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, finalName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            // IS_PENDING hides the new row from other apps until postExec clears it after writing.
            values.put(MediaStore.MediaColumns.IS_PENDING, true);
            Uri collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            itemUri = resolver.insert(collection, values);
            // On Q+ this is the content URI's path, not a filesystem path, so delete() uses
            // itemUri instead of path on that branch.
            path = itemUri.getPath();
            output = resolver.openOutputStream(itemUri);
            // publish the entry once writing is finished
            postExec = () -> {
                values.put(MediaStore.MediaColumns.IS_PENDING, false);
                resolver.update(itemUri, values, null, null);
            };
        } else {
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // Only this branch makes the name unique. On Q+ finalFileName is the requested name,
            // not one read back from the inserted row.
            finalName = findAvailableName(downloadDir, finalName);
            finalFileName = finalName;
            File file = new File(downloadDir, finalName);
            output = new FileOutputStream(file);
            path = file.getAbsolutePath();
        }
    }

    /**
     * Returns the name unchanged if it is free, otherwise the first free numbered variant. For
     * example, if "report.pdf" exists it tries "report(1).pdf", then "report(2).pdf", and so on;
     * "README" becomes "README(1)". The loop has no upper bound.
     */
    private static String findAvailableName(File downloadDir, String fileName) {
        File file = new File(downloadDir, fileName);
        if (!file.exists()) return fileName;
        int extPos = fileName.lastIndexOf('.');
        if (extPos < 0) {
            // no extension: number the whole name
            extPos = fileName.length();
        }
        final String name = fileName.substring(0, extPos);
        final String extension = fileName.substring(extPos);
        for (int i = 1; ; ++i) {
            fileName = name + '(' + i + ')' + extension;
            file = new File(downloadDir, fileName);
            if (file.exists()) continue;
            return fileName;
        }
    }


    /**
     * A close error is printed and swallowed so that delete() still runs. On Q+ the row is
     * published by close just before it is deleted.
     */
    public void cleanup() {
        try {
            close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        delete();
    }

    public void close() throws IOException {
        output.close();
        if (postExec != null) {
            postExec.run();
            postExec = null;
        }
    }

    public void delete() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver.delete(itemUri, null, null);
        } else {
            File file = new File(path);
            file.delete();
        }
    }

    public String finalName() {
        return finalFileName;
    }

    public void flush() throws IOException {
        output.flush();
    }

    public String getAbsolutePath() {
        return path;
    }

    public Uri getItemUri() {
        return itemUri;
    }

    public void write(byte[] buffer, int offset, int count) throws IOException {
        output.write(buffer, offset, count);
    }

}
