package com.welradex.eminem_song3.eminem;

/**
 * Receives the track info that was read from an audio item.
 */
interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
