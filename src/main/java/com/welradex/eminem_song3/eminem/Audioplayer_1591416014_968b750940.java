package com.welradex.eminem_song3.eminem;

import android.content.Intent;

/**
 * A player screen: its track info shows a track's bitrate, format and origin.
 */
public class Audioplayer_1591416014_968b750940 extends AudioplayerActivity {
    /**
     * Holds the message of the last onError with code -3 or -1; showDownloadResult gets it with
     * the result.
     */
    String statusMessage;
    String infoTitle;
    String infoBitrate;
    String infoFormat;
    String infoOrigin;
    String infoServer;
    String infoUrl;
    /**
     * Set true once the track info dialog's details are written.
     */
    boolean infoReady;

    /** Tells the user what the fetch of the item came to. */
    static void onDownloadFinished(Audioplayer_1591416014_968b750940 player, AudioItem item, DownloadResult result) {
        player.showDownloadResult(item, result, player.statusMessage);
    }

    /** Writes the track info dialog's details from the info fields. */
    static void writeTrackDetails(Audioplayer_1591416014_968b750940 player) {
        player.detailsTitle = player.infoTitle;
        // The arguments go in the order bitrate, format, origin, server, location and must match
        // the placeholders of track_details_968b750940.
        player.details = player.getString(R.string.track_details_968b750940, player.infoBitrate,
                player.infoFormat, player.infoOrigin, player.infoServer, player.infoUrl);
    }

    /** Drops the track info dialog of the track before. */
    static void removeTrackInfoDialog(Audioplayer_1591416014_968b750940 player) {
        // Dialog 2 is the track info dialog; removing it makes the next showDialog(2) build it
        // again with the new details.
        player.removeDialog(2);
    }

    /** Closes the menu, which the track info dialog replaces. */
    static void closeMenu(Audioplayer_1591416014_968b750940 player) {
        player.closeOptionsMenu();
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1591416014_968b750940_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent newLoadIntent() {
        return Audioplayer_1591416014_968b750940_PlaylistManager.createLoadIntent(this, "playlist_968b750940.json");
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1591416014_968b750940_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1591416014_968b750940_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] getPlaylistArrays() {
        return new int[] {R.array.files_968b750940, R.array.titles_968b750940,
                R.array.descriptions_968b750940, R.array.track_types_968b750940};
    }

    @Override
    Downloader.DownloadListener newDownloadListener(AudioItem item) {
        return new Audioplayer_1591416014_968b750940_DownloadListener(this, item);
    }

    /**
     * A null info gets the dialog with empty details; the callback is made only when the returned
     * Runnable runs.
     */
    @Override
    Runnable newInfoResult(AudioItem item, TrackInfo info) {
        if (info == null) return new Audioplayer_1591416014_968b750940_NoTrackInfo(this, item);
        return () -> new Audioplayer_1591416014_968b750940_InfoCallback(this, item).onTrackInfo(info);
    }

    @Override
    Runnable newInfoFailure() {
        return new Audioplayer_1591416014_968b750940_TrackInfoError(this);
    }
}
