package com.welleVio;

/**
 * A track made ready to play: its absolute uri.
 */
final class ResolvedItem
{
    final String uri;

    ResolvedItem(String uri)
    {
        this.uri = uri;
    }
}
