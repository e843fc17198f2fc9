/*
 * Fills the player's track-detail dialog fields for one item when track info arrives, then shows
 * dialog 2. The title and location always come from the item; artist, album and genre come from
 * the info, or become empty strings when the info is null. The comment is always cleared.
 */
package com.welradex.eminem_song3.eminem;

final class Audioplayer_1591415267_7d896c4d09_InfoCallback implements InfoCallback {
    final Audioplayer_1591415267_7d896c4d09 player;
    final AudioItem item;
    
    Audioplayer_1591415267_7d896c4d09_InfoCallback(final Audioplayer_1591415267_7d896c4d09
            player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 and any track-info dialog are removed before the fields are rewritten, so
        // dialog 2 is shown with the new details.
        player.removeDialog(3);
        Audioplayer_1591415267_7d896c4d09.removeTrackInfoDialog(player);
        player.dialogTitle = item.title;
        
        if (info != null) {
            player.dialogArtist = info.artist;
            player.dialogAlbum = info.album;
            player.dialogGenre = info.genre;
        } else {
            player.dialogArtist = "";
            player.dialogAlbum = "";
            player.dialogGenre = "";
        }
        
        player.dialogComment = "";
        player.dialogLocation = item.location;
        Audioplayer_1591415267_7d896c4d09.writeTrackDetails(player);
        player.showingTrackInfo = true;
        Audioplayer_1591415267_7d896c4d09.closeMenu(player);
        player.showDialog(2);
    }
}
