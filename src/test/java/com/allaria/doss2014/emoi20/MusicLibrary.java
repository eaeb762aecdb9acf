/*
 * Serves song rows and album-art files that the tests create, acting as a content provider. Tests
 * fill the static songs and albumArt collections, so every instance of the provider shares them.
 * query answers with the requested columns from each row, optionally filtered by id. openFile
 * opens a registered art file. Writes do nothing and return null or 0.
 */
package com.allaria.doss2014.emoi20;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The phone's music library for the tests: authority "media", rows and album art the test makes. */
public class MusicLibrary extends ContentProvider {
    /**
     * Each row maps MediaStore column names to values, and add fills one row.
     */
    static final List<Map<String, Object>> songs = new ArrayList<>();
    static final Map<Long, File> albumArt = new HashMap<>();

    static void add(long id, String title, String artist, long duration, long albumId) {
        Map<String, Object> row = new HashMap<>();
        row.put(MediaStore.Audio.Media._ID, id);
        row.put(MediaStore.Audio.Media.TITLE, title);
        row.put(MediaStore.Audio.Media.ARTIST, artist);
        row.put(MediaStore.Audio.Media.DURATION, duration);
        row.put(MediaStore.Audio.Media.ALBUM_ID, albumId);
        // Every row added this way is marked as music.
        row.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        songs.add(row);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // The columns follow the caller's projection, which must be given. A column that a row
        // lacks comes back as null.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : songs) {
            // Only a selection starting with _id=? filters the rows, by comparing args[0] with the
            // row id as text. For example, args {"7"} keeps only the row with id 7. Any other
            // selection is ignored, and every row is returned.
            if (selection != null && selection.startsWith("_id=?") && !args[0].equals(row.get("_id").toString())) {
                continue;
            }
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The last path segment is read as the album id. A path without albumart/, or an id with
        // no registered file, gives FileNotFoundException. A non-numeric segment makes parseLong
        // throw NumberFormatException.
        File art = uri.getPath().contains("albumart/") ? albumArt.get(Long.parseLong(uri.getLastPathSegment())) : null;
        if (art == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(art, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
