/*
 * Loads one cache file per request on the IntentService worker thread and reports the outcome
 * through a local broadcast. The action's suffix carries the outcome, and the extras are the
 * request's own.
 */
package com.norlerex.ahmed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a cache map and registers it (AudioCacheService.registerCacheMap),
 * then broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("org.example.audio.extra.FILENAME");
        // ERROR is the starting value, so any IOException other than FileNotFoundException leaves
        // it in place.
        String result = "ERROR";
        try {
            // A map is registered only when load returns; a failed load registers nothing.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("org.example.audio.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers get back whatever the sender put in.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
