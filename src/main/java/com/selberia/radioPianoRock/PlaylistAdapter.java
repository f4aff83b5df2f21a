/*
 * Binds a Playlist to RecyclerView rows inflated from playlist_item, showing each item's title and
 * description. The current row is marked activated while the player is not Stopped. Each
 * ViewHolder forwards taps to the ItemClickListener and long presses to the ContextMenuListener,
 * and addItemMenu then appends the row's own items to the same menu. Every menu item carries the
 * row position as its item id and its action as its group id, so whoever handles the selection
 * reads both back from the chosen item. setPlaylist swaps the data and redraws every row.
 */
package com.selberia.radioPianoRock;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: a tap plays the row, a long press opens its context menu, which the screen
 * starts and the adapter completes with the playback and download items for the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClicked(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu contextMenu, int position);
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole set is refreshed because nothing here tells which rows changed.
		notifyDataSetChanged();
	}

	/**
	 * Null when no playlist is set.
	 */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// Zero rows for a null playlist means onBindViewHolder, which reads playlist without a
		// check, never runs in that case.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Only the current index is activated, and only while playerState is not Stopped; a
		// current track in any other state stays highlighted.
		holder.itemView.setActivated(playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlayerState.Stopped);
	}

	/** Pause for the playing row, Play for any other; Stop and Restart for the current track. */
	void addItemMenu(ContextMenu menu, int position) {
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item == null) {
			return;
		}
		// Any row but the current one counts as Stopped, whatever the player is doing, so it only
		// gets Play.
		AudioService.PlayerState rowState = playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.PlayerState.Stopped;
		if (rowState == AudioService.PlayerState.Playing) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		} else {
			menu.add(14, position, 0, R.string.audio_context_menu_play);
		}
		// Stop and Restart appear only for the current track, and only when its state is anything
		// other than Stopped.
		if (rowState != AudioService.PlayerState.Stopped) {
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_restart);
		}
		// Download items depend only on the item (downloadable and not a live stream), never on
		// playback state.
		if (item.isDownloadable() && !item.type.isLiveStream()) {
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
		}
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		ViewHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.playlist_item_title);
			description = (TextView) view.findViewById(R.id.playlist_item_description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition gives the row's current place in the adapter, not the position it
			// was bound at.
			itemClickListener.onItemClicked(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// The screen's entries are added before the adapter's, so they come first in the menu.
			int position = getAdapterPosition();
			contextMenuListener.onCreateItemContextMenu(menu, position);
			addItemMenu(menu, position);
		}
	}
}
