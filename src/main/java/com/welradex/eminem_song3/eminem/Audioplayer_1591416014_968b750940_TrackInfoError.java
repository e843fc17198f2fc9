package com.welradex.eminem_song3.eminem;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that the track info is not available.
 */
final class Audioplayer_1591416014_968b750940_TrackInfoError implements Runnable {

  @Override
  public final void run() {
    // No track info dialog follows; the toast is all the user sees of the failure.
    player.removeDialog(3);
    Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audioplayer_1591416014_968b750940 player;

  Audioplayer_1591416014_968b750940_TrackInfoError(Audioplayer_1591416014_968b750940 player) {
    this.player = player;
  }
}
