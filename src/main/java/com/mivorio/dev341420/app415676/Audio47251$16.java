package com.mivorio.dev341420.app415676;

final class Audio47251$16 implements TrackLookup.DownloadListener2 {
    @Override
    public final void onResult(TrackResult trackResult) {
        // Passes the result on with the item this lookup was created for.
        Audio47251.access$3300(this.outer, item, trackResult);
    }
    @Override
    public final void onFailure(String response, int code) {
        // Only these two failure codes keep the raw response.
        if(code != -3 && code != -1) {
            return;
        }
        // Overwrites any response kept from an earlier failure.
        this.outer.lastBadHtml = response;
    }
    Audio47251$16(Audio47251 audio47251, AudioItem audioItem) {
        this.outer = audio47251;
        this.item = audioItem;
    }
    final Audio47251 outer;
    final AudioItem item;
}
