/*
 * Forwards download callbacks for one audio item to the player: a finished download goes to the
 * player's static onDownloadFinished with the item, and an error message is stored on the player
 * only for response codes -3 and -1.
 */
package com.welradex.eminem_song3.eminem;

final class Audioplayer_1591415267_7d896c4d09_DownloadListener implements Downloader.DownloadListener {
    final Audioplayer_1591415267_7d896c4d09 player;
    final AudioItem item;
    
    Audioplayer_1591415267_7d896c4d09_DownloadListener(final Audioplayer_1591415267_7d896c4d09
            player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void onDownloaded(DownloadResult result) {
        Audioplayer_1591415267_7d896c4d09.onDownloadFinished(player, item, result);
    }
    
    @Override
    public final void onError(String errorMessage, int responseCode) {
        // Errors with any other response code are dropped, and the player's last stored message
        // stays as it was.
        if (responseCode == -3 || responseCode == -1) {
            player.lastDownloadError = errorMessage;
        }
    }
}
