package com.welleVio;

/**
 * The largest bitmap a hardware-accelerated canvas takes, recorded by MaxTextureSizeLinearLayout
 * on its first draw; 0 until then.
 */
final class TextureLimits
{
    static int maxWidth;
    static int maxHeight;

    private TextureLimits()
    {
    }
}
