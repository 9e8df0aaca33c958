/*
 * Shows a Playlist in a RecyclerView, one inflated row per track with its title and description.
 * The row of the current track is marked selected. Clicks and context-menu requests report the
 * row's adapter position to the two listeners. setPlaylist swaps the backing list and redraws
 * every row.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	public interface OnItemClickListener
	{
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener
	{
		void onItemContextMenu(ContextMenu menu, int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder
	{
		final TextView titleText;
		final TextView descriptionText;

		ViewHolder(View itemView)
		{
			super(itemView);
			titleText = (TextView) itemView.findViewById(R.id.title_text);
			descriptionText = (TextView) itemView.findViewById(R.id.description_text);
		}
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	private final int layoutResId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist, int layoutResId)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.layoutResId = layoutResId;
	}

	public AudioItem getItem(int position)
	{
		// Null when no playlist is set or the position is out of range.
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// This is the only place that asks for a redraw; a change of current index shows up only
		// when rows are rebound.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		// With no playlist the count is 0, so onBindViewHolder is never called with a null
		// playlist.
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final ViewHolder holder = new ViewHolder(inflater.inflate(layoutResId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The position is read at click time rather than bind time, so it stays correct
				// after items move. NO_POSITION, for a row being removed or not yet laid out, is
				// ignored.
				if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
				{
					clickListener.onItemClick(holder.getAdapterPosition());
				}
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
			{
				if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
				{
					contextMenuListener.onItemContextMenu(menu, holder.getAdapterPosition());
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		holder.titleText.setText(item.title);
		holder.descriptionText.setText(item.description);
		// This selected flag is what marks the current track's row.
		holder.itemView.setSelected(playlist.isCurrentIndex(position));
	}
}
