/*
 * Builds the list of station channels from four parallel string resource arrays, dropping the two
 * seasonal entries while Remote Config has them off. Each Channel keeps its key, display name and
 * both stream URLs, and getStreamUrl picks one by the HQ setting. Equality and hashing use only
 * the key, so channels compare equal across lists and intents, and after serialization.
 */
package de.telbevex.android.model;

import android.content.Context;

import de.telbevex.android.R;
import de.telbevex.android.utils.FirebaseRemoteConfigHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A station channel of the old player, from the arrays R.array.channel_keys, channel_names,
 * channel_streams_hq and channel_streams_lq (same order; the first is the default). The seasonal
 * channels "carnival" and "christmas" are listed only while Remote Config switches them on.
 */
public class Channel implements Serializable {

	private final String firebaseKey;
	private final String name;
	private final String streamUrlHq;
	private final String streamUrlLq;

	public Channel(String firebaseKey, String name, String streamUrlHq, String streamUrlLq) {
		this.firebaseKey = firebaseKey;
		this.name = name;
		this.streamUrlHq = streamUrlHq;
		this.streamUrlLq = streamUrlLq;
	}

	public static List<Channel> loadChannelList(Context context) {
		// Index i in every array describes the same channel; the loop runs over keys, so a shorter
		// array elsewhere throws ArrayIndexOutOfBoundsException.
		String[] keys = context.getResources().getStringArray(R.array.channel_keys);
		String[] names = context.getResources().getStringArray(R.array.channel_names);
		String[] hq = context.getResources().getStringArray(R.array.channel_streams_hq);
		String[] lq = context.getResources().getStringArray(R.array.channel_streams_lq);
		List<Channel> channels = new ArrayList<>();
		for (int i = 0; i < keys.length; i++) {
			// Remote Config is asked on each load, so the list can change between calls.
			if (keys[i].equals("carnival") && !FirebaseRemoteConfigHelper.shouldShowCarnivalChannel()) continue;
			if (keys[i].equals("christmas") && !FirebaseRemoteConfigHelper.shouldShowChristmasChannel()) continue;
			channels.add(new Channel(keys[i], names[i], hq[i], lq[i]));
		}
		return channels;
	}

	public static Channel loadDefaultChannel(Context context) {
		// Takes the first entry left after filtering; if the first key were a seasonal one that is
		// switched off, the next channel becomes the default, and an empty list throws.
		return loadChannelList(context).get(0);
	}

	public String getFirebaseKey() {
		return firebaseKey;
	}

	public String getName() {
		return name;
	}

	public String getStreamUrl(boolean hq) {
		// true gives the HQ URL, false the LQ one.
		return hq ? streamUrlHq : streamUrlLq;
	}

	@Override
	public boolean equals(Object o) {
		// Two channels with the same key but different URLs count as equal, which lets a channel
		// sent through an intent match the one in a list.
		return o instanceof Channel && ((Channel) o).firebaseKey.equals(firebaseKey);
	}

	@Override
	public int hashCode() {
		return firebaseKey.hashCode();
	}
}
