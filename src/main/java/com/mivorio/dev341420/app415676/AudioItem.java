package com.mivorio.dev341420.app415676;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), what it is called, and what kind of track it is.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kind of a track, as a section's _track_types array names it in lower case.
	 */
	public enum TrackType {
		/** A file in the app's assets, under the playlist folder. */
		ASSET,
		/** An audio file on a web server: it can be streamed or downloaded. */
		REMOTE,
		/** A live stream on a web server: it can only be streamed. */
		STREAM,
		/** An M3U playlist, in the assets or on a web server, that expands into its tracks. */
		PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		public boolean isExpandable() {
			return this == PLAYLIST;
		}

		/** The type an array entry names; an unknown name is an asset. */
		public static TrackType fromName(String name) {
			for (TrackType type : values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			return ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public String uri;
	public String title;
	public String description;
	public TrackType type;
	public String artist;
	public String album;
	public String year;
	public String shoutcast;
	/** When the episode came out, as its feed gives it. */
	public String date;
	/** The length in seconds; 0 when unknown. */
	public int duration;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The item that stands for no track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** Two items are the same track when they have the same uri; null is no track. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && b != null && a.uri != null && a.uri.equals(b.uri);
	}

	public boolean isSameAs(AudioItem other) {
		return areSame(this, other);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isRemote() {
		return type == TrackType.REMOTE || type == TrackType.STREAM;
	}

	/** A remote file can be downloaded; assets are here already and streams never end. */
	public boolean isDownloadable() {
		return type == TrackType.REMOTE;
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
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(shoutcast);
		out.writeString(date);
		out.writeInt(duration);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.shoutcast = in.readString();
			item.date = in.readString();
			item.duration = in.readInt();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
