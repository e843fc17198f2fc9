package com.welradex.eminem_song3.eminem;

import android.content.Intent;

/**
 * A player screen: its track info shows a track's artist, album and genre.
 */
public class Audioplayer_1591415267_7d896c4d09 extends AudioplayerActivity {
    /**
     * Holds the message of the last onError with code -3 or -1; it is passed to showDownloadResult
     * along with the result.
     */
    String lastDownloadError;
    String dialogTitle;
    String dialogArtist;
    String dialogAlbum;
    String dialogGenre;
    String dialogComment;
    String dialogLocation;
    boolean showingTrackInfo;

    /** Tells the user what the fetch of the item came to. */
    static void onDownloadFinished(Audioplayer_1591415267_7d896c4d09 activity, AudioItem item, DownloadResult result) {
        activity.showDownloadResult(item, result, activity.lastDownloadError);
    }

    /** Writes the track info dialog's details from the dialog fields. */
    static void writeTrackDetails(Audioplayer_1591415267_7d896c4d09 activity) {
        activity.detailsTitle = activity.dialogTitle;
        // The arguments go in the order artist, album, genre, comment, location and must match the
        // placeholders of track_details_7d896c4d09.
        activity.details = activity.getString(R.string.track_details_7d896c4d09, activity.dialogArtist,
                activity.dialogAlbum, activity.dialogGenre, activity.dialogComment, activity.dialogLocation);
    }

    /** Drops the track info dialog of the track before. */
    static void removeTrackInfoDialog(Audioplayer_1591415267_7d896c4d09 activity) {
        // Dialog 2 is the track info dialog; removing it makes the next showDialog(2) build it
        // anew, so it shows the new details.
        activity.removeDialog(2);
    }

    /** Closes the menu, which the track info dialog replaces. */
    static void closeMenu(Audioplayer_1591415267_7d896c4d09 activity) {
        activity.closeOptionsMenu();
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1591415267_7d896c4d09_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent newLoadIntent() {
        return Audioplayer_1591415267_7d896c4d09_PlaylistManager.newLoadIntent(this, "playlist_7d896c4d09.json");
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1591415267_7d896c4d09_PlaylistManager.getPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1591415267_7d896c4d09_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    int[] getPlaylistArrays() {
        return new int[] {R.array.files_7d896c4d09, R.array.titles_7d896c4d09,
                R.array.descriptions_7d896c4d09, R.array.track_types_7d896c4d09};
    }

    @Override
    Downloader.DownloadListener newDownloadListener(AudioItem item) {
        return new Audioplayer_1591415267_7d896c4d09_DownloadListener(this, item);
    }

    /**
     * A null info gets the dialog with empty details; otherwise the callback is built only when
     * the returned Runnable runs.
     */
    @Override
    Runnable newInfoResult(AudioItem item, TrackInfo info) {
        if (info == null) return new Audioplayer_1591415267_7d896c4d09_NoTrackInfo(this, item);
        return () -> new Audioplayer_1591415267_7d896c4d09_InfoCallback(this, item).onTrackInfo(info);
    }

    /**
     * Used when fetching the track info fails; no track info dialog is shown then, only a message.
     */
    @Override
    Runnable newInfoFailure() {
        return new Audioplayer_1591415267_7d896c4d09_TrackInfoError(this);
    }
}
