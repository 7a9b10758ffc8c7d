/*
 * Binds a playlist's tracks to RecyclerView rows, each row showing its track's title. Taps and
 * long presses are passed to the two listeners with the row's adapter position, so the listeners
 * look the track up in the playlist themselves. setPlaylist swaps the playlist and redraws every
 * row, and a null playlist shows no rows.
 */
package fr.norvivan.dogs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the sound list: one a track, showing its title. A tap plays it, a long press opens
 * its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	public interface OnItemClickListener
	{
		void onItemClick(int position);
	}
	
	public interface OnContextMenuListener
	{
		void populateContextMenu(ContextMenu menu, int position);
	}
	
	private final LayoutInflater inflater;
	
	private final OnItemClickListener clickListener;
	
	private final OnContextMenuListener contextMenuListener;
	
	Playlist playlist;
	
	public PlaylistAdapter(Context context, OnItemClickListener clickListener,
	OnContextMenuListener contextMenuListener, Playlist playlist)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}
	
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Without this call the list would keep the old playlist's row count and titles.
		notifyDataSetChanged();
	}
	
	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// With attachToRoot false, the RecyclerView adds the row itself while the parent still
		// supplies its layout params.
		return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
	}
	
	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		// getItem returns null for an index outside the playlist, so the row shows an empty title
		// instead of failing.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item != null ? item.title : "");
	}
	
	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
	View.OnCreateContextMenuListener
	{
		final TextView title;
		
		ViewHolder(View itemView)
		{
			super(itemView);
			title = itemView.findViewById(R.id.title);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}
		
		@Override
		public void onClick(View v)
		{
			// Either listener may be null, and then the gesture does nothing. The position can be
			// RecyclerView.NO_POSITION (-1) while the list is being updated, and it is passed on
			// unchanged.
			if (clickListener != null)
				clickListener.onItemClick(getAdapterPosition());
		}
		
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			if (contextMenuListener != null)
				contextMenuListener.populateContextMenu(menu, getAdapterPosition());
		}
	}
}
