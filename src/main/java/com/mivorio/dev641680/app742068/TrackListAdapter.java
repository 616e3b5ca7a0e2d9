/*
 * Shows a Playlist in a RecyclerView, one row per item. The adapter holds a playlist that may be
 * null: getItemCount and getItem both read through it and give 0 or null when it is absent, and
 * setPlaylist swaps it and rebinds every row. onCreateViewHolder wires each inflated row once to
 * the two listeners. onBindViewHolder fills the texts and marks the row at the playlist's current
 * index, choosing its indicator from the playlist's playerState.
 */
package com.mivorio.dev641680.app742068;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist item, from the screen's audio_list_row layout: title, description, and
 * the current row marked, with the player's state when it plays or is paused. A tap goes to the
 * click listener, a long press builds the row's context menu through the context-menu listener.
 */
public class TrackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Gets the adapter position the holder has at tap time. That is RecyclerView.NO_POSITION (-1)
     * if the row is being removed.
     */
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    /**
     * Called while the row's context menu is built, with the menu and the row's adapter position
     * at that moment.
     */
    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * Inflated for every row. It must contain row_title, row_description and row_indicator, or the
     * holder's fields stay null and binding fails.
     */
    private final int rowLayoutRes;
    /**
     * May be null. getItemCount then returns 0, so onBindViewHolder is never reached without a
     * playlist.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener,
            TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist may differ in every row, so all rows are rebound rather than only the
        // changed ones.
        notifyDataSetChanged();
    }

    /**
     * The item at the position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Final so that both listeners can capture the holder and ask it for its position when an
        // event arrives.
        final TrackViewHolder holder =
                new TrackViewHolder(this.inflater.inflate(this.rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not taken at creation, because a holder is
                // recycled across many positions.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        // On Android, setting this listener also makes the row long-clickable, so a long press
        // opens the menu.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        TrackViewHolder holder = (TrackViewHolder) viewHolder;
        // Only called for positions below getItemCount, so the playlist is non-null here.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // An empty or null description is GONE, so the title gets the row to itself.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);

        boolean current = position == this.playlist.getCurrentIndex();
        holder.itemView.setActivated(current);
        // Rows other than the current one get null, fall to the last branch and hide the
        // indicator. For example, with current index 2, row 1 shows no icon.
        AudioService.PlaybackState state = current ? this.playlist.playerState : null;
        // Preparing shows the play icon too, so the row is marked as playing from the moment a
        // start is asked for.
        if (state == AudioService.PlaybackState.Playing
                || state == AudioService.PlaybackState.Preparing) {
            holder.indicator.setImageResource(R.drawable.ic_play);
            holder.indicator.setVisibility(View.VISIBLE);
        }
        else if (state == AudioService.PlaybackState.Paused) {
            holder.indicator.setImageResource(R.drawable.ic_pause);
            holder.indicator.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the indicator's space, so titles line up whether or
            // not a row is current.
            holder.indicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Looks up the three child views once per inflated row, so binding does not search the view
     * tree again.
     */
    private static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        TrackViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.row_title);
            this.description = (TextView) itemView.findViewById(R.id.row_description);
            this.indicator = (ImageView) itemView.findViewById(R.id.row_indicator);
        }
    }
}
