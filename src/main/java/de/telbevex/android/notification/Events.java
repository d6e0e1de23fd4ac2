package de.telbevex.android.notification;

import de.telbevex.android.app.model.Event;
import de.telbevex.android.app.model.Meldung;
import de.telbevex.android.model.AdType;

import java.util.List;

/** The events of the old app's EventBus. */
public class Events {

	/** New traffic reports, posted by DataService. */
	public static class TrafficUpdate {
		public final List<Meldung> items;

		public TrafficUpdate(List<Meldung> items) {
			this.items = items;
		}
	}

	/** New speed cameras, posted by DataService. */
	public static class RadarUpdate {
		public final List<Event> items;

		public RadarUpdate(List<Event> items) {
			this.items = items;
		}
	}

	/** Night mode hides the bottom bar and the ads. */
	public static class NightMode {
		private final boolean nightMode;

		public NightMode(boolean nightMode) {
			this.nightMode = nightMode;
		}

		public boolean isNightMode() {
			return nightMode;
		}
	}

	/** The ad type of the day, posted by AdManager.checkAdvertisementIfNeeded. */
	public static class AdvertisementUpdate {
		private final AdType adType;

		public AdvertisementUpdate(AdType adType) {
			this.adType = adType;
		}

		public AdType getAdType() {
			return adType;
		}
	}
}
