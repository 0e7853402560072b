package com.mivorio.dev341420.app415676;

/**
 * Both timeouts are cancelled before dialog 2 opens, so neither fires after the info has arrived.
 */
final class TrackInfoCallback implements TrackInfoListener
{
    final Audio47377 owner;
    final AudioItem item;
    
    TrackInfoCallback(Audio47377 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        
        owner.cancelInfoDownloadTimeout();
        
        // Always set the title
        owner.trackInfoTitle = item.title;
        
        // Check if we got the track info
        if(trackInfo != null)
        {
            // Set the TrackInfo fields
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            // Blank out the fields
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        
        // Blank out shoutcast
        owner.trackInfoShoutcast = "";
        
        owner.trackInfoDescription = item.description;
        
        // Show the track info
        owner.updateTrackInfo();
        
        // Set before showDialog(2) is called.
        owner.showingTrackInfo = true;
        
        owner.cancelTrackInfoPreparedTimeout();
        
        owner.showDialog(2);
    }
}
