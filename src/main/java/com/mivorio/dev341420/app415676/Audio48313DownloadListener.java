/*
 * Routes the outcome of a status lookup for one Audio48313 row back to that screen, passing a
 * result to showTrackInfo with the row's item.
 */
package com.mivorio.dev341420.app415676;

final class Audio48313DownloadListener
  implements Downloader.DownloadListener2
{
  final Audio48313 activity;
  final AudioItem item;

  Audio48313DownloadListener(Audio48313 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }

  @Override
  public final void onResult(TrackResult result)
  {
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only these two codes keep the string, overwriting the last one.
    if ((errorCode == Downloader.ERROR_NOT_STATUS_PAGE) || (errorCode == Downloader.ERROR_UNREACHABLE))
      this.activity.lastBadHtml = html;
  }
}
