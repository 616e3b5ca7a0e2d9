/*
 * Holds an ordered list of audio tracks with a cursor on the current one, which moves by hand or
 * at a track's end under the shuffle and repeat rules. PlaylistBuilder gathers tracks from
 * parallel string arrays and replaces each PLAYLIST entry by the streams its downloaded .pls or
 * .m3u file names. Its build() then copies everything into a fresh Playlist with no current track.
 * PlaylistFileStore saves a Playlist as JSON into a private app file and loads it back, and open()
 * must succeed before read() can turn the loaded JSON into a Playlist. Both helpers keep a
 * volatile state that another thread may set to CANCELLED. Their loops check it, and finishing or
 * failing moves the state only out of RUNNING, so a cancel made meanwhile stands.
 */
package com.mivorio.dev641680.app742068;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * A list of tracks with a cursor. Built by PlaylistBuilder, kept on disk by PlaylistFileStore.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum PlaylistSource { AUTOMATIC }
	/**
	 * MANUAL is a user's next, AUTOMATIC the end of a track; only AUTOMATIC repeats one track or
	 * stops at the end.
	 */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/**
	 * Copied from the builder's ownerClassName; isSamePlaylist compares playlists by this field
	 * alone.
	 */
	public String id;
	public String name;
	/**
	 * Asset folder that ASSET uris are relative to; null for the assets' root.
	 */
	public String folder;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public PlaylistSource source;
	public String description, author, imageUrl, link, category, options;
	public int flags, version;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no current track; every method here that sets it leaves either -1 or a valid index
	 * into items.
	 */
	private int currentIndex = -1;
	/**
	 * Used only by the shuffle branch of advance; each playlist has its own generator.
	 */
	private final Random random = new Random();

	private Playlist() {
	}

	static void prepare() {
	}

	/**
	 * True when a track type needs the expansion that only the playlist manager does.
	 */
	static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		// The arrays are walked only up to the shorter one's length, and a type name that is no
		// TrackType throws IllegalArgumentException from toTrackType.
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArrayRes);
		String[] files = res.getStringArray(filesArrayRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (toTrackType(types[i]) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	boolean isSamePlaylist(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/**
	 * Same playlist, same tracks and same current track.
	 */
	boolean matches(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof Playlist)) {
			return false;
		}
		Playlist other = (Playlist) o;
		// Cheap checks come first (id, name, cursor, length), so the item-by-item loop below only
		// runs for lists of equal length.
		if (!isSamePlaylist(other) || !TextUtils.equals(name, other.name)
				|| currentIndex != other.currentIndex || size() != other.size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	int size() {
		return items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		// Any index outside 0..size-1, such as 5 in a five-track list, clears the cursor to -1
		// instead of throwing.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	boolean isCurrentIndex(int index) {
		// The -1 check keeps index -1 from counting as current when no track is current.
		return index != -1 && index == currentIndex;
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// TextUtils.equals treats two nulls as equal, so a null uri finds the first track
			// whose uri is null.
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The item's uri, which is also its key in the audio cache.
	 */
	String getItemPath(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	void previous() {
		if (items.isEmpty()) {
			return;
		}
		// Wraps backwards: with 3 tracks, index 0 and no current track (-1) both go to 2.
		currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
	}

	/**
	 * Moves to the next track; after the last one AUTOMATIC with repeat OFF leaves no current
	 * track, otherwise the list starts over.
	 */
	void advance(AdvanceMode mode) {
		if (items.isEmpty()) {
			return;
		}
		// Only an automatic advance replays the track; with no current track it falls through and
		// picks one.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
			// Draws from size-1 slots and shifts the draws at or past the current index up by one,
			// so the same track never comes twice in a row: with 5 tracks and current 2,
			// nextInt(4) gives 0..3, and 2 or 3 become 3 or 4. Shuffle never runs off the end, so
			// it never clears the cursor.
			int next = random.nextInt(currentIndex == -1 ? items.size() : items.size() - 1);
			currentIndex = currentIndex != -1 && next >= currentIndex ? next + 1 : next;
		} else if (currentIndex + 1 < items.size()) {
			currentIndex++;
		} else {
			// Past the last track, an automatic advance with repeat OFF ends with -1 (ONE_TRACK
			// with a current track returned above), while a manual next or ALL_TRACKS goes back to
			// 0.
			currentIndex = mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS ? -1 : 0;
		}
	}

	private static AudioItem.TrackType toTrackType(String type) {
		// Trims and upper-cases in Locale.US, so " playlist " becomes PLAYLIST whatever the device
		// language; an unknown name throws IllegalArgumentException.
		return AudioItem.TrackType.valueOf(type.trim().toUpperCase(Locale.US));
	}

	public static class PlaylistBuilder {
		public String name;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/**
		 * Becomes the playlist's id.
		 */
		public String ownerClassName;
		public String description, author, imageUrl, link, category, options;
		public int flags, version;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * volatile so that a cancel() from another thread is seen by the loops in addTracks and
		 * fetchStreams.
		 */
		private volatile PlaylistFileStore.FileState state = PlaylistFileStore.FileState.PENDING;

		public PlaylistBuilder(Context context) {
			ownerClassName = context.getClass().getName();
		}

		public PlaylistBuilder(String id, String name) {
			ownerClassName = id;
			this.name = name;
		}

		/**
		 * Reads the four parallel string arrays. Used only for lists without PLAYLIST entries.
		 */
		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		/**
		 * Adds the tracks, replacing each PLAYLIST entry by the streams its .pls or .m3u file lists.
		 * Runs on a worker thread; cancel() stops it between entries and while fetching. An entry whose
		 * playlist can't be fetched, or lists nothing, stays as it is.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// A builder cancelled before it starts stays CANCELLED, and the loop below adds
			// nothing.
			if (!isCancelled()) {
				state = PlaylistFileStore.FileState.RUNNING;
			}
			// titles, descriptions and types are read at the same index, so each must be at least
			// as long as files.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem.TrackType type = toTrackType(types[i]);
				List<AudioItem> streams = null;
				if (type == AudioItem.TrackType.PLAYLIST) {
					try {
						streams = fetchStreams(files[i], titles[i], descriptions[i]);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (streams != null && !streams.isEmpty()) {
					items.addAll(streams);
				} else {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			}
			// Only a run that was not cancelled ends as DONE.
			if (state == PlaylistFileStore.FileState.RUNNING) {
				state = PlaylistFileStore.FileState.DONE;
			}
			return this;
		}

		/**
		 * Fetches a .pls or .m3u file and returns the streams it lists, titled by the file or else
		 * by the entry's own title.
		 */
		private List<AudioItem> fetchStreams(String url, String title, String description) throws IOException {
			URL base = new URL(url);
			StringBuilder text = new StringBuilder();
			HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				// Status 400 or above throws, which addTracks catches.
				if (connection.getResponseCode() >= 400) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
				char[] buffer = new char[4096];
				int count;
				// Checked before each 4 KB read, so a cancel ends the download without waiting for
				// the whole file.
				while (!isCancelled() && (count = reader.read(buffer)) != -1) {
					text.append(buffer, 0, count);
				}
			} finally {
				connection.disconnect();
			}
			// Keyed by entry number, so PLS entries come out in number order whatever order their
			// lines have: File2 before File1 still yields 1 then 2.
			TreeMap<Integer, AudioItem> entries = new TreeMap<Integer, AudioItem>();
			boolean pls = false;
			String extInfTitle = null;
			for (String line : text.toString().split("[\\r\\n]+")) {
				line = line.trim();
				String lower = line.toLowerCase(Locale.US);
				// Once a [playlist] header is seen, the rest of the file is read as PLS and M3U
				// lines are ignored.
				if (lower.equals("[playlist]")) {
					pls = true;
				} else if (pls && lower.matches("(file|title)\\d+=.*")) {
					// FileN=uri, TitleN=title
					int eq = line.indexOf('=');
					// The digits start after "file" (4 chars) or "title" (5 chars), so
					// "File12=..." gives 12.
					int n = Integer.parseInt(lower.substring(lower.startsWith("file") ? 4 : 5, eq));
					AudioItem entry = entries.get(n);
					if (entry == null) {
						entry = new AudioItem(null, title, description, AudioItem.TrackType.STREAM);
						entries.put(n, entry);
					}
					String value = line.substring(eq + 1).trim();
					if (lower.startsWith("file")) {
						// Resolved against the playlist's own URL, so a relative live.mp3 in a
						// list fetched from .../radio/list.pls becomes .../radio/live.mp3.
						entry.uri = new URL(base, value).toString();
					} else if (value.length() > 0) {
						entry.title = value;
					}
				} else if (!pls && line.startsWith("#EXTINF:")) {
					extInfTitle = line.substring(line.indexOf(',') + 1).trim();
				} else if (!pls && line.length() > 0 && !line.startsWith("#")) {
					// one uri a line, titled by the #EXTINF line before it
					String entryTitle = extInfTitle != null && extInfTitle.length() > 0 ? extInfTitle : title;
					// M3U entries are numbered as they arrive (0, 1, 2 ...), which keeps the
					// file's order.
					entries.put(entries.size(), new AudioItem(new URL(base, line).toString(), entryTitle, description, AudioItem.TrackType.STREAM));
					// Reset so that an #EXTINF title applies only to the next uri.
					extInfTitle = null;
				}
			}
			List<AudioItem> streams = new ArrayList<AudioItem>();
			for (AudioItem entry : entries.values()) {
				// A PLS number that had only a TitleN line has no uri and is dropped.
				if (entry.uri != null) {
					streams.add(entry);
				}
			}
			return streams;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = ownerClassName;
			playlist.name = name;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.category = category;
			playlist.options = options;
			playlist.flags = flags;
			playlist.version = version;
			// The builder's items are copied into the new list; the cursor starts at -1 and folder
			// stays null.
			playlist.items.addAll(items);
			return playlist;
		}

		public boolean isPending() {
			return state == PlaylistFileStore.FileState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistFileStore.FileState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistFileStore.FileState.CANCELLED;
		}

		public void cancel() {
			state = PlaylistFileStore.FileState.CANCELLED;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in an app-private file. timestamp is the time of the
	 * save in ms. The manager cancels it by setting state to CANCELLED.
	 */
	public static class PlaylistFileStore {
		public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * volatile so that a cancel from another thread stops the read loop in open.
		 */
		public volatile FileState state = FileState.PENDING;
		public long timestamp;
		/**
		 * Set by the constructor for save, or replaced by read.
		 */
		private Playlist playlist;
		private JSONObject json;

		public PlaylistFileStore() {
		}

		public PlaylistFileStore(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file; FileNotFoundException if there is none.
		 */
		public void open(Context context, String file) throws IOException {
			// A store already cancelled reads nothing and keeps its state.
			if (isCancelled()) {
				return;
			}
			state = FileState.RUNNING;
			try {
				InputStream in = context.openFileInput(file);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					int count;
					while (!isCancelled() && (count = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
				// After a cancel json stays null, and read() needs json, so read() is only for a
				// store whose open() finished.
				if (!isCancelled()) {
					json = new JSONObject(bytes.toString("UTF-8"));
					// A file without a timestamp raises JSONException here, which becomes an
					// IOException below.
					timestamp = json.getLong("timestamp");
					finish();
				}
			} catch (IOException | JSONException e) {
				fail();
				throw e instanceof IOException ? (IOException) e : new IOException(file + " is not a playlist", e);
			}
		}

		/**
		 * Needs a successful open() first. Missing optional keys give null or 0 fields, while a
		 * missing tracks array, a track without source or an unknown enum name becomes an
		 * IOException.
		 */
		public Playlist read(Context context) throws IOException {
			try {
				playlist = new Playlist();
				playlist.id = json.optString("id", null);
				playlist.name = json.optString("name", null);
				playlist.folder = json.optString("folder", null);
				playlist.shuffleMode = optEnum(ShuffleMode.class, "shuffleMode");
				playlist.repeatMode = optEnum(RepeatMode.class, "repeatMode");
				playlist.source = optEnum(PlaylistSource.class, "source");
				playlist.description = json.optString("description", null);
				playlist.author = json.optString("author", null);
				playlist.imageUrl = json.optString("imageUrl", null);
				playlist.link = json.optString("link", null);
				playlist.category = json.optString("category", null);
				playlist.options = json.optString("options", null);
				playlist.flags = json.optInt("flags");
				playlist.version = json.optInt("version");
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
							track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("source")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					playlist.items.add(item);
				}
				// An index saved for a longer list falls back to -1 through setCurrentIndex.
				playlist.setCurrentIndex(json.optInt("currentIndex", -1));
				return playlist;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("bad playlist", e);
			}
		}

		public void save(Context context, String file) throws IOException {
			// Needs a store built with a playlist.
			state = FileState.RUNNING;
			try {
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				// org.json's put drops a key whose value is null, so null fields are not written
				// and read gets them back as null through optString and optEnum.
				json.put("folder", playlist.folder);
				json.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
				json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
				json.put("source", playlist.source != null ? playlist.source.name() : null);
				json.put("description", playlist.description);
				json.put("author", playlist.author);
				json.put("imageUrl", playlist.imageUrl);
				json.put("link", playlist.link);
				json.put("category", playlist.category);
				json.put("options", playlist.options);
				json.put("flags", playlist.flags);
				json.put("version", playlist.version);
				json.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					// Every track needs a source; its enum name is what read passes back to
					// TrackType.valueOf.
					track.put("source", item.source.name());
					tracks.put(track);
				}
				json.put("tracks", tracks);
				// MODE_PRIVATE replaces any earlier file of that name.
				OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				finish();
			} catch (IOException | JSONException e) {
				fail();
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		private void finish() {
			// Only a RUNNING store moves on, so a cancel set meanwhile is kept; fail below follows
			// the same rule.
			if (state == FileState.RUNNING) {
				state = FileState.DONE;
			}
		}

		private void fail() {
			if (state == FileState.RUNNING) {
				state = FileState.FAILED;
			}
		}

		private <T extends Enum<T>> T optEnum(Class<T> type, String key) throws JSONException {
			// A missing key gives null; a name that is no constant of the enum throws
			// IllegalArgumentException, which read turns into an IOException.
			return json.has(key) ? Enum.valueOf(type, json.getString(key)) : null;
		}

		public boolean isPending() {
			return state == FileState.PENDING;
		}

		public boolean isRunning() {
			return state == FileState.RUNNING;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == FileState.FAILED;
		}
	}
}
