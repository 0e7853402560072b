/*
 * Takes the result of a track info lookup and shows it in dialog 2. Title and description always
 * come from the item; artist, album and year come from the result.
 */
package com.mivorio.dev341420.app415676;

    final class Podcast30464TrackInfoListener
        implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(final TrackInfo result)
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if(result != null)
        {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        // Here prepareTrackInfo runs after the fields and views are set, not before them as in the
        // show info task.
        outer.prepareTrackInfo();
        outer.showDialog(2);
    }

    Podcast30464TrackInfoListener(Podcast30464 podcast30464, AudioItem audioitem)
    {
        outer = podcast30464;
        item = audioitem;
    }

    final AudioItem item;
    final Podcast30464 outer;
}
