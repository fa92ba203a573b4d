package com.norlerex.ahmed;

/**
 * An entry of the audio cache: where the file of a URI is kept, whether it is downloaded,
 * and how far its download has come.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String path = "";
    public boolean downloaded;
    public int progress;
    public Status status = Status.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
