package com.norlerex.ahmed;

/**
 * Implemented by what keeps the audio cache; its StatusListener is told each change of an item's status.
 */
public interface AudioCacheListener {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
