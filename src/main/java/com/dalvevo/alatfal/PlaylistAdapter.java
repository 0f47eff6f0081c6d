/*
 * Shows each track of a playlist as a RecyclerView row with its title, or its URL when the title
 * is empty, and its description when it has one, marking the current track as activated and bold.
 * Rows follow item order, so a row's position is also the item index passed to the click and
 * context-menu listeners. setPlaylist swaps the source and rebinds every row.
 */
package com.dalvevo.alatfal;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// The rows of a playlist's tracks, the current track marked
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface ItemClickListener {
        void onTrackSelected(int trackIndex);
    }

    public interface ItemContextListener {
        void onCreateTrackMenu(ContextMenu menu, int trackIndex);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist gives no rows, so rows are bound only while a playlist is set.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, final int position) {
        // Rows follow item index order even when the playlist plays shuffled.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(((item.title != null) && !item.title.isEmpty()) ? item.title : item.url);
        boolean hasDescription = (item.description != null) && !item.description.isEmpty();
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description leaves no empty space for it.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        // Mark the current track
        boolean current = playlist.isCurrentIndex(position);
        // The mark changes only when a row is rebound, so moving the current track shows only
        // after the adapter is notified.
        holder.itemView.setActivated(current);
        holder.title.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        // A tap plays the track, a long press opens its context menu
        holder.itemView.setOnClickListener(v -> clickListener.onTrackSelected(position));
        holder.itemView.setOnCreateContextMenuListener((menu, v, menuInfo) -> contextListener.onCreateTrackMenu(menu, position));
        // A long press opens the context menu, which the context listener above fills for this
        // track; showContextMenu's result tells whether the press was handled.
        holder.itemView.setOnLongClickListener(View::showContextMenu);
    }
}
