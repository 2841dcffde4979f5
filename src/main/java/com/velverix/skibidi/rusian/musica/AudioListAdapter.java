/*
 * Binds a Playlist to a RecyclerView: the row count and row contents come from the playlist, and
 * each row's status line joins the playlist's player state, shown only on its current index, with
 * the track's entry in the audio_cache.dat cache map. Row holders pass taps and context-menu
 * creation to the two listeners given to the constructor, with the adapter position read at event
 * time. The adapter keeps no copy of the tracks, so setPlaylist and any change to the playlist
 * show only once the adapter is notified.
 */
package com.velverix.skibidi.rusian.musica;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Track list of a playlist screen. Each row shows the title, the description and a status line
 * (the player state on the current track, the cache state of the track); a tap and a long press
 * are passed to the screen with the row position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuCreateListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    static final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final TextView status;
        private final OnItemClickListener clickListener;
        private final OnContextMenuCreateListener menuListener;

        RowHolder(View row, OnItemClickListener clickListener, OnContextMenuCreateListener menuListener) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            status = (TextView) row.findViewById(R.id.row_status);
            this.clickListener = clickListener;
            this.menuListener = menuListener;
            row.setOnClickListener(this);
            // The menu belongs to the window, so its selections reach the activity's
            // onContextItemSelected.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is read when the tap happens, so a row moved by a later change
            // reports its new position; it can be RecyclerView.NO_POSITION while an update is
            // pending, and the listener gets that value unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // The screen adds its items here and gets the row position with them, since the menu
            // items alone do not say which row was pressed.
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuCreateListener menuListener;
    private final int rowLayoutRes;
    /**
     * Replaced by setPlaylist; null stands for an empty list, for which getItemCount returns 0.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
                            OnContextMenuCreateListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at the position, null without a playlist or for an invalid position. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.get(position) : null;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only so the layout's params are applied.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false), clickListener, menuListener);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Only called for positions below getItemCount, so the playlist is not null here.
        AudioItem item = playlist.get(position);
        // Example: with current index 2, only row 2 gets the state name and the activated look.
        boolean current = position == playlist.getCurrentIndex();

        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        if (item.description != null && item.description.length() > 0) {
            holder.description.setText(item.description);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            // The else branch is needed because a recycled holder keeps the visibility of the row
            // it showed before; GONE lets a row without a description take no space.
            holder.description.setVisibility(View.GONE);
        }

        StringBuilder status = new StringBuilder();
        if (current) {
            status.append(playlist.playerState.name());
        }
        // The same file name the service uses for its cache map, so rows show what the service
        // downloads and plays.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap != null) {
            CacheItem cached = cacheMap.getItem(item.uri);
            CacheItem.CacheState state = cached.state;
            // Downloaded shows only while the copy is saved.
            if (state != CacheItem.CacheState.NONE
                    && (state != CacheItem.CacheState.DOWNLOADED || cached.isCached)) {
                // The separator goes in only when both parts are present, e.g. "Playing ·
                // DOWNLOADED"; a track that is not current shows the cache state alone.
                if (status.length() > 0) {
                    status.append(" \u00b7 ");
                }
                status.append(state.name());
            }
        }
        holder.status.setText(status);
        // An empty status hides the line, so a row that is neither current nor cached keeps only
        // title and description.
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
        // Set on every bind, so a recycled row that showed the current track loses the activated
        // look.
        holder.itemView.setActivated(current);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }
}
