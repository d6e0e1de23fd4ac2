/*
 * Keeps the channel, metadata and play state in fields and redraws the view from them through
 * render whenever one changes. render returns early while there is no view, and onViewCreated
 * calls it, so values set earlier appear once the view exists. Subclasses swap the layout through
 * layout() and add to render. A tap on the play button sends start or stop to the player service.
 */
package de.telbevex.android.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import de.telbevex.android.R;
import de.telbevex.android.model.Channel;
import de.telbevex.android.model.Metadata;
import de.telbevex.android.player.PlayerServiceApi;

/**
 * The small player of the old main screen: channel, artist and track, and a play/stop button that
 * commands PlayerService. What is set before the view exists is shown once it does.
 */
public class MiniRadioFragment extends Fragment {

	protected Channel channel;
	protected Metadata metadata;
	protected boolean playing;

	/**
	 * A layout that overrides this still needs the channel_name, artist, track and play_stop views
	 * that render and onViewCreated look up.
	 */
	protected int layout() {
		return R.layout.fragment_mini_radio;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(layout(), container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		view.findViewById(R.id.play_stop).setOnClickListener(this::onPlayClick);
		// Catches the view up on any values that were set before it existed.
		render();
	}

	public void updateChannel(Channel channel) {
		this.channel = channel;
		render();
	}

	public void setMetaData(Metadata metadata) {
		this.metadata = metadata;
		render();
	}

	public void togglePlayButton(boolean playing) {
		this.playing = playing;
		render();
	}

	private void onPlayClick(View button) {
		// The CompoundButton has already toggled when the listener runs, so its checked state is
		// the new play state. The field follows it without waiting for togglePlayButton.
		playing = ((CompoundButton) button).isChecked();
		PlayerServiceApi.Sender sender = new PlayerServiceApi.Sender(requireContext());
		if (playing) sender.start();
		else sender.stop();
	}

	protected void render() {
		View view = getView();
		// Returns before onCreateView and after the view is destroyed. The fields keep their
		// values for the next render, and a null channel or null metadata shows empty text.
		if (view == null) return;
		((TextView) view.findViewById(R.id.channel_name)).setText(channel == null ? "" : channel.getName());
		((TextView) view.findViewById(R.id.artist)).setText(metadata == null ? "" : metadata.getArtist());
		((TextView) view.findViewById(R.id.track)).setText(metadata == null ? "" : metadata.getTrack());
		((CompoundButton) view.findViewById(R.id.play_stop)).setChecked(playing);
	}
}
