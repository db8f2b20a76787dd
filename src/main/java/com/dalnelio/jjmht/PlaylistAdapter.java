/*
 * Shows a Playlist in a RecyclerView, one row per item inflated from rowLayoutId, with the title
 * in bold on the row whose position equals the playlist's current index. Each ViewHolder is the
 * click and context-menu listener for its own row view and passes the row's adapter position to
 * the two listener interfaces. A null playlist counts as zero rows. setPlaylist swaps the data and
 * rebinds every row.
 */
package com.dalnelio.jjmht;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item with its title and description; the current row is marked in bold. A
 * click reaches the TrackClickListener and a long press the TrackContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Gets the adapter position of the row that was tapped, as read at the moment of the click.
     */
    public interface TrackClickListener {
        void onTrackClicked(int position);
    }

    /**
     * Called while a row's context menu is being built, so the receiver can add entries to menu
     * for that position.
     */
    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * Not final so that setPlaylist can replace it. It may be null, and getItemCount and getItem
     * then treat the list as empty.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
                           TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without a full data-set notification the RecyclerView would go on showing rows bound
        // from the old list.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Returns null instead of asking a missing playlist.
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, which is 0 for a null playlist, so
        // playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Both styles are set on every bind, so a recycled row that was bold before is reset to
        // normal.
        holder.title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            // The holder itself is the listener, so it can read its own getAdapterPosition when
            // the event comes.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at event time rather than at bind time, so it follows later
            // inserts and moves.
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
