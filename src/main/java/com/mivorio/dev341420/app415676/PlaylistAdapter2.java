package com.mivorio.dev341420.app415676;

import android.content.Context;
import android.text.format.DateUtils;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a podcast's playlist: besides the title and description, each shows its episode's
 * date and the state of its download. Also the listeners a section screen offers its list: the ad
 * hook and the toolbar colours.
 */
public class PlaylistAdapter2 extends PlaylistAdapter {
	public interface AdLoadListener {
		void onDelayedAdLoad();
	}

	/** A screen that takes the toolbar's colours through onToolbarSwatchReady. */
	public interface ToolbarSwatchListener {
	}

	private CacheRequest cache;

	public PlaylistAdapter2(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, CacheRequest cache, int rowLayout) {
		super(context, clickListener, menuListener, playlist, rowLayout);
		this.cache = cache;
	}

	/** Where the rows read the download states; null shows none. */
	public void setCache(CacheRequest cache) {
		this.cache = cache;
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		super.onBindViewHolder(holder, position);
		AudioItem item = (AudioItem) getItem(position);
		Context context = holder.itemView.getContext();
		Date date = item.date != null ? DateParser.parse(item.date) : null;
		((TextView) holder.itemView.findViewById(R.id.date_text)).setText(date != null
				? DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : item.date);
		((TextView) holder.itemView.findViewById(R.id.status_text)).setText(cache != null
				? cache.getEntryState(item.uri).getLabel(context) : "");
	}
}
