/*
 * Reads six metadata tags (artist, album, genre, bitrate, MIME type and location) from an item's
 * location with MediaMetadataRetriever and packs them into a TrackInfo. read() returns null when
 * none of the six is present. A RuntimeException from setDataSource, such as for an unreadable
 * source, reaches the caller.
 */
package com.welradex.eminem_song3.eminem;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * The details of a track, read from its location.
 */
final class TrackInfo {
    String artist;
    String album;
    String genre;
    String bitrate;
    String format;
    String origin;

    /**
     * @return the details of the item, or null when none could be read
     * @throws RuntimeException when the item can't be read
     */
    static TrackInfo read(AudioItem item) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(item.location, new HashMap<String, String>());
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            info.format = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            info.origin = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
            boolean empty = (info.artist == null) && (info.album == null) && (info.genre == null)
                    && (info.bitrate == null) && (info.format == null) && (info.origin == null);
            return empty ? null : info;
        } finally {
            try {
                // release runs in finally so the retriever is freed even when setDataSource
                // throws. Its IOException is caught because newer API levels declare it.
                retriever.release();
            } catch (java.io.IOException e) {
            }
        }
    }
}
