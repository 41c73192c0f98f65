/*
 * Holds one podcast's episode list, its play settings and a cursor, currentIndex, that previous
 * and advance move according to repeat and order. Builder and PlaylistExpander make new lists, the
 * latter from four parallel string arrays. PlaylistLoader reads a list from a JSON file in app
 * storage and writes it back. Every path goes through setId, which keeps id, activityClass and
 * activityNamePart in step. The Random behind shuffling is shared and created lazily by
 * ensureInitialized.
 */
package com.mivorio.dev453956.app912160;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The episodes of a podcast with the play settings and the index of the current episode.
 */
public class Playlist {
	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum PlayOrder {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum AdvanceMode {
		MANUAL
	}

	public enum AdvanceTrigger {
		MANUAL
	}

	/**
	 * Shared by all playlists and created on first use by ensureInitialized under the class lock;
	 * advance calls that method before drawing.
	 */
	private static Random random;

	/**
	 * Names the list by the full name of the activity that shows its episodes (activityClass), so
	 * the same podcast list has the same id wherever it was built.
	 */
	public String id;
	public String name;
	public String title;
	/**
	 * setId sets this to the same value as id.
	 */
	public String activityClass;
	/** activityClass without its package, never null. */
	public String activityNamePart = "";
	public String sourceUrl;
	public String folder;
	public String author;
	public String imageUrl;
	public String description;
	public String link;
	public PlayOrder order = PlayOrder.SEQUENTIAL;
	public AdvanceMode advanceMode = AdvanceMode.MANUAL;
	public RepeatMode repeat = RepeatMode.OFF;
	public long timestamp;
	public List<AudioItem> items;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * Neither saved by PlaylistLoader nor copied by copyFrom, so every new list starts at 0.
	 * Nothing here bounds it: the getters check it with isValidIndex, and previous and advance
	 * pull an out-of-range value back into range.
	 */
	private int currentIndex = 0;

	private Playlist() {
	}

	/** The list the loader read from its file. */
	public Playlist(PlaylistLoader loader, Context context) {
		this();
		// The items go into a new ArrayList, so later edits to this list leave the loader's list
		// alone, though the AudioItem objects are shared. playbackState stays Stopped because
		// copyFrom does not touch it.
		copyFrom(loader.playlist);
		timestamp = loader.timestamp;
	}

	private void copyFrom(Playlist p) {
		setId(p.id);
		name = p.name;
		title = p.title;
		sourceUrl = p.sourceUrl;
		folder = p.folder;
		author = p.author;
		imageUrl = p.imageUrl;
		description = p.description;
		link = p.link;
		order = p.order;
		advanceMode = p.advanceMode;
		repeat = p.repeat;
		timestamp = p.timestamp;
		items = (p.items != null) ? new ArrayList<>(p.items) : null;
	}

	private void setId(String id) {
		this.id = id;
		activityClass = id;
		// Takes the text after the last dot: "com.a.ui.Main" gives "Main". An id with no dot has
		// lastIndexOf -1 and is kept whole, and a null id gives "".
		activityNamePart = (id != null) ? id.substring(id.lastIndexOf('.') + 1) : "";
	}

	public static void ensureInitialized() {
		synchronized (Playlist.class) {
			if (random == null) {
				random = new Random();
			}
		}
	}

	/** This podcast keeps its list in a saved file, refreshed from its resource arrays. */
	public static boolean hasSaved(Context context) {
		return true;
	}

	public boolean matches(Playlist other) {
		// Lists match by id alone, so two lists whose ids are both null also match.
		return (other != null) && ObjectUtils.equal(id, other.id);
	}

	public int size() {
		return (items != null) ? items.size() : 0;
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < size());
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getFile(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && (index == currentIndex);
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Returns the first item whose uri equals the given one, or -1 when none does. A null uri
	 * matches an item with a null uri, and null entries are skipped.
	 */
	public int indexOf(String uri) {
		for (int i = 0, n = size(); i < n; i++) {
			AudioItem item = items.get(i);
			if ((item != null) && ObjectUtils.equal(uri, item.uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Back one episode; from the first one to the last only when repeating all. */
	public void previous() {
		int n = size();
		if (n == 0) {
			return;
		}
		if (currentIndex > 0) {
			// Math.min pulls an index past the end back to the last item: with 4 items and
			// currentIndex 9 the result is 3, not 8.
			currentIndex = Math.min(currentIndex - 1, n - 1);
		} else if (repeat == RepeatMode.ALL_TRACKS) {
			// Reached from index 0 or from a negative index, and wraps to the last item.
			currentIndex = n - 1;
		} else {
			currentIndex = 0;
		}
	}

	/**
	 * On to the next episode, a random one when shuffling. After the last one it starts again only
	 * when repeating all, and otherwise stays on the last.
	 */
	public void advance(AdvanceTrigger trigger) {
		int n = size();
		if (n == 0) {
			return;
		}
		// Shuffle ignores repeat and never stops at an end. With a single item it falls through to
		// the sequential rules.
		if (order == PlayOrder.SHUFFLE && n > 1) {
			ensureInitialized();
			// Draws from the n-1 other positions, then shifts draws at or above the current index
			// up by one, so the current item is never picked again. With 4 items and currentIndex
			// 1, the draws 0, 1 and 2 give 0, 2 and 3.
			int next = random.nextInt(n - 1);
			currentIndex = (next >= currentIndex) ? next + 1 : next;
		} else if (currentIndex < n - 1) {
			// Math.max lifts a negative index to 0: -3 gives 0 rather than -2.
			currentIndex = Math.max(currentIndex + 1, 0);
		} else if (repeat == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
		} else {
			currentIndex = n - 1;
		}
	}

	/** Builds a list in place, from fields the caller fills. */
	public static class Builder {
		public enum State {
			LOADING,
			CANCELLED,
			DONE
		}

		public String name;
		public AdvanceMode advance = AdvanceMode.MANUAL;
		public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
		public RepeatMode repeat = RepeatMode.OFF;
		public String activityClass;
		public List<AudioItem> items;
		public long timestamp;
		public State state = State.LOADING;

		public Builder(Context context) {
		}

		/**
		 * items is assigned, not copied, so the builder and the playlist hold the same list
		 * object. activityClass becomes the id through setId.
		 */
		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.setId(activityClass);
			playlist.name = name;
			playlist.advanceMode = advance;
			playlist.order = playOrder;
			playlist.repeat = repeat;
			playlist.items = items;
			playlist.timestamp = timestamp;
			return playlist;
		}
	}

	/** Reads and writes the saved list as JSON. */
	public static class PlaylistLoader {
		public enum State {
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		/**
		 * Volatile so that another thread can set CANCELLED while load runs; load checks it
		 * between buffers and between items.
		 */
		public volatile State state = State.PENDING;
		/** When the saved list was built (ms). */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
			this.timestamp = playlist.timestamp;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** Throws FileNotFoundException when there is no such file, IOException when it is unreadable. */
		public void load(Context context, String filename) throws IOException {
			state = State.RUNNING;
			InputStream in = context.openFileInput(filename);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0) {
					// A cancel during reading returns before parsing, so playlist and timestamp
					// keep their earlier values.
					if (isCancelled()) {
						return;
					}
					bytes.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			try {
				// A key missing from the file reads as null. Null fields come back this way
				// because JSONObject.put with a null value leaves the key out in write.
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist p = new Playlist();
				p.setId(json.optString("id", null));
				p.name = json.optString("name", null);
				p.title = json.optString("title", null);
				p.sourceUrl = json.optString("sourceUrl", null);
				p.folder = json.optString("folder", null);
				p.author = json.optString("author", null);
				p.imageUrl = json.optString("imageUrl", null);
				p.description = json.optString("description", null);
				p.link = json.optString("link", null);
				// An unknown enum name makes valueOf throw IllegalArgumentException, which is
				// caught below as an unreadable file. A missing key falls back to the default
				// named here.
				p.order = PlayOrder.valueOf(json.optString("order", PlayOrder.SEQUENTIAL.name()));
				p.advanceMode = AdvanceMode.valueOf(json.optString("advanceMode", AdvanceMode.MANUAL.name()));
				p.repeat = RepeatMode.valueOf(json.optString("repeat", RepeatMode.OFF.name()));
				// timestamp and items are required: getLong and getJSONArray throw JSONException
				// when they are absent.
				p.timestamp = json.getLong("timestamp");
				JSONArray array = json.getJSONArray("items");
				p.items = new ArrayList<>(array.length());
				for (int i = 0; i < array.length(); i++) {
					if (isCancelled()) {
						return;
					}
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem();
					item.uri = o.optString("uri", null);
					item.title = o.optString("title", null);
					item.description = o.optString("description", null);
					item.author = o.optString("author", null);
					item.subtitle = o.optString("subtitle", null);
					item.dateText = o.optString("dateText", null);
					item.duration = o.optInt("duration", 0);
					item.source = AudioItem.Source.valueOf(o.optString("source", AudioItem.Source.REMOTE.name()));
					p.items.add(item);
				}
				playlist = p;
				timestamp = p.timestamp;
				// Only the state is guarded here. A cancel that arrives after the loop still
				// installs the new list but keeps the state CANCELLED.
				if (!isCancelled()) {
					state = State.FINISHED;
				}
			} catch (JSONException | IllegalArgumentException e) {
				state = State.FAILED;
				// Both kinds of parse failure surface as IOException, the same type as a read
				// failure, and set the state to FAILED.
				throw new IOException("Unreadable playlist " + filename, e);
			}
		}

		public void write(DataOutputStream out) throws IOException {
			try {
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("title", playlist.title);
				json.put("sourceUrl", playlist.sourceUrl);
				json.put("folder", playlist.folder);
				json.put("author", playlist.author);
				json.put("imageUrl", playlist.imageUrl);
				json.put("description", playlist.description);
				json.put("link", playlist.link);
				json.put("order", playlist.order.name());
				json.put("advanceMode", playlist.advanceMode.name());
				json.put("repeat", playlist.repeat.name());
				// Writes the loader's timestamp, not the playlist's own; the two are equal for a
				// loader made from that playlist.
				json.put("timestamp", timestamp);
				JSONArray array = new JSONArray();
				for (int i = 0, n = playlist.size(); i < n; i++) {
					AudioItem item = playlist.items.get(i);
					JSONObject o = new JSONObject();
					o.put("uri", item.uri);
					o.put("title", item.title);
					o.put("description", item.description);
					o.put("author", item.author);
					o.put("subtitle", item.subtitle);
					o.put("dateText", item.dateText);
					o.put("duration", item.duration);
					o.put("source", item.source.name());
					array.put(o);
				}
				json.put("items", array);
				// The whole list goes out as one UTF-8 JSON text with no length prefix or
				// terminator, and load parses a whole file as a single object.
				out.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}

	/** Builds a list from the podcast's four resource arrays. */
	public static class PlaylistExpander {
		public enum State {
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		public volatile State state = State.PENDING;
		public String author;
		public String imageUrl;
		public String description;
		public String link;
		private final String id;
		private final String title;
		private List<AudioItem> items;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * The arrays must be of equal length and each type an AudioItem.Source name; otherwise the
		 * expand fails and build() returns null.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Once cancelled, further calls do nothing and build keeps returning null.
			if (isCancelled()) {
				return this;
			}
			state = State.RUNNING;
			if ((files == null) || (titles == null) || (descriptions == null) || (types == null)
					|| (files.length != titles.length) || (files.length != descriptions.length)
					|| (files.length != types.length)) {
				state = State.FAILED;
				return this;
			}
			List<AudioItem> list = new ArrayList<>(files.length);
			for (int i = 0; i < files.length; i++) {
				if (isCancelled()) {
					return this;
				}
				AudioItem.Builder builder = new AudioItem.Builder();
				builder.uri = files[i];
				builder.title = titles[i];
				builder.description = descriptions[i];
				try {
					// The type must be an exact constant name; a wrong case or an unknown name
					// fails the whole expand.
					builder.source = AudioItem.Source.valueOf(types[i]);
				} catch (IllegalArgumentException e) {
					state = State.FAILED;
					return this;
				}
				list.add(builder.build());
			}
			// items is replaced only after every entry is valid, so a failed or cancelled pass
			// keeps the earlier list.
			items = list;
			if (!isCancelled()) {
				state = State.FINISHED;
			}
			return this;
		}

		public Playlist build() {
			if (state != State.FINISHED) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.setId(id);
			playlist.title = title;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.description = description;
			playlist.link = link;
			playlist.items = items;
			// The timestamp is the build time. author, imageUrl, description and link are read
			// from the public fields, so they are set before build.
			playlist.timestamp = System.currentTimeMillis();
			return playlist;
		}
	}
}
