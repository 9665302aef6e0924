package com.callerio.exolyricswallpaper;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * The media store of a device the app targets (SDK 28), which takes a row for a file path;
 * Robolectric's own refuses the path column.
 */
public class FilePathMediaStore extends ContentProvider {
    final List<ContentValues> rows = new ArrayList<ContentValues>();

    /** Puts a new one in place of the media store and returns it. */
    static FilePathMediaStore install() {
        FilePathMediaStore store = new FilePathMediaStore();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
        return store;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(values);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media._ID });
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getAsString(MediaStore.Images.Media.DATA).equals(args[0])) {
                cursor.addRow(new Object[] { i + 1 });
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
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
