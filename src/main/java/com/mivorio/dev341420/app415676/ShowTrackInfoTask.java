/*
 * Runnable that shows track info from the AudioItem alone: it removes dialog 3, resets the
 * activity's track-info state, keeps the item's title and description, blanks artist, album, year
 * and shoutcast, applies the view, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev341420.app415676;

final class ShowTrackInfoTask implements Runnable {
    final Audio47021 activity;

    final AudioItem item;

    ShowTrackInfoTask(Audio47021 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio47021.dismissTrackInfoLoading(this.activity);
        Audio47021.clearTrackInfoFields(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio47021.applyTrackInfoView(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
