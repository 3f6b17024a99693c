package com.welleVio;

/**
 * One audio file of the cache: the URL it comes from (its key), where it is stored, and how far
 * its download got. saved is set once the file is complete on disk.
 */
public class CacheItem
{
    public enum State
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String key;
    public final String filePath;
    public int size;
    public State state = State.READY;
    public boolean saved;

    CacheItem(String key, String filePath)
    {
        this.key = key;
        this.filePath = filePath;
    }

    /**
     * Stands in for an unknown key, so callers never get null.
     */
    public static CacheItem empty()
    {
        return new CacheItem("", "");
    }
}
