package com.welleVio;

/**
 * One track of a playlist. type is "file" for a track under the playlist's rootPath, or "stream"
 * for one under its baseUri; a relative uri is made absolute by ItemResolver.
 */
public class AudioItem
{
    public String title;
    public String uri;
    public String description;
    public String type;

    public AudioItem(String title, String uri, String description, String type)
    {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }
}
