/*
 * Runs on the activity to show dialog 2 from the item alone. It removes dialog 3, resets and
 * prepares the track info, takes title and description from the item, and blanks the other fields.
 */
package com.mivorio.dev341420.app415676;

    final class Podcast30464ShowInfoTask
        implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The views are refreshed only once every field is set, so none shows a value from an
        // earlier track.
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Podcast30464ShowInfoTask(Podcast30464 podcast30464, AudioItem audioitem)
    {
        outer = podcast30464;
        item = audioitem;
    }

    final AudioItem item;
    final Podcast30464 outer;
}
