/*
 * Immutable record of the artist, track and optional cover URL, made through the Builder. The
 * Builder starts artist and track as empty strings and cover as null, so unset fields keep those
 * values.
 */
package de.telbevex.android.model;

import java.io.Serializable;

/** What the stream says is playing: artist, track and, when known, a cover image URL. */
public class Metadata implements Serializable {

	private final String artist;
	private final String track;
	private final String cover;

	private Metadata(Builder builder) {
		artist = builder.artist;
		track = builder.track;
		cover = builder.cover;
	}

	public String getArtist() {
		return artist;
	}

	public String getTrack() {
		return track;
	}

	public boolean hasCover() {
		// Treats a null or empty cover as no cover, so callers test this before loading an image.
		return cover != null && !cover.isEmpty();
	}

	public String getCover() {
		return cover;
	}

	public static class Builder {
		/**
		 * Empty defaults mean artist and track read as "" when unset; they are null only if a
		 * caller passes null.
		 */
		private String artist = "";
		private String track = "";
		private String cover;

		public Builder artist(String artist) {
			this.artist = artist;
			return this;
		}

		public Builder track(String track) {
			this.track = track;
			return this;
		}

		public Builder cover(String cover) {
			this.cover = cover;
			return this;
		}

		public Metadata build() {
			return new Metadata(this);
		}
	}
}
