/*
 * Runnable that removes dialog 3, cancels both pending timeouts on the owner, then fills the
 * owner's track-info fields from an AudioItem and shows dialog 2.
 */
package com.mivorio.dev341420.app415676;

final class ShowTrackInfoRunnable implements Runnable
{
    final Audio47377 owner;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Audio47377 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        
        owner.cancelInfoDownloadTimeout();
        owner.cancelTrackInfoPreparedTimeout();
        
        // Set the TrackInfo fields
        owner.trackInfoTitle = item.title;
        // Only the title and description come from the item; artist, album, year and shoutcast are
        // blanked so values from an earlier track are not shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        // Show the track info
        owner.updateTrackInfo();
        
        owner.showingTrackInfo = true;
        
        owner.showDialog(2);
    }
}
