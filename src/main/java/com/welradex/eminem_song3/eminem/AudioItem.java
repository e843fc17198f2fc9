package com.welradex.eminem_song3.eminem;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public String title;
    public String location;
    public String description;
    public String type;

    /** The track as a list shows it. */
    @Override
    public String toString() {
        return title + "\n" + location;
    }
}
