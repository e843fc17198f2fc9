package com.welradex.eminem_song3.eminem;

/**
 * Receives the result and the status messages while an audio item is fetched.
 */
final class Audioplayer_1591416014_968b750940_DownloadListener implements Downloader.DownloadListener {
  /**
   * Downloader sends -1 when the fetch broke off and -3 when the server refused it, each before
   * onDownloaded.
   */
  @Override
  public final void onError(final String message, final int status) {
    // only the codes -3 and -1 keep their message
    if (status == -3 || status == -1) {
      // A later error overwrites the message; onDownloaded then shows the latest one.
      player.statusMessage = message;
    }
  }

  @Override
  public final void onDownloaded(final DownloadResult downloadResult) {
    Audioplayer_1591416014_968b750940.onDownloadFinished(player, item, downloadResult);
  }

  final Audioplayer_1591416014_968b750940 player;
  final AudioItem item;

  Audioplayer_1591416014_968b750940_DownloadListener(Audioplayer_1591416014_968b750940 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }
}
