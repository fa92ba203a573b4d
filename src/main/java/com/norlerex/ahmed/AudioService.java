package com.norlerex.ahmed;

/**
 * The player's side of the playlists: the playlist manager hands it each playlist that it loads or
 * expands, and the player plays from playlist. The player itself is not part of this code.
 */
public final class AudioService {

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
