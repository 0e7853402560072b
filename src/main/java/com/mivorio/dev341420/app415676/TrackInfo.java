package com.mivorio.dev341420.app415676;

/**
 * The tags of a track file: its title, artist, album, year and genre; a tag the file lacks is null.
 */
public class TrackInfo {
	public String title;
	public String artist;
	public String album;
	public String year;
	public String genre;
}
