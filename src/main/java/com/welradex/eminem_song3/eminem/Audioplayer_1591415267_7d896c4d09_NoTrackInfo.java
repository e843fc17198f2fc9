package com.welradex.eminem_song3.eminem;

final class Audioplayer_1591415267_7d896c4d09_NoTrackInfo implements Runnable {
    final Audioplayer_1591415267_7d896c4d09 outer;
    final AudioItem item;
    
    Audioplayer_1591415267_7d896c4d09_NoTrackInfo(final Audioplayer_1591415267_7d896c4d09
            outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1591415267_7d896c4d09.removeTrackInfoDialog(outer);
        Audioplayer_1591415267_7d896c4d09.closeMenu(outer);
        outer.dialogTitle = item.title;
        outer.dialogArtist = "";
        outer.dialogAlbum = "";
        outer.dialogGenre = "";
        outer.dialogComment = "";
        outer.dialogLocation = item.location;
        Audioplayer_1591415267_7d896c4d09.writeTrackDetails(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
