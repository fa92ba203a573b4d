/*
 * Runs PlaylistManager's handlers in-process under Robolectric, checking what each load, save,
 * expand and cancel broadcasts, which playlist becomes current and what AudioService is handed.
 * setUp records the manager's local broadcasts and clears the static current playlist, which
 * outlives each test. handle calls onHandleIntent on the test thread, idles the main looper so
 * queued broadcasts arrive, and returns the last one. savePlaylist writes a one-track playlist and
 * forgets it, so loads must read the file.
 */
package com.norlerex.ahmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every action and broadcast name in these tests is built from the manager's own prefix.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();

    private final List<Intent> broadcasts = new ArrayList<>();
    private PlaylistManager manager;

    @Before
    public void setUp() {
        manager = Robolectric.buildService(PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The current playlist is static, so it is cleared here to keep one test's playlist from
        // leaking into the next.
        PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent handle(Intent intent) {
        // Cleared first so both the returned broadcast and any indexed ones belong to this request
        // only.
        broadcasts.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The last broadcast is the request's final outcome; a request that sends several, such as
        // expand followed by save, is read from broadcasts by index.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Intent request(String action, String filename) {
        return new Intent(PREFIX + action, null, manager, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILENAME, filename);
    }

    private Intent expandRequest(String filename) {
        // The four resource arrays give each added track's file, title, description and type;
        // SAVE_AFTER_EXPANDING makes one request expand and then save, so it sends two broadcasts.
        return request("action.EXPAND", filename)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(PlaylistManager.EXTRA_STATUS);
    }

    /** Saves a playlist of id "mix" with the resources' tracks under filename, then forgets it. */
    private void savePlaylist(String filename) {
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("mix", "Mix")
                .addTracks(new String[]{"a.mp3"}, new String[]{"A"}, new String[]{""}, new String[]{"audio/mpeg"}).build());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", handle(request("action.SAVE", filename)).getAction());
        // Forgotten so a test sees only what a later load brings back.
        PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void savedPlaylistLoadsAgainAndBecomesCurrent() {
        savePlaylist("mix.playlist");
        Intent loaded = handle(PlaylistManager.createLoadIntent(manager, "mix.playlist"));

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("mix", loaded.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals("A", current.tracks.get(0).title);
        // AudioService is handed the very instance that became current, not a copy.
        assertSame(current, AudioService.playlist);
        assertEquals(LoadStatus.FRESH, PlaylistManager.readStatus(manager));
    }

    @Test
    public void loadRefusesAStalePlaylistAMissingFileAndNoFilename() throws InterruptedException {
        savePlaylist("old.playlist");
        // The file is then at least 20 ms old, past the 10 ms maximum age below, so the load
        // answers STALE.
        Thread.sleep(20);
        Intent stale = handle(request("action.LOAD", "old.playlist")
                .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", status(stale));

        Intent missing = handle(request("action.LOAD", "missing.playlist"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", status(missing));

        // With no filename the load is an error, broadcast as ERROR rather than
        // PLAYLIST_NOT_LOADED.
        Intent noName = handle(request("action.LOAD", null));
        assertEquals(PREFIX + "broadcast.ERROR", noName.getAction());
        assertEquals("ERROR_LOADING", status(noName));
        // None of the three refused loads leaves a current playlist.
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandingAddsTheArraysTracksHandsThemOnAndSaves() {
        savePlaylist("mix.playlist");
        handle(PlaylistManager.createLoadIntent(manager, "mix.playlist"));

        handle(expandRequest("expanded.playlist"));
        // Expansion is broadcast first and the save that follows second.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("mix", broadcasts.get(0).getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Track 2", expanded.tracks.get(1).title);
        assertSame(expanded, AudioService.playlist);

        // Loading the expanded file into an empty manager shows the save wrote the expanded
        // tracks, two in all.
        PlaylistManager.setCurrentPlaylist(null);
        handle(PlaylistManager.createLoadIntent(manager, "expanded.playlist"));
        assertEquals(2, PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void expandingOrSavingWithNoCurrentPlaylistIsAnError() {
        Intent expand = handle(expandRequest("expanded.playlist"));
        assertEquals(PREFIX + "broadcast.ERROR", expand.getAction());
        assertEquals("ERROR_EXPANDING", status(expand));

        Intent save = handle(request("action.SAVE", "nothing.playlist"));
        assertEquals(PREFIX + "broadcast.ERROR", save.getAction());
        assertEquals("ERROR_SAVING", status(save));
        // A save with nothing current writes no file.
        assertFalse(manager.getFileStreamPath("nothing.playlist").exists());
    }

    @Test
    public void cancelStopsAQueuedLoad() {
        savePlaylist("mix.playlist");
        Intent load = PlaylistManager.createLoadIntent(manager, "mix.playlist");
        // The cancel arrives through onStartCommand before the load is handled, as it would while
        // the load waits in the queue; the load then ends as CANCELLED_LOADING.
        manager.onStartCommand(request("action.CANCEL", null), 0, 1);

        Intent cancelled = handle(load);
        assertEquals(PREFIX + "broadcast.ERROR", cancelled.getAction());
        assertEquals("CANCELLED_LOADING", status(cancelled));
        assertEquals(LoadStatus.CANCELLED_LOADING, PlaylistManager.readStatus(manager));
        assertFalse(PlaylistManager.isLoadingOrExpanding(manager));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }
}
