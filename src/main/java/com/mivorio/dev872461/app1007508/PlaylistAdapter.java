/*
 * Shows a Playlist in a RecyclerView, one row per track, and a null playlist shows no rows. Each
 * bind fills the row's title and description and sets it activated only when its position is the
 * playlist's current index. Each row holder passes taps and context menu creation, with the row's
 * current adapter position, to the two listeners given at construction. setPlaylist swaps the data
 * and redraws every row.
 */
package com.mivorio.dev872461.app1007508;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description, the current track's row activated. A tap selects
 * the track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    interface TrackClickListener {
        void onTrackSelected(int position);
    }

    interface TrackMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * Null means no rows; only setPlaylist replaces it after construction.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                    Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since any track and the current index may differ in the new playlist.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        // Null when no playlist is set; otherwise the position goes to trackAt unchanged.
        return playlist != null ? playlist.trackAt(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent only
        // supplies layout params.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // RecyclerView binds only while getItemCount is above zero, so playlist is set here; the
        // activation is set on every bind, so a recycled row loses an old mark.
        holder.itemView.setActivated(position == playlist.currentIndex());
    }

    /**
     * The holder listens on its own row view, so one listener object serves the row through all
     * its rebinds.
     */
    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, not bind time, so it follows rows that moved since
            // they were bound.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Same position lookup as a tap, taken when the menu is built.
            menuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
