/*
 * Lets the user pick a channel from a list and returns the choice to the calling activity. The
 * channel list comes from Channel.loadChannelList, and the currently selected channel arrives as a
 * serializable extra keyed by the Channel class name. The adapter calls back with the chosen
 * channel and a flag that asks for news to be triggered. The flag shows a centred toast, and both
 * values are returned under the public result keys. Closing without a choice just finishes, which
 * leaves the result as canceled.
 */
package de.telbevex.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.telbevex.android.R;
import de.telbevex.android.model.Channel;
import de.telbevex.android.ui.adapter.ChannelAdapter;
import de.telbevex.android.utils.FirebaseRemoteConfigHelper;
import androidx.recyclerview.widget.DividerItemDecoration;

import java.util.List;

public class ChannelsActivity extends Activity {

    public static final String SELECTED_CHANNEL_RESULT_KEY = "selected_channel";
    public static final String TRIGGER_NEWS_RESULT_KEY     = "trigger_news";

    public RecyclerView channelsList;

    /**
     * Called by the adapter's callback when a row is chosen. The toast appears only when
     * triggerNews is set, and the result is set before finish so the caller receives it.
     */
    private void finishWithChannel(Channel channel, boolean triggerNews) {
        if (triggerNews) {
            String msg = this.getString(R.string.channel_screen_news_turned_on_msg);
            int length = msg.length();
            Spannable content = new SpannableString(msg);
            // AlignmentSpan centres the toast text. It is applied over the message's characters.
            content.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, length - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            Toast.makeText(this, content, Toast.LENGTH_LONG).show();
        }

        Intent result = new Intent();
        result.putExtra(SELECTED_CHANNEL_RESULT_KEY, channel);
        result.putExtra(TRIGGER_NEWS_RESULT_KEY, triggerNews);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    private void onCloseClick(View v) {
        finish();
    }

    public final void setupChannelList() {
        List<Channel> channels = Channel.loadChannelList(this);
        Channel selectedChannel = (Channel) getIntent().getSerializableExtra(Channel.class.getName());
        ChannelAdapter adapter = new ChannelAdapter(this, channels, selectedChannel,
                (c, triggerNews) -> finishWithChannel(c, triggerNews));
        channelsList.setAdapter(adapter);

        channelsList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        channelsList.setLayoutManager(new LinearLayoutManager(this));
        channelsList.setHasFixedSize(false);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_down_in, R.anim.slide_down_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_channels_selector);

        channelsList  = findViewById(R.id.recyclerview_channels);

        findViewById(R.id.channels_close).setOnClickListener(v -> onCloseClick(v));

        // channelsList must be found before setupChannelList, which attaches the adapter and
        // layout manager to it.
        setupChannelList();

        FirebaseRemoteConfigHelper.fetch(this);
    }

}
