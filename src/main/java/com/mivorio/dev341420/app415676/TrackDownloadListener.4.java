/*
 * Passes download callbacks for one track to the activity: it stores messages that arrive with
 * code -3 or -1 and hands the final result to the activity's static handler.
 */
package com.mivorio.dev341420.app415676;

final class TrackDownloadListener implements TrackDownloader.DownloadListener {

  final Audio47347 activity;

  final AudioItem item;

  TrackDownloadListener(Audio47347 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onStatus(String message, int code) {
    // Other codes are ignored, and each matching message overwrites the one before it.
    if(code == -3 || code == -1) {
      activity.downloadMessage = message;
    }

  }

  @Override
  public final void onResult(TrackResult result) {
    Audio47347.handleTrackResult(this.activity, this.item, result);
  }
}
