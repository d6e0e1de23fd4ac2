/*
 * Extends the mini player with a volume bar, a cast button and a breaking news panel, using the
 * same store-then-render pattern. The context it attaches to must implement RadioFragmentListener.
 * User volume moves, the channel button and the news buttons report to that listener. onViewLoaded
 * fires after the view is fully wired and rendered, so the host can then push its state.
 */
package de.telbevex.android.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;

import de.telbevex.android.R;

/**
 * The radio page of the old main screen: the player of MiniRadioFragment with a volume bar, the
 * channel choice, the cast button and the breaking news. The host activity is its listener.
 */
public class RadioFragment extends MiniRadioFragment {

	public static final String TAG = RadioFragment.class.getSimpleName();

	public interface RadioFragmentListener {
		void onVolumeUpdated(double newVolume);

		void onChannelSelected();

		void onViewLoaded();

		void onBreakingNewsCloseClick();

		void onBreakingNewsShareClick(String shareURL);
	}

	private RadioFragmentListener listener;
	private int volume;
	private int maxVolume;
	private boolean castAvailable;
	private MediaRouteSelector routeSelector;
	private String newsTitle;
	private String newsMessage;

	@Override
	protected int layout() {
		return R.layout.fragment_radio;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// Throws ClassCastException if the host does not implement RadioFragmentListener.
		listener = (RadioFragmentListener) context;
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		((SeekBar) view.findViewById(R.id.volume)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// render calls setProgress, which reports with fromUser false. Only drags by the
				// user reach the listener, so pushing a volume in does not echo back to the host.
				if (fromUser) {
					volume = progress;
					listener.onVolumeUpdated(progress);
				}
			}

			@Override public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		view.findViewById(R.id.channels).setOnClickListener(v -> listener.onChannelSelected());
		view.findViewById(R.id.breaking_news_close).setOnClickListener(v -> listener.onBreakingNewsCloseClick());
		view.findViewById(R.id.breaking_news_share).setOnClickListener(v -> listener.onBreakingNewsShareClick(newsMessage));
		// Runs after this class's listeners are set. It wires the play button and renders every
		// field, this class's included.
		super.onViewCreated(view, savedInstanceState);
		// Called last, so anything the host pushes lands in a view that is fully set up.
		listener.onViewLoaded();
	}

	/**
	 * maxVolume is stored before the volume, so the single render that follows applies both
	 * together.
	 */
	public void updateVolume(int volume, int maxVolume) {
		this.maxVolume = maxVolume;
		updateVolume(volume);
	}

	public void updateVolume(int volume) {
		this.volume = volume;
		render();
	}

	public void showMediaButton(boolean show) {
		castAvailable = show;
		render();
	}

	public boolean isPlayButtonChecked() {
		return playing;
	}

	public void setMediaRouteSelector(MediaRouteSelector selector) {
		routeSelector = selector;
		render();
	}

	public void showBreakingNews(String title, String message) {
		newsTitle = title;
		newsMessage = message;
		render();
	}

	public void hideBreakingNews() {
		// Only the message is cleared. The panel hides because its visibility depends on the
		// message alone, and the old title stays until the next showBreakingNews.
		newsMessage = null;
		render();
	}

	@Override
	protected void render() {
		super.render();
		View view = getView();
		if (view == null) return;
		SeekBar volumeBar = view.findViewById(R.id.volume);
		// The max is set before the progress because SeekBar clamps progress to its current max.
		// With a max of 15, a volume of 7 shows as 7, but setting progress 7 first against an old
		// max of 0 would leave 0.
		volumeBar.setMax(maxVolume);
		volumeBar.setProgress(volume);
		MediaRouteButton castButton = view.findViewById(R.id.media_route_button);
		// A null selector leaves whatever selector the button already has.
		if (routeSelector != null) castButton.setRouteSelector(routeSelector);
		castButton.setVisibility(castAvailable ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.breaking_news).setVisibility(newsMessage == null ? View.GONE : View.VISIBLE);
		((TextView) view.findViewById(R.id.breaking_news_title)).setText(newsTitle);
		((TextView) view.findViewById(R.id.breaking_news_text)).setText(newsMessage);
	}
}
