/*
 * Fallback when no details can be fetched. It removes the same dialogs and closes the menu, then
 * shows dialog 2 with only the item's title and location filled in and every other detail blank.
 */
package com.welradex.eminem_song3.eminem;

/**
 * Shows the track info dialog with empty details.
 */
final class Audioplayer_1591416014_968b750940_NoTrackInfo implements Runnable {

  @Override
  public final void run() {
    player.removeDialog(3);
    Audioplayer_1591416014_968b750940.removeTrackInfoDialog(player);
    Audioplayer_1591416014_968b750940.closeMenu(player);
    // Title and location come from the item itself, so the dialog still identifies the track.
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

  Audioplayer_1591416014_968b750940_NoTrackInfo(Audioplayer_1591416014_968b750940 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }
}
