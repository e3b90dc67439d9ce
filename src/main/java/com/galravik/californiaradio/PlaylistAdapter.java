/*
 * Binds a Playlist to RecyclerView rows without copying it. Size, items and the current index are
 * read from the playlist on every bind, so rows change only when setPlaylist swaps the reference
 * or the owner of the shared playlist notifies the adapter. Each ViewHolder registers itself for
 * taps and long presses on its row. It forwards them to the two listeners given at construction,
 * with the position its row holds at that moment.
 */
package com.galravik.californiaradio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row (title and description) each, the current track marked as
 * activated. A tap goes to the ItemClickListener; a long press opens a context menu that the
 * ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the adapter position read at tap time. That is RecyclerView.NO_POSITION, -1, when
     * the row is no longer bound to data.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called while the long-pressed row builds its menu. The implementer adds the entries, and may
     * also be given NO_POSITION for a row that is no longer bound.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Row layout inflated for every holder; it must contain TextViews with the ids title and
     * description.
     */
    private final int rowLayout;
    /**
     * Not final, since setPlaylist replaces it; a null value shows an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, because the new playlist is not compared with the old one item by item.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at position, or null.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row the parent's layout params, and
        // RecyclerView attaches the row itself later.
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, which is 0 for a null playlist, so
        // playlist is set whenever this runs.
        AudioItem item = playlist.getItem(position);

        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Every bind sets the flag one way or the other, so a recycled row never keeps the
        // activated state of the track it showed before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
