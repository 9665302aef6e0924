/*
 * Copies a chosen track into shared storage and makes it the default sound of the requested kind,
 * reporting the outcome by local broadcast. Each intent is handled on the IntentService worker
 * thread, one at a time. onHandleIntent reads the extras, and copy opens the source and writes it
 * into the public folder for the sound type. onHandleIntent then adds the copied file to the media
 * store and sets the returned URI as the default.
 */
package com.callerio.exolyricswallpaper;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4): copies it
 * to shared storage, adds it to the media store and makes it the default, then broadcasts
 * RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Shared by the extra keys and the result actions, so a receiver listens for PREFIX +
     * "RINGTONE_SET" or PREFIX + "ERROR".
     */
    private static final String PREFIX = "com.callerio.exolyricswallpaper.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the track becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays "ERROR" unless the insert returns a URI; an IOException from copying also leaves
        // it unchanged.
        String result = "ERROR";
        try {
            File copy = copy(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the copy's extension, e.g. "bell.mp3" gives "mp3", which
            // maps to "audio/mpeg".
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(copy.getName())));
            // Each flag is set by comparing with type, so exactly one is true for types 1, 2 or 4,
            // and the file is marked as not music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                result = "RINGTONE_SET";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sent on success and failure alike, with the default category that receivers' filters
        // must list.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Copies an asset track, a track in a file or a web track into the shared folder of its sound type. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        // Sources are tried in order: a bundled asset, then a path or file: URI, then anything
        // else opened as a URL.
        if (item.isAsset()) {
            in = getAssets().open(item.getAssetPath(folder));
        } else if (item.uri.startsWith("/") || item.uri.startsWith("file:")) {
            in = new FileInputStream(Uri.parse(item.uri).getPath());
        } else {
            in = new URL(item.uri).openStream();
        }
        // Alarm goes to Alarms and notification to Notifications; every other type goes to
        // Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // Named after the URI's last segment, e.g. ".../tones/bell.mp3" becomes "bell.mp3"; an
        // existing file of that name is truncated and rewritten.
        File target = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(item.uri).getLastPathSegment());
        // Creates the public folder when it is missing; if it still cannot be written,
        // FileOutputStream throws and the result stays ERROR.
        target.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            for (int read; (read = in.read(buffer)) != -1;) {
                out.write(buffer, 0, read);
            }
        } finally {
            // Both streams are closed even when a write fails.
            in.close();
            out.close();
        }
        return target;
    }
}
