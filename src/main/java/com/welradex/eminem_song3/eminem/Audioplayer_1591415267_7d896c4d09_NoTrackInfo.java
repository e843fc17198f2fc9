/*
 * Shows the track-detail dialog for an item when no track info is available. It removes dialog 3
 * and the track-info dialog and closes the menu, then fills only the title and location from the
 * item, blanks every other field, and shows dialog 2.
 */
package com.welradex.eminem_song3.eminem;

final class Audioplayer_1591415267_7d896c4d09_NoTrackInfo implements Runnable {
    final Audioplayer_1591415267_7d896c4d09 player;
    final AudioItem item;
    
    Audioplayer_1591415267_7d896c4d09_NoTrackInfo(final Audioplayer_1591415267_7d896c4d09
            player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void run() {
        player.removeDialog(3);
        Audioplayer_1591415267_7d896c4d09.removeTrackInfoDialog(player);
        Audioplayer_1591415267_7d896c4d09.closeMenu(player);
        player.dialogTitle = item.title;
        player.dialogArtist = "";
        player.dialogAlbum = "";
        player.dialogGenre = "";
        player.dialogComment = "";
        player.dialogLocation = item.location;
        Audioplayer_1591415267_7d896c4d09.writeTrackDetails(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
