package com.callerio.exolyricswallpaper;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast statistics of a live stream from the server's /7.html page, whose body is
 * "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
class InfoFetchTask extends TrackInfoTask<String> {

    /** Told, on the main thread, how the lookup ended: exactly one of these per lookup. */
    interface ResultListener {
        void onLoaded(LoadResult result);

        /**
         * The lookup for the stream uri failed: -1 when the server can't be read, -3 when it has
         * no status page (both lasting); -2 when it answered with an error (passing).
         */
        void onStreamInfoQueryFailure(String uri, int code);

        void onStreamInfoQueryCancelled();
    }

    private final ResultListener listener;
    private String uri;

    InfoFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        uri = uris[0];
        Uri stream = Uri.parse(uri);
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // SHOUTcast answers only browsers with the page
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return -2;
                }
                InputStream in = connection.getInputStream();
                try {
                    page = Playlist.readText(in);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return -1;
        }
        String body = page.replaceAll("(?is).*<body>(.*)</body>.*", "$1").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return -3;
        }
        try {
            LoadResult result = new LoadResult(fields[6].trim());
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.serverStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (NumberFormatException e) {
            return -3;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof LoadResult) {
            listener.onLoaded((LoadResult) result);
        } else {
            listener.onStreamInfoQueryFailure(uri, (Integer) result);
        }
    }

    @Override
    protected void onCancelled() {
        listener.onStreamInfoQueryCancelled();
    }
}
