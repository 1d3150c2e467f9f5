/*
 * A RecyclerView adapter over a Playlist that may be null or swapped. The count and item lookups
 * treat a null playlist as empty. Binding reads the title, description and current-index state for
 * each row. Each view holder forwards taps and context-menu creation to the two listeners, passing
 * its adapter position.
 */
package com.fennorex.aghanimihjdi201;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** <p>Lists a playlist's tracks, one row each in the screen's row layout: the title, in bold for
 *  the current track, and the description. A tap selects a track; a long press opens the
 *  track's context menu, which the screen fills.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

	public interface TrackClickListener {
		void onTrackSelected(int position);
	}

	public interface TrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * Not final because setPlaylist replaces it; null shows an empty list.
	 */
	private Playlist playlist;

	public TrackListAdapter(Context context, TrackClickListener clickListener,
			TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole set is marked changed because the old and new playlists are never compared.
		notifyDataSetChanged();
	}

	/** The track at a position, or null when there is none. */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		// Only called for positions below getItemCount, which is 0 for a null playlist, so
		// playlist is non-null here.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// A null or empty description is hidden with GONE so the row leaves no gap. A recycled row
		// gets VISIBLE back from the same expression.
		boolean hasDescription = item.description != null && item.description.length() > 0;
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
	}

	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {

		final TextView title;
		final TextView description;

		TrackViewHolder(View row) {
			super(row);
			title = row.findViewById(R.id.row_title);
			description = row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being
			// removed; the listener receives it unchecked.
			clickListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
