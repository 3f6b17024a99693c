package com.welleVio;

interface TrackInfoListener
{
    /**
     * trackInfo is null when the track carries no artist, album or genre.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
