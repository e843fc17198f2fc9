package com.welradex.eminem_song3.eminem;

/**
 * Shows the track info dialog with empty details.
 */
final class Audioplayer1591416014968b750940Closure18 implements Runnable {

  @Override
  public final void run() {
    player.removeDialog(3);
    Audioplayer_1591416014_968b750940.removeTrackInfoDialog(player);
    Audioplayer_1591416014_968b750940.closeMenu(player);
    player.infoTitle = item.title;
    player.infoBitrate = "";
    player.infoFormat = "";
    player.infoOrigin = "";
    player.infoServer = "";
    player.infoUrl = item.location;
    Audioplayer_1591416014_968b750940.writeTrackDetails(player);
    player.infoReady = true;
    player.showDialog(2);
  }

  final Audioplayer_1591416014_968b750940 player;
  final AudioItem item;

  Audioplayer1591416014968b750940Closure18(Audioplayer_1591416014_968b750940 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }
}
