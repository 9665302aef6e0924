/*
 * Serves app asset files read-only through a content provider: the URI path minus its leading
 * slash is taken as the asset name and opened through the AssetManager captured in onCreate. Both
 * open methods return that asset's descriptor or throw FileNotFoundException with a localized
 * message. Query reports the name, an optional size, a fixed JPEG MIME type and the last path
 * segment as data. Delete, insert and update change nothing and return zero or null.
 */
package com.callerio.exolyricswallpaper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves files from the app's assets through a content provider.
 */
public class FileAssetProvider extends ContentProvider {
    /**
     * Builds the FileNotFoundException text from a string resource formatted with the URI, using
     * the application context because this static helper has no provider instance.
     */
    private static String createUnableToOpenMessage(Uri uri) {
        // Create an "unable to open" message that is context-sensitive
        Context context = AndromoApplication.getAppContext();

        return context.getString(R.string.unable_to_open_file, uri);
    }

    /**
     * Set in onCreate; every open and query call reads assets through it, so they rely on onCreate
     * having run first.
     */
    private android.content.res.AssetManager assetManager;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports JPEG whatever the asset's real type, matching the MIME value that
        // query puts in its row.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        assetManager = getContext().getAssets();

        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Strips the leading slash, so a URI path such as /images/a.jpg becomes the asset name
        // images/a.jpg that AssetManager expects.
        String assetFileName = uri.getPath().substring(1);

        if (assetFileName == null) {
            throw new FileNotFoundException(createUnableToOpenMessage(uri));
        }

        try {
            // A missing asset, or one that openFd cannot open, raises IOException, which is
            // rethrown as FileNotFoundException.
            return assetManager.openFd(assetFileName);
        } catch (IOException exception) {
            throw new FileNotFoundException(createUnableToOpenMessage(uri));
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // Same lookup as openAssetFile; the MIME filter and options are not consulted.
        String assetFileName = uri.getPath().substring(1);

        if (assetFileName == null) {
            throw new FileNotFoundException(createUnableToOpenMessage(uri));
        }

        try {
            return assetManager.openFd(assetFileName);
        } catch (IOException exception) {
            throw new FileNotFoundException(createUnableToOpenMessage(uri));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String assetFileName = uri.getPath().substring(1);
        // Stays 0 when the asset cannot be opened or its length is 0, and that drops the SIZE
        // column below.
        long fileSize = 0;

        if (assetFileName != null) {
            try {
                AssetFileDescriptor assetFileDescriptor = assetManager.openFd(assetFileName);

                if (assetFileDescriptor != null) {
                    fileSize = assetFileDescriptor.getLength();

                    // The descriptor is opened only to read its length, so it is closed at once.
                    assetFileDescriptor.close();
                }
            } catch (IOException exception) {
                // Ignore exceptions
            }
        }

        // Map all file information to a cursor
        String[] columnNames;

        // The column set depends on whether a size was found: three columns without SIZE, four
        // with it, and each row below must follow the same order.
        if (fileSize == 0) {
            columnNames = new String[] { OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA };
        } else {
            columnNames = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA };
        }

        MatrixCursor matrixCursor = new MatrixCursor(columnNames);

        if (fileSize == 0) {
            matrixCursor.addRow(new Object[]{uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()});
        } else {
            matrixCursor.addRow(new Object[]{uri.getLastPathSegment(), fileSize, "image/jpeg", uri.getLastPathSegment()});
        }

        return matrixCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
