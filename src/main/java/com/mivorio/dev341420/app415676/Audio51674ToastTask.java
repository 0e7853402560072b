package com.mivorio.dev341420.app415676;

import android.widget.Toast;

final class Audio51674ToastTask implements Runnable {
    final Audio51674 this$0;

    Audio51674ToastTask(final Audio51674 self) {
        this.this$0 = self;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. No track info fields or hasTrackInfo are changed here.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
