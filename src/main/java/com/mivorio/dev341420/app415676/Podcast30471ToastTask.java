package com.mivorio.dev341420.app415676;

import android.widget.Toast;

final class Podcast30471ToastTask implements Runnable {
    final Podcast30471 this$0;
    
     Podcast30471ToastTask(Podcast30471 var1) {
        this.this$0 = var1;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
