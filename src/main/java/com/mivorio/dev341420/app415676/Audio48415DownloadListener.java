/*
 * Routes the outcome of a status lookup for one Audio48415 row back to that screen, which shows a
 * result in dialog 2.
 */
package com.mivorio.dev341420.app415676;

final class Audio48415DownloadListener implements Downloader.DownloadListener2
{
  final Audio48415 owner;
  final AudioItem item;

  Audio48415DownloadListener(Audio48415 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void onResult(TrackResult result)
  {
    owner.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only these codes mark the stream as one not to be asked again.
    if (code == Downloader.ERROR_NOT_STATUS_PAGE || code == Downloader.ERROR_UNREACHABLE)
      this.owner.lastBadHtml = message;
  }
}
