/*
 * A parcelable description of one episode: its URI, texts, duration and Source. The Source
 * together with the URI decides how the episode is played and whether it may enter the download
 * cache. Two identity notions exist: equals compares every field, while isSameAs compares only URI
 * and source and is what playback uses to recognise a loaded track. Parcel reading and writing
 * must keep the same field order.
 */
package com.mivorio.dev453956.app912160;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a playlist. The uri is also the item's key in the audio cache.
 */
public class AudioItem implements Parcelable {
	/** Where the episode comes from; the names are the values of R.array.Podcast35571_track_types. */
	public enum Source {
		/** A file on a web server: streamed, or downloaded into the cache. */
		REMOTE,
		/** A live stream: streamed only. */
		LIVE,
		/** A file in the app's assets. */
		ASSET,
		/** A file on the device. */
		LOCAL;

		/**
		 * Only LIVE counts as live; isStreamOnly relies on this.
		 */
		public boolean isLive() {
			return this == LIVE;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String author;
	public String subtitle;
	public String dateText;
	/** Length in seconds, 0 when unknown. */
	public int duration;
	public Source source = Source.REMOTE;

	public AudioItem() {
	}

	protected AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		author = in.readString();
		subtitle = in.readString();
		dateText = in.readString();
		duration = in.readInt();
		// The source travels as its ordinal, so reordering the enum changes how parcels read.
		source = Source.values()[in.readInt()];
	}

	public static AudioItem empty() {
		return new AudioItem();
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// A null first item is never the same track; a null second one fails in isSameAs.
		return (a != null) && a.isSameAs(b);
	}

	public boolean isSameAs(AudioItem other) {
		// Only URI and source count, so a copy with a changed title or duration is still the same
		// track. A null URI never matches, not even another null URI.
		return (other != null) && (uri != null) && uri.equals(other.uri) && (source == other.source);
	}

	public boolean isDownloadable() {
		// Only REMOTE items with a non-empty URI may be downloaded; LIVE, ASSET and LOCAL never
		// are.
		return (source == Source.REMOTE) && !isUnplayable();
	}

	public boolean isStreamOnly() {
		return source.isLive();
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/** Plays straight from the device, without the cache. */
	public boolean isLocal() {
		return (source == Source.ASSET) || (source == Source.LOCAL);
	}

	/** The uri already names a file on the device (a download kept as a file: uri). */
	public boolean isDownloaded() {
		// A file: URI is a file on the device; AudioService hands it to the player as a content
		// URI rather than as a path.
		return (uri != null) && uri.startsWith("file:");
	}

	public boolean isUnplayable() {
		// A null or empty URI cannot be played, and such an item is never downloadable.
		return (uri == null) || (uri.length() == 0);
	}

	public boolean isCacheable() {
		return isDownloadable();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		// All eight fields must match; ObjectUtils.equal is used for the fields that may be null.
		return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(description, other.description) && ObjectUtils.equal(author, other.author)
				&& ObjectUtils.equal(subtitle, other.subtitle) && ObjectUtils.equal(dateText, other.dateText)
				&& (duration == other.duration) && (source == other.source);
	}

	@Override
	public int hashCode() {
		// Only the URI is hashed, so items that are equal by equals always have equal hashes.
		return (uri != null) ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(author);
		dest.writeString(subtitle);
		dest.writeString(dateText);
		dest.writeInt(duration);
		dest.writeInt(source.ordinal());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	public static class Builder {
		public String uri;
		public String title;
		public String description;
		public Source source;

		public AudioItem build() {
			AudioItem item = new AudioItem();
			item.uri = uri;
			item.title = title;
			item.description = description;
			// A builder with no source leaves the item REMOTE; duration and the other texts stay
			// at their defaults.
			if (source != null) {
				item.source = source;
			}
			return item;
		}
	}
}
