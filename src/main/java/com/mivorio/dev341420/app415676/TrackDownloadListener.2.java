/*
 * Listener that passes a track result and its item to the owner's track info dialog, and keeps the
 * partial text in lastBadHtml when the partial count is -3 or -1.
 */
package com.mivorio.dev341420.app415676;

final class TrackDownloadListener implements Downloader.DownloadListener2 {
  final Audio47133 owner;
  final AudioItem item;
  TrackDownloadListener(Audio47133 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackResult result) {
    owner.showTrackInfoDialog(item, result);
  }
  
  @Override
  public final void onError(String partialResult, int partialCount) {
    if ((partialCount == -3)
        || (partialCount == -1))
      owner.lastBadHtml = partialResult;
  }
}
