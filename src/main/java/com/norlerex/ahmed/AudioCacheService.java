/*
 * Runs an Android service that keeps a map of downloaded audio files keyed by source URI, with
 * downloads, cache-file loads and cache-file saves handed to separate services that report back
 * through local broadcasts. Requests arrive as onStartCommand actions or as calls from bound
 * clients; startDownload raises a foreground notification and counts the job, and the four
 * receiver classes update item status, the pending-URI set and that count as results come in. When
 * the count falls to zero, the current map is saved under currentKey if it changed since the last
 * save, and the foreground state is dropped. Change tracking rests on two timestamps, and
 * savingFilename and loadingFilename hold back a repeated request for a file whose save or load is
 * already running. A static registry maps each cache filename to its map, so a map can be looked
 * up by name whether or not this service instance made it.
 */
package com.norlerex.ahmed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Besides being started with actions, it can be bound; onBind hands out a LocalBinder around this
 * instance, and clients call its public methods directly on the main thread, where the receivers
 * also run.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Called by AudioCacheMap with the item key, the file path and whether the delete worked; it
     * turns the result into a DELETED broadcast or an ERROR broadcast carrying a localized
     * message. It must be declared above cacheMap, because field initializers run in source order
     * and the map's constructor would otherwise receive null.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String pathname, boolean success) {
            if (success) {
                broadcastDeleted(key, pathname);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, pathname));
            }
        }
    };

    /**
     * Built during construction, before onCreate, so it has no status listener until onCreate
     * attaches statusCallback. selectCache and the loader receiver replace it with a registered
     * map, and onDestroy sets it to null, which is why the public delegates check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(
            getDefaultCacheSize(),
            deleteListener
    );

    /**
     * Filename of the cache file that cacheMap belongs to; it is empty until selectCache runs.
     * SAVE_CACHE and LOAD_CACHE fall back to it when no filename is given, and it tags each
     * download so a later broadcast can be matched to the current cache.
     */
    String currentKey = "";

    /**
     * Obtained in onCreate; every broadcast helper and every receiver registration goes through
     * it.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Optional extra observer, called after the status broadcast only when it is non-null.
     */
    private AudioCacheListener.StatusListener statusListener;

    /**
     * Set as the listener on each map this service adopts. A status change first stamps
     * lastChangeMillis, which makes hasUnsavedChanges true, then sends STATUS_CHANGE, then
     * forwards to statusListener.
     */
    private AudioCacheListener.StatusListener statusCallback = new AudioCacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeMillis = System.currentTimeMillis();
            broadcastStatus(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Cache file with a save in progress; startSaving will not start a second save under the same
     * name. The saver receiver clears it on SAVED, CANCELLED or ERROR for that name, and onCreate
     * and onDestroy reset it.
     */
    private String savingFilename;
    /**
     * Cache file with a load in progress; loadCache ignores a repeat request for it until the
     * loader receiver clears it on LOADED, CANCELLED or an error for that name.
     */
    private String loadingFilename;
    /**
     * A load to start once the running save ends; each saver outcome that matches savingFilename
     * runs it and clears it. loadCache also clears it when it starts that same file itself.
     */
    private String queuedLoadFilename = "";
    /**
     * Time of the last change to the current map; statusCallback sets it, and so do both LOADED
     * branches.
     */
    private long lastChangeMillis;
    /**
     * Time the last matching SAVED broadcast arrived, not the time the save began, so a change
     * stamped before that broadcast counts as saved.
     */
    private long lastSavedMillis;
    /**
     * Number of started download jobs not yet finished. Each startDownload past the pending check
     * adds one, each finishing path takes one away and clamps at zero, and reaching zero saves the
     * cache if it changed and leaves the foreground state.
     */
    private int activeDownloadCount;
    // URIs whose download was started by this service and is not finished yet
    private Set<String> pendingDownloads;
    /**
     * The receivers are created and registered in onCreate only when the field is null, and
     * onDestroy unregisters them and sets them back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Created once and reused, so every download and progress update edits the same notification
     * under the same id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Static so the field initializer can call it before construction ends; every new
     * AudioCacheMap here gets this value as its size argument.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Every call raises activeDownloadCount and replaces the foreground notification under one
     * fixed id, so each call must be matched by exactly one decrement on a finishing path, or the
     * service never leaves the foreground.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Static and shared by all instances; it is created lazily on the first register. Maps stay
     * reachable here after the service is destroyed, which lets a save started in onDestroy still
     * find its map by filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Does nothing for a null or empty filename. A null map removes the entry rather than storing
     * it, because ConcurrentHashMap does not accept null values.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Stores the boolean "notfound_" plus the filename as true in the private preferences named
     * "AudioCacheService". apply writes to disk in the background, so the method returns before
     * the write finishes.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Skips a null or empty name, a null map, and a name equal to the save already running. The
     * map is registered under the filename before the saver is started, so anything looking the
     * name up through getCacheMap finds this map. startForegroundService is required on Android O
     * and later for a service started while the app may be in the background, and that service
     * then has to call startForeground promptly.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            intent.putExtra("org.example.audio.extra.FILENAME", filename);
            savingFilename = filename;
            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * Returns null for a null or empty filename, before any map has been registered, or when no
     * map is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }
        return map;
    }

    /**
     * Saves under currentKey only when a change is newer than the last save; with an empty
     * currentKey, startSaving does nothing.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaving(currentKey, cacheMap);
        }
    }

    /**
     * Sent when startDownload finds the item already marked cached with its file still on disk, so
     * no download runs.
     */
    private void broadcastAlreadyInCache(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("org.example.audio.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("org.example.audio.extra.FROM_URI", fromURI);
        intent.putExtra("org.example.audio.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a change at 5000 ms and the last SAVED at 4000 ms gives true; a later SAVED at 6000
     * ms gives false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeMillis > lastSavedMillis);
    }

    /**
     * The channel id "audio_cache" matches the channel made in onCreate. setOnlyAlertOnce keeps
     * frequent progress updates from alerting again, and setOngoing stops the user from swiping
     * the notification away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * The set is recreated here after the receivers set it to null when it empties; adding a URI
     * that is already present changes nothing.
     */
    private void addPendingDownload(String fromURI) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromURI);
    }

    /**
     * Saves the current map under the given name, which may differ from currentKey, subject to the
     * same checks as startSaving.
     */
    final void saveCache(final String newFilename) {
        startSaving(newFilename, cacheMap);
    }

    /**
     * This and the two setters below forward to the current map and are silently ignored once
     * onDestroy has cleared it.
     */
    public void setProgress(String fromURI, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromURI, progress);
        }
    }

    public void setProgressAndStatus(String fromURI, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(fromURI, progress, status);
        }
    }

    public void setStatus(String fromURI, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromURI, status);
        }
    }

    /**
     * Announces a finished download to local listeners; it is used both for downloads into the
     * current cache and for those the updater recorded in another cache file.
     */
    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("org.example.audio.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("org.example.audio.extra.FROM_URI", fromURI);
        intent.putExtra("org.example.audio.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Called when a load of currentKey reports LOADED. If no map is registered under the filename,
     * it starts a fresh map, registers it and asks for a load; otherwise it adopts the registered
     * map, hooks up both listeners and, when merge is set, merges the old current map into it
     * first. The current map is replaced in both branches, and currentKey always becomes the
     * filename.
     */
    final void selectCache(String filename, boolean merge) {
        AudioCacheMap loadedCacheMap = getCacheMap(filename);
        if (loadedCacheMap == null) {
            cacheMap = new AudioCacheMap(
                    getDefaultCacheSize(),
                    deleteListener
            );
            cacheMap.statusListener = statusCallback;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            loadedCacheMap.deleteListener = deleteListener;
            loadedCacheMap.statusListener = statusCallback;
            if (merge && cacheMap != null && loadedCacheMap != cacheMap) {
                loadedCacheMap.merge(cacheMap);
            }
            cacheMap = loadedCacheMap;
        }
        currentKey = filename;
    }

    /**
     * Returns true when the URI is already pending, when the item is cached with its file present,
     * or when a download was handed to FileDownloader. It returns false when there is no map, the
     * URI is null or empty, or no connection is available.
     */
    public boolean startDownload(
            String fromURI,
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplayIntent
    ) {
        // Returning before the count is raised keeps a repeat request for a running download from
        // adding a second job that would never be finished.
        if (isDownloadPending(fromURI)) {
            return true;
        }
        // The count goes up before any check, so every exit below that does not start a download
        // takes it back down.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
            // A cached entry is trusted only if its file still exists; when it is missing,
            // execution falls through and the item is downloaded again.
            if (!overwrite && cacheMap.isCached(fromURI)) {
                File file;
                String toPath = cacheMap.getPath(fromURI);
                file = new File(toPath);
                if (file.exists()) {
                    cacheMap.setStatus(fromURI, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromURI, toPath);
                    // Undoes the increment above, since nothing was started; at zero, this also
                    // saves and leaves the foreground.
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // Without a connection nothing is queued, and the method ends on the false path below.
            if (ConnectivityChecker.isAvailable()) {
                cacheMap.setStatus(fromURI, CacheItem.Status.QUEUED);
                // Makes sure the target directory exists before a path inside it is created; the
                // result of mkdirs is not checked.
                new File(cacheMap.getCacheDirectory()).mkdirs();
                // The new path is stored in the map first and then read back for the intent, so
                // the downloader writes to the same path the map records.
                String toPath = cacheMap.createPath(fromURI);
                cacheMap.setPath(fromURI, toPath);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("org.example.audio.extra.FROM_URI", fromURI);
                intent.putExtra("org.example.audio.extra.TO_PATH", cacheMap.getPath(fromURI));
                intent.putExtra("org.example.audio.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("org.example.audio.extra.AUTOPLAY", autoplay);
                // Tags the job with the cache file that was current at start. If the current cache
                // has changed by the time DOWNLOADED arrives, the receiver treats the file as
                // belonging to another cache and passes it to AudioCacheUpdater.
                intent.putExtra("org.example.audio.extra.AUDIO_CACHE_FILENAME", currentKey);
                intent.putExtra("org.example.audio.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("org.example.audio.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("org.example.audio.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("org.example.audio.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);
                // Marked pending only after the downloader has been started; the DOWNLOADING
                // broadcast adds it again, which has no effect on a set.
                addPendingDownload(fromURI);
                return true;
            }
        }
        // Shared failure exit: takes back the increment from the top, and at zero saves and leaves
        // the foreground.
        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveCurrentCache();
            stopForeground(true);
        }
        return false;
    }

    /**
     * Returns an empty string when there is no current map.
     */
    public String getCacheDirectory() {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getCacheDirectory();
        }
        return path;
    }

    /**
     * Ignores a null or empty name and a repeat of the load already running. loadingFilename is
     * set before the loader starts and stays set until the loader receiver reports an outcome for
     * that name.
     */
    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("org.example.audio.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedLoadFilename)) {
                queuedLoadFilename = "";
            }
        }
    }

    /**
     * Shared by the deleteListener and the FileDeleter callback in delete, so listeners see one
     * DELETED action whichever path removed the file.
     */
    final void broadcastDeleted(String fromURI, String path) {
        Intent intent = new Intent();
        intent.setAction("org.example.audio.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("org.example.audio.extra.FROM_URI", fromURI);
        intent.putExtra("org.example.audio.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Marks the item in the current map; it does nothing when there is no map.
     */
    public void setDownloaded(String fromURI, boolean value) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromURI, value);
        }
    }

    /**
     * Status goes out as the enum constant's name, with the URI in the FILE extra instead of
     * FROM_URI.
     */
    private void broadcastStatus(String fromURI, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("org.example.audio.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("org.example.audio.extra.STATUS", status.name());
        intent.putExtra("org.example.audio.extra.FILE", fromURI);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The ERROR action with an empty FILE extra, for cases with no message to report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("org.example.audio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("org.example.audio.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The same ERROR action as broadcastError, here with the message and the affected file or key.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("org.example.audio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("org.example.audio.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("org.example.audio.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False when the set is null, which is how an empty set is stored, or when the URI is null.
     */
    boolean isDownloadPending(String fromURI) {
        boolean result = false;
        if ((pendingDownloads != null) && ( fromURI != null)) {
            result = pendingDownloads.contains(fromURI);
        }
        return result;
    }

    /**
     * Plain download: does not overwrite a cached file, does not autoplay, and has no follow-up
     * intent.
     */
    public boolean download(String fromURI) {
        return startDownload(
                fromURI,
                false,
                false,
                null
        );
    }

    /**
     * Returns true whenever the current map marks the URI as cached, even when its path is empty
     * and nothing is done, so true means the request was accepted rather than completed. The file
     * is removed in the background by FileDeleter, and the result arrives later as DELETED or
     * ERROR.
     */
    public boolean delete(String fromURI) {
        boolean result = false;
        if (cacheMap != null && fromURI != null && fromURI.length() > 0
                && ConnectivityChecker.isAvailable()) {
            if (cacheMap.isCached(fromURI)) {
                String path = cacheMap.getPath(fromURI);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The callback updates the map only after a successful delete: it clears
                        // the downloaded flag and returns the status to READY.
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    cacheMap.setDownloaded(fromURI, false);
                                    cacheMap.setStatus(fromURI, CacheItem.Status.READY);
                                    broadcastDeleted(fromURI, path);
                                } else {
                                    broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // The file is already gone, so only the flags are reset, and no DELETED
                        // broadcast is sent.
                        cacheMap.setDownloaded(fromURI, false);
                        cacheMap.setStatus(fromURI, CacheItem.Status.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Falls back to CacheItem.empty() when there is no map; otherwise it returns whatever the map
     * gives for the URI.
     */
    public CacheItem getItem(String fromURI) {
        CacheItem result = null;
        if (cacheMap != null) {
            result = cacheMap.getItem(fromURI);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * This and the next three queries give a neutral answer (false or an empty string) when
     * onDestroy has cleared the map.
     */
    public boolean hasItem(String fromURI) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasItem(fromURI);
        }
        return result;
    }

    public boolean isCached(String fromURI) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(fromURI);
        }
        return result;
    }

    public String getPath(String fromURI) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(fromURI);
        }
        return result;
    }

    public String getFileName(String fromURI) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getFileName(fromURI);
        }
        return result;
    }

    /**
     * Sent after either kind of LOADED: a normal load of currentKey or a merge-and-delete of
     * another file.
     */
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("org.example.audio.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("org.example.audio.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and cancelled loads alike; only the filename extra tells them
     * apart.
     */
    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("org.example.audio.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("org.example.audio.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new LocalBinder wrapping this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Low importance, hidden on the lock screen, and no badge, lights or vibration, so
            // download progress stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has normally already made a map; a new one is made only if it is
        // null or the shared EMPTY_CACHE instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_CACHE) {
            cacheMap = new AudioCacheMap(
                    getDefaultCacheSize(),
                    deleteListener
            );
        }
        // Attached here rather than in the initializer, so status changes from this point on stamp
        // lastChangeMillis and are broadcast.
        cacheMap.statusListener = statusCallback;

        // One receiver handles every FileDownloader result; each null check means a second
        // onCreate on the same instance does not register twice.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("org.example.audio.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("org.example.audio.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("org.example.audio.FileDownloader.broadcast.PROGRESS");
            filter.addAction("org.example.audio.FileDownloader.broadcast.CANCELLED");
            filter.addAction("org.example.audio.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("org.example.audio.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("org.example.audio.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("org.example.audio.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in progress, so the first save request is not rejected as a
                // repeat.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("org.example.audio.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("org.example.audio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("org.example.audio.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("org.example.audio.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in progress, for the same reason as savingFilename above.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("org.example.audio.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("org.example.audio.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("org.example.audio.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * A broadcast is handled when its cache filename equals currentKey, or when the current map
     * holds the URI anyway. The latter covers a job started under another cache whose item the
     * current map also has.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("org.example.audio.extra.AUDIO_CACHE_FILENAME");
            final boolean isInCurrentCache = (filename != null && filename.equals(currentKey));
            // This check is a separate if, not part of the else-if chain below; the action strings
            // differ, so only one branch runs for a broadcast.
            if ("org.example.audio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromURI = intent.getStringExtra("org.example.audio.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0
                        && (isInCurrentCache || cacheMap.hasItem(fromURI))) {
                    String toPath = intent.getStringExtra("org.example.audio.extra.TO_PATH");
                    cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADING);
                    // Also marks as pending a download that another cache started, so later
                    // handling of the same URI treats it as this service's job.
                    addPendingDownload(fromURI);
                    broadcastDownloading(fromURI, toPath);
                }
            }
            if ("org.example.audio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromURI = intent.getStringExtra("org.example.audio.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    // Decides whether this result should lower activeDownloadCount.
                    boolean stopIfNoPendingDownloads = true;
                    if (isInCurrentCache || cacheMap.hasItem(fromURI)) {
                        final String toPath = intent.getStringExtra("org.example.audio.extra.TO_PATH");
                        cacheMap.setDownloaded(fromURI, true);
                        cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("org.example.audio.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The intent comes from the original DOWNLOAD request; a
                            // CanceledException means its creator cancelled it, and the autoplay
                            // is then skipped without error.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("org.example.audio.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Must run before the URI is removed below, or isDownloadPending would
                        // always be false here. For a job from another cache that this service
                        // never counted, the count is left alone.
                        if (!isInCurrentCache && !isDownloadPending(fromURI)) {
                            stopIfNoPendingDownloads = false;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Sent before the count check, so listeners hear of the file before the
                        // cache save that may follow.
                        broadcastDownloaded(fromURI, toPath);

                        if (stopIfNoPendingDownloads) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }

                    }
                    if (!isInCurrentCache) {
                        // the file belongs to another cache file, so let the updater record it there
                        final String toPath = intent.getStringExtra("org.example.audio.extra.TO_PATH");
                        // All three values are required. This block can run after the one above
                        // has already updated the current map, when that map also holds the URI,
                        // so the file is then recorded in both caches.
                        if (filename != null && filename.length() > 0
                                && fromURI != null && fromURI.length() > 0
                                && toPath != null && toPath.length() > 0
                        ) {
                            Intent updateIntent = new Intent(
                                    "org.example.audio.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                // Forwards every extra of the downloader's broadcast, including
                                // AUTOPLAY and AUTOPLAY_INTENT; the three puts below then set the
                                // cache filename, key and path explicitly.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("org.example.audio.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("org.example.audio.extra.KEY", fromURI);
                            updateIntent.putExtra("org.example.audio.extra.PATH", toPath);
                            // startForegroundService lets the updater start while the app may be
                            // in the background on Android O and later.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("org.example.audio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromURI = intent.getStringExtra("org.example.audio.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0
                        && (isInCurrentCache || cacheMap.hasItem(fromURI))) {
                    // Byte counts arrive as longs and default to 0 when absent.
                    long progress = intent.getLongExtra("org.example.audio.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("org.example.audio.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("org.example.audio.extra.TO_PATH");
                    String toFileName = "";
                    if (filePath != null) {
                        // Keeps the part after the last slash, trying a backslash only when there
                        // is no forward slash. Example: "/cache/a.mp3" gives "a.mp3", "dir\\b.ogg"
                        // gives "b.ogg", and "song" with neither separator is kept whole.
                        int pos = filePath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = filePath.lastIndexOf('\\');
                        }
                        toFileName = filePath;
                        if (pos >= 0) {
                            toFileName = filePath.substring(pos + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder().setContentText(toFileName)
                            .setProgress((int)totalBytes, (int)progress, false)
                            .build();
                    // Posting under the same id as startForeground updates the existing foreground
                    // notification in place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("org.example.audio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromURI = intent.getStringExtra("org.example.audio.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0
                        && (isInCurrentCache || cacheMap.hasItem(fromURI))) {
                    // The status becomes CANCELLED for any matching item, but the count drops only
                    // for the current cache's jobs or for URIs pending here, which matches when it
                    // was raised.
                    cacheMap.setStatus(fromURI, CacheItem.Status.CANCELLED);
                    if (isInCurrentCache || isDownloadPending(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("org.example.audio.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromURI = intent.getStringExtra("org.example.audio.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0
                        && (isInCurrentCache || cacheMap.hasItem(fromURI))) {
                    // Marks the item as failed before telling listeners, so a listener reading the
                    // item during the broadcast already sees ERROR.
                    cacheMap.setStatus(fromURI, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("org.example.audio.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // the error message is passed on in the FILE extra
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("org.example.audio.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("org.example.audio.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // Same bookkeeping as for a cancelled download: drop the URI from the pending
                    // set and take one job off the count.
                    if (isInCurrentCache || isDownloadPending(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to outcomes for the filename in savingFilename; results for any other name are
     * ignored. Only SAVED stamps lastSavedMillis, so after a cancel or error hasUnsavedChanges
     * stays true, and the next time the count reaches zero a save is tried again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("org.example.audio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("org.example.audio.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    lastSavedMillis = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFilename = "";
                    // A load that waited for this save to finish is started now, and then cleared.
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("org.example.audio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("org.example.audio.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    // Listeners hear the cancel before the queued load starts.
                    broadcastCancelled(fileName);
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("org.example.audio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("org.example.audio.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    // The generic error carries no filename, and the queued load still runs
                    // afterwards.
                    broadcastError();
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads into cache files other than
     * the current one. DOWNLOADED is broadcast for every SAVED with a key; the count and pending
     * set change only for URIs pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("org.example.audio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("org.example.audio.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("org.example.audio.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("org.example.audio.extra.AUTOPLAY", false);
                    // Autoplay is honoured here because the updater's result is the point where a
                    // file of another cache counts as finished.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("org.example.audio.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // A pending URI counts as this service's job, so its completion also lowers
                    // activeDownloadCount.
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("org.example.audio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("org.example.audio.extra.KEY");
                // Cancels and errors from the updater only matter for bookkeeping, and only for
                // URIs pending here.
                if (key != null && key.length() > 0 && isDownloadPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("org.example.audio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("org.example.audio.extra.KEY");
                // Same bookkeeping as a cancel: the job is dropped from the pending set and the
                // count, with no status change or broadcast.
                if (key != null && key.length() > 0 && isDownloadPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes, chosen by the MERGE_AND_DELETE extra: a normal load of
     * currentKey, or folding another cache file into the current map and then removing that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("org.example.audio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("org.example.audio.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {

                    // The merge path acts only for a file other than currentKey that has a map
                    // registered under its name; anything else is ignored.
                    boolean mergeAndDelete = intent.getBooleanExtra("org.example.audio.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // merge the loaded cache into the current one, then delete the loaded file
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentKey)) {
                            AudioCacheMap loadedMap = getCacheMap(fileName);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    loadedMap.deleteListener = deleteListener;
                                    loadedMap.statusListener = statusCallback;
                                    // The loaded map takes in the current entries and then becomes
                                    // the current map, registered under currentKey rather than
                                    // under its own filename.
                                    if (loadedMap != cacheMap && cacheMap != null) {
                                        loadedMap.merge(cacheMap);
                                    }
                                    cacheMap = loadedMap;
                                    registerCacheMap(currentKey, cacheMap);
                                }
                                // getFileStreamPath points into the app's private files directory,
                                // where the loaded cache file lives under its bare name.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            if (!success) {
                                                broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    }).execute(path);
                                }
                                // The source file is marked not found and its registry entry
                                // dropped, so a later lookup by that name neither reuses the
                                // merged map nor expects the file.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }
                                }
                                // Stamping a change makes hasUnsavedChanges true, so the merged
                                // map is written out under currentKey at the next save point.
                                lastChangeMillis = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else {
                        // A normal LOADED is applied only for currentKey. selectCache then adopts
                        // the registered map and merges the previous current map into it.
                        if (fileName.equals(currentKey)) {
                            selectCache(fileName, true);
                            if (fileName.equals(queuedLoadFilename)) {
                                queuedLoadFilename = "";
                            }
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Cleared last, so while the map is being adopted, a repeat request
                            // for the same load is still ignored.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("org.example.audio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("org.example.audio.extra.FILENAME");
                // Only the load in progress can be cancelled; a stray cancel for another name
                // changes nothing.
                if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
            } else if ("org.example.audio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("org.example.audio.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("org.example.audio.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing source file is only recorded in preferences; no error is
                // broadcast and loadingFilename is left as it is.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("org.example.audio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("org.example.audio.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("org.example.audio.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are ignored; otherwise an error for the load in progress
                // is broadcast and clears loadingFilename.
                if (!mergeAndDelete && (fileName != null && fileName.equals(loadingFilename))) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Sent only for a save that matched savingFilename.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("org.example.audio.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("org.example.audio.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Relays the downloader's DOWNLOADING event to local listeners under this service's own action
     * name.
     */
    private void broadcastDownloading(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("org.example.audio.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("org.example.audio.extra.FROM_URI", fromURI);
        intent.putExtra("org.example.audio.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("org.example.audio.AudioCache.action.START")) {
        } else if (action.equals("org.example.audio.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("org.example.audio.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0) {
                filename = currentKey;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("org.example.audio.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("org.example.audio.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("org.example.audio.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0) {
                filename = currentKey;
            }
            loadCache(filename);
        } else if (action.equals("org.example.audio.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("org.example.audio.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("org.example.audio.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("org.example.audio.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("org.example.audio.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("org.example.audio.extra.AUTOPLAY_INTENT");
            // Goes through the same checks and counting as a direct call; the boolean result is
            // not used here.
            startDownload(fromURI, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("org.example.audio.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("org.example.audio.extra.FROM_URI");
            // Same entry point as the public delete; its result is not used.
            delete(fromURI);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved (Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
}
