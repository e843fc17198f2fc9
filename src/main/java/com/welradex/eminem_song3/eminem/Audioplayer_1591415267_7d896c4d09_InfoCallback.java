package com.welradex.eminem_song3.eminem;

final class Audioplayer_1591415267_7d896c4d09_InfoCallback implements InfoCallback {
    final Audioplayer_1591415267_7d896c4d09 outer;
    final AudioItem item;
    
    Audioplayer_1591415267_7d896c4d09_InfoCallback(final Audioplayer_1591415267_7d896c4d09
            outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        Audioplayer_1591415267_7d896c4d09.removeTrackInfoDialog(outer);
        outer.dialogTitle = item.title;
        
        if (info != null) {
            outer.dialogArtist = info.artist;
            outer.dialogAlbum = info.album;
            outer.dialogGenre = info.genre;
        } else {
            outer.dialogArtist = "";
            outer.dialogAlbum = "";
            outer.dialogGenre = "";
        }
        
        outer.dialogComment = "";
        outer.dialogLocation = item.location;
        Audioplayer_1591415267_7d896c4d09.writeTrackDetails(outer);
        outer.showingTrackInfo = true;
        Audioplayer_1591415267_7d896c4d09.closeMenu(outer);
        outer.showDialog(2);
    }
}
