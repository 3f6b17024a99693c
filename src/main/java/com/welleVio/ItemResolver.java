package com.welleVio;

import android.net.Uri;

import java.io.File;
import java.net.URI;

/**
 * Makes a playlist item's uri absolute and playable: a "file" track is found under the playlist's
 * rootPath, any other under its baseUri.
 */
final class ItemResolver
{
    interface ItemListener
    {
        void onResolved(ResolvedItem item);

        /**
         * errorCode -1: the item has no uri, or none can be made; -3: the uri is remote and no
         * network is up.
         */
        void onError(String message, int errorCode);
    }

    private ItemResolver()
    {
    }

    static void resolve(Playlist playlist, AudioItem item, ItemListener listener)
    {
        String uri = getAbsoluteUri(playlist, item);
        if (uri == null)
        {
            listener.onError("No uri for " + item.title, -1);
            return;
        }
        String scheme = Uri.parse(uri).getScheme();
        if (!"file".equals(scheme) && !"content".equals(scheme) && !NetworkUtil.isAvailable())
        {
            listener.onError("No network for " + uri, -3);
            return;
        }
        listener.onResolved(new ResolvedItem(uri));
    }

    /**
     * Returns null when the item has no uri, or it is relative and the playlist lacks the base.
     */
    static String getAbsoluteUri(Playlist playlist, AudioItem item)
    {
        if (item.uri == null || item.uri.length() == 0)
        {
            return null;
        }
        if (Uri.parse(item.uri).isAbsolute())
        {
            return item.uri;
        }
        if ("file".equals(item.type))
        {
            return playlist.rootPath == null ? null : Uri.fromFile(new File(playlist.rootPath, item.uri)).toString();
        }
        return playlist.baseUri == null ? null : URI.create(playlist.baseUri).resolve(item.uri).toString();
    }
}
