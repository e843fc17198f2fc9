package com.welradex.eminem_song3.eminem;

import android.widget.Toast;

final class Audioplayer_1591415267_7d896c4d09_TrackInfoError implements Runnable {
    final Audioplayer_1591415267_7d896c4d09 outer;
    
    Audioplayer_1591415267_7d896c4d09_TrackInfoError(
            final Audioplayer_1591415267_7d896c4d09 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
