/*
 * Downloads a web file to a local path on the IntentService worker thread, one queued request at a
 * time, and reports each stage as a local broadcast through CacheWorker.reply. onStartCommand
 * records cancel requests on the main thread in the shared cancels map, so a fetch that is already
 * running sees them. onHandleIntent checks that map before it starts, and fetch checks it before
 * writing each chunk. When a download is cancelled or fails after the fetch begins, the partial
 * file is deleted.
 */
package com.callerio.exolyricswallpaper;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, replying DOWNLOADING, PROGRESS,
 * and then one of DOWNLOADED, CANCELLED or ERROR. A response of a refused type is an error. A
 * CANCEL stops the downloads of that uri requested before it.
 */
public class FileDownloader extends CacheWorker {

    /** For each cancelled uri, the time of the cancel. */
    private static final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    /**
     * The name is given to IntentService's worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued. Recording the cancel here, and
        // not in onHandleIntent, lets the download running now see it, because queued intents wait
        // behind that download. A cancel without TIMESTAMP is stamped with the current time.
        if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request counts as cancelled when it was made at or before the latest cancel of its uri.
     * With a cancel at 1000, a request stamped 900 stops and one stamped 1200 runs.
     */
    private static boolean isCancelled(String uri, long requested) {
        Long cancelled = cancels.get(uri);
        return cancelled != null && requested <= cancelled;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents also reach the queue through super.onStartCommand, but their work was
        // already done there.
        if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A request without TIMESTAMP reads as 0, so any recorded cancel of its uri stops it.
        long requested = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Every reply carries the request's extras back, without the component that addressed this
        // service and without the refused-type list.
        Intent reply = new Intent(intent).setComponent(null);
        reply.removeExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        if (isCancelled(uri, requested)) {
            reply("CANCELLED", reply);
            return;
        }
        reply("DOWNLOADING", new Intent(reply));
        // An existing file is reported as downloaded without fetching, unless OVERWRITE is set.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            reply("DOWNLOADED", reply);
            return;
        }
        try {
            if (fetch(uri, target, intent, reply, requested)) {
                reply("DOWNLOADED", reply);
            } else {
                target.delete();
                reply("CANCELLED", reply);
            }
        } catch (IOException e) {
            target.delete();
            reply("ERROR", reply.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_download, uri)));
        }
    }

    /** Returns false when the download was cancelled on the way. */
    private boolean fetch(String uri, File target, Intent request, Intent reply, long requested) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off before matching, so "text/html; charset=UTF-8" is checked as
            // "text/html".
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                throw new IOException("refused type " + type);
            }
            // This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES
            // unchanged.
            long total = connection.getContentLength();
            target.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[64 * 1024];
                long done = 0;
                for (int read; (read = in.read(buffer)) != -1;) {
                    if (isCancelled(uri, requested)) {
                        return false;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    // A copy carries the byte counts, so they don't ride along on the final
                    // DOWNLOADED reply.
                    reply("PROGRESS", new Intent(reply).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            } finally {
                in.close();
                out.close();
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }
}
