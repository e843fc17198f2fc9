package com.welradex.eminem_song3.eminem;

/**
 * The audio service's side of the playlists: it keeps the playlist that it was last told of.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
