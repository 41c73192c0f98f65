/*
 * Binds each row of the episode list from the current Playlist and asks CacheHandler for each
 * episode's cache status. Row views are reused, so onBindViewHolder sets or clears every field on
 * every call. Taps and long presses go through the ViewHolder to the two listeners, carrying the
 * row's adapter position. setPlaylist and setCacheHandler rebind every row.
 */
package com.mivorio.dev453956.app912160;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of the episode list: title, date (or description) and the episode's cache status. A tap
 * and a long press are handed to the activity with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	public interface OnItemClickListener {
		void onItemClick(int index);
	}

	public interface OnContextMenuCreateListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Podcast35571 activity;
	private final OnItemClickListener clickListener;
	private final OnContextMenuCreateListener contextMenuListener;
	Playlist playlist;
	private CacheHandler cacheHandler;

	public PlaylistAdapter(Podcast35571 activity, OnItemClickListener clickListener,
			OnContextMenuCreateListener contextMenuListener, Playlist playlist, CacheHandler cacheHandler) {
		this.activity = activity;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.cacheHandler = cacheHandler;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public void setCacheHandler(CacheHandler cacheHandler) {
		this.cacheHandler = cacheHandler;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// Gives zero rows when there is no playlist, so no row is bound while playlist is null.
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_row, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		// Marks the current episode through the activated state; an index the list no longer holds
		// marks nothing.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
		holder.title.setText((item != null) ? item.title : null);
		String detail = null;
		if (item != null) {
			// An empty dateText counts as missing, so the description is shown instead.
			detail = ((item.dateText != null) && (item.dateText.length() > 0)) ? item.dateText : item.description;
		}
		holder.detail.setText(detail);
		// Hidden rather than left blank when there is nothing to show.
		holder.detail.setVisibility(((detail != null) && (detail.length() > 0)) ? View.VISIBLE : View.GONE);
		CacheItem.CacheStatus status = null;
		if ((cacheHandler != null) && (item != null) && (item.uri != null)) {
			status = cacheHandler.getStatus(item.uri);
		}
		// No handler, no uri and NONE all clear the label, which a reused row may still show from
		// another episode.
		if ((status != null) && (status != CacheItem.CacheStatus.NONE)) {
			holder.status.setText(status.getLabel(activity));
			holder.status.setVisibility(View.VISIBLE);
		} else {
			holder.status.setText(null);
			holder.status.setVisibility(View.GONE);
		}
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView detail;
		final TextView status;

		ViewHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.row_title);
			detail = (TextView) view.findViewById(R.id.row_detail);
			status = (TextView) view.findViewById(R.id.row_status);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition gives NO_POSITION while the row is being removed or its data
			// rebound, and taps are dropped then.
			int position = getAdapterPosition();
			if ((position != RecyclerView.NO_POSITION) && (clickListener != null)) {
				clickListener.onItemClick(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			// The listener fills menu for this position; with no listener or no position the menu
			// stays empty.
			if ((position != RecyclerView.NO_POSITION) && (contextMenuListener != null)) {
				contextMenuListener.onCreateItemContextMenu(menu, position);
			}
		}
	}
}
