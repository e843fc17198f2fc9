/*
 * Runs when track details arrive. It removes dialog 3 and the previous track info dialog, copies
 * the item's title and location plus the received bitrate, format and origin into the player's
 * info fields, writes them out, marks them ready, closes the menu and shows dialog 2.
 */
package com.welradex.eminem_song3.eminem;

/**
 * Fills the track info dialog with the received details and shows it.
 */
final class Audioplayer_1591416014_968b750940_InfoCallback implements InfoCallback {
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    player.removeDialog(3);
    Audioplayer_1591416014_968b750940.removeTrackInfoDialog(player);
    player.infoTitle = item.title;
    // A null result blanks the three fields, so details from an earlier track never carry over.
    if (trackInfo != null) {
      player.infoBitrate = trackInfo.bitrate;
      player.infoFormat = trackInfo.format;
      player.infoOrigin = trackInfo.origin;
    } else {
      player.infoBitrate = "";
      player.infoFormat = "";
      player.infoOrigin = "";
    }
    player.infoServer = "";
    player.infoUrl = item.location;
    Audioplayer_1591416014_968b750940.writeTrackDetails(player);
    // Set only after every field is written, just before dialog 2 is shown.
    player.infoReady = true;
    Audioplayer_1591416014_968b750940.closeMenu(player);
    player.showDialog(2);
  }

  final Audioplayer_1591416014_968b750940 player;
  final AudioItem item;

  Audioplayer_1591416014_968b750940_InfoCallback(Audioplayer_1591416014_968b750940 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }
}
