/*
 * A background IntentService that loads, expands and saves playlists on its worker thread and
 * reports each outcome through local broadcasts. Every step records a LoadStatus both in a
 * volatile field and in a private SharedPreferences store, so other components can check progress
 * through the static is...() helpers without binding to the service. A loaded or expanded playlist
 * goes into a static field that expand and save later read, so a load (or setCurrentPlaylist) must
 * come before either. Cancel intents are caught in onStartCommand before they are queued;
 * onDestroy stops any file load or expander still pending or running.
 */
package com.norlerex.ahmed;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built from the same prefix that getActionPrefix returns.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Extra keys use their own fixed namespace, separate from the action prefix, so senders and
     * receivers must use these constants exactly.
     */
    public static final String EXTRA_FILENAME = "com.example.audioplayer.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Holds a LoadStatus name(), which a receiver can turn back into the enum with
     * LoadStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.example.audioplayer.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * setStatus writes the status under this key, and readStatus reads it back from the same
     * preferences file.
     */
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Shared by all service instances and static callers in the process; it is set after a
     * successful load or expand and read by expand and save.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These are volatile because onStartCommand and onDestroy touch them on the main thread while
     * onHandleIntent is running on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Only a cancel intent sets this, and nothing here clears it, so loads or expands still queued
     * on this instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate; all results go through it, so they reach only receivers registered
     * inside this app.
     */
    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * The max age of 0 tells loadPlaylist to accept a file of any age; without this extra,
     * onHandleIntent would apply a one-day limit.
     */
    static Intent createLoadIntent(final Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a Playlist only when the file was not cancelled, did not fail and is new enough;
     * otherwise it returns null. STALE, NOT_FOUND or ERROR_LOADING is stored for those cases,
     * while a cancelled or FAILED file leaves the status unchanged.
     */
    private Playlist loadPlaylist(String playlistFilenameOrHandle, long maxAgeMillis) {
        Playlist playlist;
        try {
            // The time is taken before the load, so time spent reading does not add to the
            // playlist's age.
            final long now = System.currentTimeMillis();
            // Kept in a field rather than a local so that a cancel arriving mid-load can mark this
            // file CANCELLED.
            playlistFile = new Playlist.PlaylistFile();
            if (null != playlistFile) {
                playlist = null;
                playlistFile.load(this, playlistFilenameOrHandle);
                if (!playlistFile.isCancelled() && !Playlist.PlaylistFile.FileState.FAILED.equals(playlistFile.state)) {
                    long playlistAge = now - playlistFile.timestampMillis;
                    // Example: with a one-day limit (86 400 000 ms), a file stamped 90 000 000 ms
                    // ago is STALE, and a future timestamp gives a negative age, which is also
                    // STALE; a limit of 0 or less skips the check.
                    if (maxAgeMillis <= 0 || (playlistAge >= 0L && playlistAge <= maxAgeMillis)) {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(LoadStatus.STALE);
                }
            } else
                playlist = null;
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // becomes NOT_FOUND instead of ERROR_LOADING.
            playlist = null;
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            playlist = null;
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not a LoadStatus
     * constant name makes valueOf throw.
     */
    static LoadStatus readStatus(final ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences dataStorage = context.getSharedPreferences("com.example.audioplayer.Audioplayer_1594827465_ab85226fcc.PlaylistManager", MODE_PRIVATE);
        if (null != dataStorage && dataStorage.contains(STATUS_PREF_KEY))
            status = LoadStatus.valueOf(dataStorage.getString(STATUS_PREF_KEY, LoadStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return "com.example.audioplayer.Audioplayer_1594827465_ab85226fcc.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saving needs a non-null playlist and a non-empty filename. Any other input, or an
     * IOException from save, ends in ERROR_SAVING and an error broadcast with the filename; the
     * early return keeps success from reaching those lines.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // Kept in the field, but onDestroy skips cancelling it while the status is SAVING, so
            // a save in progress is not marked cancelled.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (null != playlistFile) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the store are updated together: broadcastError reports the field, and the
     * static helpers read the store.
     */
    private void setStatus(final LoadStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF_KEY, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String statusPrefKey, final LoadStatus status) {
        final SharedPreferences dataStorage = getSharedPreferences("com.example.audioplayer.Audioplayer_1594827465_ab85226fcc.PlaylistManager", MODE_PRIVATE);
        if (null != dataStorage) {
            final SharedPreferences.Editor editor = dataStorage.edit();
            if (null != editor) {
                editor.putString(statusPrefKey, status.name());
                // commit() writes synchronously on this worker thread, so the stored status is up
                // to date before the next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name; the filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the stored status rather than the field, so they work from any component even
     * when no service instance exists.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return LoadStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return LoadStatus.LOADING == status || LoadStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return LoadStatus.SAVING == status || LoadStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is running, a file load still PENDING or RUNNING is marked CANCELLED, and
        // a PENDING or RUNNING expander is cancelled, so unfinished work stops with the service.
        if (LoadStatus.SAVING != status && null != playlistFile) {
            if (Playlist.PlaylistFile.FileState.PENDING.equals(playlistFile.state) || Playlist.PlaylistFile.FileState.RUNNING.equals(playlistFile.state))
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (null != expander) {
            if (Playlist.PlaylistExpander.ExpandState.PENDING.equals(expander.state) || Playlist.PlaylistExpander.ExpandState.RUNNING.equals(expander.state)) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any checks, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day; createLoadIntent overrides it with 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (null != filename && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel outranks a returned playlist: CANCELLED_LOADING and an error
                    // broadcast are sent instead of PLAYLIST_LOADED.
                    if (cancelled || null != playlistFile && playlistFile.isCancelled() || null != expander && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        if (null != playlist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Reports the status loadPlaylist left behind: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the file state was FAILED.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds on the static current playlist; when there is none,
                // ERROR_EXPANDING is stored and an error broadcast is sent without ids.
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (null != playlist) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // A missing extra gives id 0, and getStringArray throws
                    // Resources.NotFoundException for id 0, so all four resource extras must be
                    // supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save after expanding needs the flag set to true and a filename that is not
                    // the empty string.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (null != playlist) {
                        final Resources resources = getResources();
                        if (null != resources) {
                            // The expander is kept in a field so that onStartCommand or onDestroy
                            // can cancel it while addTracks and build run; it copies the source
                            // playlist's id, name and metadata.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (null != expander) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked after build, and the playlistId taken earlier
                    // identifies the playlist in the error broadcast.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != expandedPlaylist) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService is notified before the broadcast and before any save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (null != expandedPlaylist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast and reports separately
                        // through PLAYLIST_SAVED or an error, so the status moves from EXPANDED to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever getCurrentPlaylist holds; a null playlist leads to ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy. The intent is still passed to super and reaches
        // onHandleIntent, where it does nothing.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != playlistFile)
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            if (null != expander)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
