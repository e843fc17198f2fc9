package com.welradex.eminem_song3.eminem;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string when the player
 * cannot get track info.
 */
final class Audioplayer_1591415267_7d896c4d09_TrackInfoError implements Runnable {
    final Audioplayer_1591415267_7d896c4d09 player;
    
    Audioplayer_1591415267_7d896c4d09_TrackInfoError(
            final Audioplayer_1591415267_7d896c4d09 player) {
        this.player = player;
    }
    
    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
