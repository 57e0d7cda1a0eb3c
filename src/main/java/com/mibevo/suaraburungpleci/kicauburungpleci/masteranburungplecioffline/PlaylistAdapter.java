/*
 * Binds a Playlist to a RecyclerView. getItemCount and getItem read the playlist, and
 * onBindViewHolder writes each row's title and marks the row whose index the playlist calls
 * current, colouring its state view by the playlist's player state. RowHolder finds the title and
 * state views by id when a row is created, then forwards taps and context-menu requests to the two
 * listeners. setPlaylist swaps the data and redraws, while the listeners and row layout stay fixed
 * from construction.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a Playlist's tracks by title in rows of the layout it is given. The current track's row
 * shows the playlist's player state. Rows report a tap and raise their own context menu, with
 * their adapter position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Gets the tapped row's adapter position, which can be RecyclerView.NO_POSITION if the row is
     * tapped while the data is being changed.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Lets the owner fill a row's context menu; the position follows the same rule as for a tap.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * May be null; the adapter then shows no rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Replaces the whole list and rebinds every row, as no finer change is reported.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is given so the row layout's params apply, but the row is not attached, since
        // RecyclerView adds it itself.
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // Reached only with a non-null playlist, because getItemCount is 0 when there is none.
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // INVISIBLE keeps the marker's space, so every title stays in line.
        holder.state.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // The colour is set even on hidden markers, so a row that becomes current shows the right
        // state once rebound.
        holder.state.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), stateColor(playlist.playerState)));
    }

    /**
     * Any other state, null included, is shown as stopped.
     */
    private static int stateColor(AudioService.PlaybackState state) {
        if (state == AudioService.PlaybackState.Playing) {
            return R.color.playback_playing;
        } else if (state == AudioService.PlaybackState.Paused) {
            return R.color.playback_paused;
        } else if (state == AudioService.PlaybackState.Preparing) {
            return R.color.playback_preparing;
        }
        return R.color.playback_stopped;
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final View state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
