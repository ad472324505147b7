package com.galvitro.standin.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's media store (authority "media"), which Robolectric does not have: the
 * pictures and movies on the phone's storage, each under a content URI of the images or video
 * table, with its file path (DATA) and MIME type. The gallery picker hands the app such a URI;
 * the app reads the type and the path back from here. {@link AppHost} registers it.
 */
public class MediaStoreStandIn extends ContentProvider {

    private final List<String[]> rows = new ArrayList<>();

    /**
     * Puts a file of the phone's storage into the media store.
     *
     * @return its content URI
     */
    public synchronized Uri add(File file, String mimeType) {
        rows.add(new String[]{file.getAbsolutePath(), mimeType});
        Uri table = mimeType.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        return ContentUris.withAppendedId(table, rows.size());
    }

    private String[] row(Uri uri) {
        int id = (int) ContentUris.parseId(uri);
        return id >= 1 && id <= rows.size() ? rows.get(id - 1) : null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized String getType(Uri uri) {
        String[] row = row(uri);
        return row == null ? null : row[1];
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String[] row = row(uri);
        if (row != null) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (MediaStore.MediaColumns.DATA.equals(projection[i])) {
                    values[i] = row[0];
                } else if (MediaStore.MediaColumns.MIME_TYPE.equals(projection[i])) {
                    values[i] = row[1];
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
