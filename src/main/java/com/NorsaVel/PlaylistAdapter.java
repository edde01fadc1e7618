/*
 * Binds a Playlist to RecyclerView rows made from the given layout: each row shows an item's title
 * and description, is activated when it holds the current track, and shows a play or pause sign
 * from the playlist's playerState. Taps and long presses go to the two listener interfaces with
 * the row's adapter position. setPlaylist swaps the data and rebinds every row.
 */
package com.NorsaVel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description, the current row marked, with a play or pause sign
 * while the list plays or is paused. A tap selects the track, a long press opens the row's
 * context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface TrackClickListener
    {
        void onTrackSelected(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            indicator = (ImageView) row.findViewById(R.id.row_indicator);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount then gives 0, so no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    // Shows another playlist
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Rebinds every row, since the whole list may differ.
        notifyDataSetChanged();
    }

    // The item at that row, null when there is none
    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflated with attachToRoot false so RecyclerView attaches the row itself.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The position is read at tap time, so it follows later moves; it can be
                // RecyclerView.NO_POSITION (-1) while the row is being removed or rebound.
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                // Also read when the menu opens, with the same NO_POSITION case.
                menuListener.onCreateRowContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // getItem gives null past the end, which leaves both texts empty.
        AudioItem item = getItem(position);
        String title = item != null ? item.title : null;
        String description = item != null ? item.description : null;

        holder.title.setText(title);
        holder.description.setText(description);
        // An empty or null description is GONE so it takes no space.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

        // The current row is activated; its sign shows whether the list plays or is paused
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // playlist cannot be null here, since getItemCount is 0 without one.
        AudioService.PlayerState state = playlist.playerState;
        // Preparing shows the play sign too, so the row looks as playing while the track loads;
        // other rows hide the sign with INVISIBLE, which keeps its space so the titles stay
        // aligned.
        if (current && (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing))
        {
            holder.indicator.setImageResource(R.drawable.ic_play_black_24dp);
            holder.indicator.setVisibility(View.VISIBLE);
        }
        else if (current && state == AudioService.PlayerState.Paused)
        {
            holder.indicator.setImageResource(R.drawable.ic_pause_black_24dp);
            holder.indicator.setVisibility(View.VISIBLE);
        }
        else
            holder.indicator.setVisibility(View.INVISIBLE);
    }
}
