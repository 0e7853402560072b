/*
 * Hands a stream status result to Audio51674.showTrackInfo, which shows dialog 2 with the stream's
 * title and status, or keeps the address of a failed status request in trackStatusMessage.
 */
package com.mivorio.dev341420.app415676;

final class Audio51674DownloadListener implements Downloader.DownloadListener2 {
    final Audio51674 owner;
    final AudioItem item;

    Audio51674DownloadListener(final Audio51674 self, final AudioItem pItem) {
        this.owner = self;
        this.item = pItem;
    }

    @Override
    public final void onResult(final TrackResult pTrackResult) {
        this.owner.showTrackInfo(this.item, pTrackResult);
    }

    @Override
    public final void onError(final String pDescription, final int pTrackStatus) {
        // Only statuses -1 and -3 keep the stream's address, so its page is not asked again
        switch (pTrackStatus) {
            // Empty and with no break, so this case falls through into the next one and also
            // stores the address.
            case Downloader.ERROR_UNREACHABLE: {
            }
            case Downloader.ERROR_NOT_STATUS_PAGE: {
                this.owner.trackStatusMessage = pDescription;
            }
        }
    }
}
