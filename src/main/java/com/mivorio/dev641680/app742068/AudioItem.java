package com.mivorio.dev641680.app742068;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is also the key of the item in the audio cache.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kinds named in the *_track_types arrays. A PLAYLIST entry is a .pls or .m3u URL that
	 * PlaylistBuilder expands into the STREAM entries it lists.
	 */
	public enum TrackType {
		STREAM, PLAYLIST, FILE, ASSET;

		public boolean isLiveStream() {
			return this == STREAM || this == PLAYLIST;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType source;

	AudioItem(String uri, String title, String description, TrackType source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	boolean isSameAs(AudioItem other) {
		return other != null && source == other.source && TextUtils.equals(uri, other.uri)
				&& TextUtils.equals(title, other.title);
	}

	boolean isDownloadable() {
		return source == TrackType.FILE && isRemote();
	}

	/**
	 * A file packaged in the app's assets, under the playlist's folder.
	 */
	boolean isAsset() {
		return source == TrackType.ASSET;
	}

	boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.source = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
