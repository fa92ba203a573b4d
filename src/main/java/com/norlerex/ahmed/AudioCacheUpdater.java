/*
 * Updates one key per request on the IntentService worker thread while the service runs in the
 * foreground. It prefers the map already registered with AudioCacheService, so the change lands in
 * the live map. If none is registered, it reads the saved file or starts an empty map. In every
 * case it then writes the whole map back.
 */
package com.norlerex.ahmed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download in a cache file other than the current one: SET_DOWNLOADED marks KEY downloaded
 * at PATH in the cache AUDIO_CACHE_FILENAME and saves it, then broadcasts SAVED (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT) or ERROR (KEY).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so the service is in the foreground before work
        // begins, as a startForegroundService start requires.
        AudioCacheSaver.startForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns at once and sends no broadcast.
        if (!"org.example.audio.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("org.example.audio.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("org.example.audio.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // The existence check sends a missing file to a fresh map of the default size,
                // instead of letting load throw FileNotFoundException and end in ERROR.
                map = getFileStreamPath(filename).exists() ? AudioCacheMap.load(this, filename)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            map.setPath(key, intent.getStringExtra("org.example.audio.extra.PATH"));
            map.setDownloaded(key, true);
            // If save fails the result stays ERROR, but a registered live map has already taken
            // the new path and downloaded flag.
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("org.example.audio.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all request extras is what gives receivers KEY, PATH and the autoplay extras
        // back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
