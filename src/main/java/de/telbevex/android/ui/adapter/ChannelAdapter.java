/*
 * Binds a list of channels to rows and marks as activated the row whose channel equals the
 * selected one. A tap on the row reports its channel with triggerNews false, and a tap on its news
 * button reports it with triggerNews true. The selection is final, so marking another channel
 * takes a new adapter.
 */
package de.telbevex.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.telbevex.android.R;
import de.telbevex.android.model.Channel;

import java.util.List;

/** The channel list: a row picks its channel, the row's news button picks it with the news on. */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.Holder> {

	public interface OnChannelClickListener {
		void onChannelClick(Channel channel, boolean triggerNews);
	}

	private final LayoutInflater inflater;
	private final List<Channel> channels;
	private final Channel selected;
	private final OnChannelClickListener listener;

	public ChannelAdapter(Context context, List<Channel> channels, Channel selected, OnChannelClickListener listener) {
		inflater = LayoutInflater.from(context);
		this.channels = channels;
		this.selected = selected;
		this.listener = listener;
	}

	@NonNull
	@Override
	public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView adds the row to itself.
		return new Holder(inflater.inflate(R.layout.item_channel, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull Holder holder, int position) {
		Channel channel = channels.get(position);
		((TextView) holder.itemView.findViewById(R.id.channel_name)).setText(channel.getName());
		// With a null selection, equals always returns false, so no row is marked.
		holder.itemView.setActivated(channel.equals(selected));
		// Both listeners are set again on every bind because rows are reused, so a tap always
		// reports the channel currently bound to that row.
		holder.itemView.setOnClickListener(v -> listener.onChannelClick(channel, false));
		holder.itemView.findViewById(R.id.channel_news).setOnClickListener(v -> listener.onChannelClick(channel, true));
	}

	@Override
	public int getItemCount() {
		return channels.size();
	}

	public static class Holder extends RecyclerView.ViewHolder {
		Holder(View itemView) {
			super(itemView);
		}
	}
}
