package com.welleVio;

/**
 * What AudioCacheService offers its clients about the cached audio files.
 */
public interface CacheControl
{
    interface StatusListener
    {
        void onStatusChanged(String filePath, CacheItem.State newState);
    }
}
