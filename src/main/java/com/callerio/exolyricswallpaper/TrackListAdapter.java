/*
 * Builds the rows of a song screen's playlist from the current Playlist and from the cache map
 * found under CacheSettings.CACHE_FILE. While the adapter is attached to a RecyclerView, it
 * listens for cache status broadcasts and redraws every row on each one. A row click passes the
 * adapter position to the ItemClickListener. A long press builds the menu in two steps: this
 * adapter's track actions first, then the screen's own. setPlaylist swaps the data and redraws,
 * and a null playlist shows no rows.
 */
package com.callerio.exolyricswallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a song screen's playlist: each track's title and description, and its state (the
 * track playing, or the cached copy). A long press offers the track's cache and playback actions
 * (menu groups 11 to 19, the row position as item id), then the screen's own.
 */
class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {

    /** Adds the screen's actions for the row to its context menu. */
    interface ContextMenuListener {
        /**
         * Called after the track actions are added, with the same adapter position used as their
         * item id.
         */
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Inflated for each row; it must contain track_row_title, track_row_description and
     * track_row_status.
     */
    private final int rowLayout;
    /**
     * When null, getItemCount is 0 and getItem returns null.
     */
    private Playlist playlist;
    /** Redraws the rows when a track's cache state changes. */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The whole list is redrawn because the broadcast is not matched to a single row.
            notifyDataSetChanged();
        }
    };

    TrackListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem at the position, or null. */
    Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Only broadcasts with this action that carry the default category reach the receiver.
        IntentFilter filter = new IntentFilter("example.exolyricswallpaper.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(inflater.getContext()).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Pairs with the registration on attach, so the receiver does not outlive the list.
        LocalBroadcastManager.getInstance(inflater.getContext()).unregisterReceiver(cacheReceiver);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // The playlist is not null here, because a null playlist gives zero rows to bind.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrent(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // An empty or missing description is hidden so the row collapses to its title.
        holder.description.setVisibility(item.description == null || item.description.length() == 0 ? View.GONE : View.VISIBLE);
        // Playback state of the current track wins over cache state, and 0 leaves the status
        // blank. For example, a paused current track that is also cached shows "paused".
        int status = 0;
        if (current && playlist.playerState == AudioService.PlaybackState.Playing) {
            status = R.string.status_playing;
        } else if (current && playlist.playerState == AudioService.PlaybackState.Paused) {
            status = R.string.status_paused;
        } else {
            CacheItem cached = cacheItem(item);
            if (cached.cached) {
                status = R.string.status_cached;
            } else if (cached.state == CacheItem.CacheState.DOWNLOADING) {
                status = R.string.status_downloading;
            } else if (cached.state == CacheItem.CacheState.QUEUED) {
                status = R.string.status_queued;
            }
        }
        holder.status.setText(status == 0 ? "" : inflater.getContext().getString(status));
    }

    private static CacheItem cacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.findCacheMap(CacheSettings.CACHE_FILE);
        // With no cache map every track gets an empty item, so no cache state is shown and no
        // cache actions are offered.
        return cache == null ? CacheItem.empty() : cache.getItem(item.uri);
    }

    /** The actions the row's track allows now, in the groups the song screens handle. */
    private void addTrackActions(ContextMenu menu, int position) {
        AudioItem item = playlist.getItem(position);
        if (item == null) {
            return;
        }
        boolean current = playlist.isCurrent(position);
        boolean playing = current && playlist.playerState == AudioService.PlaybackState.Playing;
        boolean paused = current && playlist.playerState == AudioService.PlaybackState.Paused;
        CacheItem cached = cacheItem(item);
        // Queued and in-progress downloads both count as downloading, so they get Cancel and not
        // Download.
        boolean downloading = cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING;
        // Download is offered only for a cacheable track that is neither cached nor already
        // downloading.
        if (item.isCacheable() && !cached.cached && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // A paused current track gets Resume (15), and any track not playing gets Play (14). The
        // playing track gets neither, but Pause (16) below; a playing cached track thus gets 16,
        // 17, 18 and 19.
        if (paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else if (!playing) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (playing || paused) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Rewind applies to the loaded track or a cached copy.
        if (playing || paused || cached.cached) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        if (cached.cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
        }
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final TextView status;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.track_row_title);
            description = (TextView) row.findViewById(R.id.track_row_description);
            status = (TextView) row.findViewById(R.id.track_row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position may be RecyclerView.NO_POSITION (-1) while a layout is pending, and it
            // is passed on as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // This position is the item id of every menu entry, both the track actions and the
            // screen's own.
            int position = getAdapterPosition();
            addTrackActions(menu, position);
            menuListener.onCreateContextMenu(menu, position);
        }
    }
}
