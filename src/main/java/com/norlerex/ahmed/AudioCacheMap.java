package com.norlerex.ahmed;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's index, keyed by the URI of each file. It keeps at most its cache size's items:
 * past that, the oldest one's file is deleted and reported to the deleteListener.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String pathname, boolean success);
    }

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    public AudioCacheListener.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int cacheSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= cacheSize) {
                    return false;
                }
                final String key = eldest.getKey();
                final String path = eldest.getValue().path;
                if (path.length() > 0 && new File(path).exists()) {
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (AudioCacheMap.this.deleteListener != null) {
                                AudioCacheMap.this.deleteListener.onDeleted(key, path, success);
                            }
                        }
                    }).execute(path);
                }
                return true;
            }
        };
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /** Takes in the other map's items, which replace this one's under the same key. */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        obtain(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    /** A new path for the key's file under the cache directory, named after the URI's last segment. */
    public String createPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    /** The app's cache directory (java.io.tmpdir on Android), known before the service has a Context. */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    public synchronized void setDownloaded(String key, boolean value) {
        obtain(key).downloaded = value;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    /** Writes each item's key, path and whether it is downloaded to the app's file of that name. */
    synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().path);
                out.writeBoolean(entry.getValue().downloaded);
            }
        }
    }

    /** Reads what save wrote; FileNotFoundException when there is no such file. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                map.setPath(key, in.readUTF());
                map.setDownloaded(key, in.readBoolean());
            }
        }
        return map;
    }
}
