/*
 * Binds RecyclerView rows to the adapter's Playlist, asking it by position for the track, the
 * current index and the player state. Clicks and long presses are passed on as adapter positions
 * to the two listeners given at construction. Each bind reads the list again, so only setPlaylist
 * notifies the view by itself; a change of current track or player state shows only once the owner
 * notifies the adapter.
 */
package com.selvolor.allbirdsoundsready;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description of each track; the current track's row is
 * marked and the track now playing shows the playing sign. A click plays a row, a long press
 * opens its track menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int which);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int which);
    }

    Playlist playlist;
    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list gives no rows, so the view never binds a row against it.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(R.layout.audio_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The position lies in the range getItemCount gave at the last notify, so itemAt finds a
        // track while the list keeps that size.
        AudioItem item = playlist.itemAt(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description takes the view out of the layout (GONE), so the title has
        // the row to itself.
        holder.description.setVisibility(item.description == null || item.description.isEmpty()
                ? View.GONE : View.VISIBLE);
        // Activated marks the current track's row even while stopped; the playing sign below also
        // needs a player holding the track.
        holder.itemView.setActivated(position == playlist.currentIndex());
        // INVISIBLE rather than GONE keeps the sign's space in the layout, so the row's text does
        // not shift when playback starts or stops.
        holder.playing.setVisibility(playlist.isNowPlaying(position) ? View.VISIBLE : View.INVISIBLE);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final View playing;

        RowHolder(View row) {
            super(row);
            title = (TextView)row.findViewById(R.id.row_title);
            description = (TextView)row.findViewById(R.id.row_description);
            playing = row.findViewById(R.id.row_playing);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be NO_POSITION (-1) while the row is being removed or before
            // a pending change is laid out; the listener gets that value as it is.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
            // The menu is built by the listener for this row's position; the adapter adds no items
            // itself.
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
