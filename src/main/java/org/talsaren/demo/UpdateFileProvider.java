/*
 * Serves two kinds of cached files to other apps through content URIs: the downloaded update
 * package and camera snapshots. file maps each URI path to its cache file and rejects any other
 * path. Because of that, getType, openFile and query all throw IllegalArgumentException for
 * unknown URIs.
 */
package org.talsaren.demo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Выдает доступ к загруженному пакету обновления и к снимкам камеры из кэша. */
public final class UpdateFileProvider extends ContentProvider {
    public static final String FILENAME = "family-update.apk";

    @Override public boolean onCreate() { return true; }
    private File file(Uri uri) {
        String path = uri.getPath();
        if (("/" + FILENAME).equals(path)) return new File(getContext().getCacheDir(), FILENAME);
        // Only paths like /camera/photo-12.jpg pass, so the last segment is a bare file name
        // inside the family-camera folder.
        if (path != null && path.matches("/camera/photo-[0-9]+[.]jpg")) {
            return new File(new File(getContext().getCacheDir(), "family-camera"), uri.getLastPathSegment());
        }
        throw new IllegalArgumentException("Unknown file");
    }
    /**
     * Only the update path yields the update name, because camera names always match photo-N.jpg.
     */
    @Override public String getType(Uri uri) { return FILENAME.equals(file(uri).getName()) ? "application/vnd.android.package-archive" : "image/jpeg"; }
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        if ("r".equals(mode)) return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // The update package opens for reading only; camera files accept any mode parseMode
        // understands, e.g. "w" for writing a capture.
        if (FILENAME.equals(file.getName())) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file = file(uri);
        if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        // Only display name and size are filled in; any other requested column stays null in the
        // single row.
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = file.getName();
            if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }
    /**
     * The provider exposes files only, so row changes are refused.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
