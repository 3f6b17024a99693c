/*
 * Runs a screen that lists a playlist's tracks. On creation it listens for its manager's playlist
 * broadcasts and asks for the playlist file named after the screen's class. A not-loaded broadcast
 * makes it build a fresh playlist and request an expand into that file; a loaded or expanded
 * broadcast refills the list from the current playlist. A long press reads the track's metadata on
 * a worker thread and hands the result, on the UI thread, to runnables and listeners the screen
 * supplies.
 */
package com.welleVio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the three player screens share: each loads its playlist through its own manager (or
 * expands the shipped tracks when there is none), lists the tracks, plays a tapped track and shows
 * a long-pressed track's info in dialog 2, with dialog 3 while that info loads. The listener
 * classes of each screen do the rest.
 */
abstract class TrackListActivity extends Activity
{
    /** Set by the screens' info updates; dialog 2 shows them. */
    CharSequence infoHeading = "";
    CharSequence infoText = "";
    /** The worker reading a long-pressed track's info. */
    Thread infoLoader;

    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * LOADED and EXPANDED both take the else branch and redraw the list from whatever
     * getCurrentPlaylist returns.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
            {
                // No saved playlist yet: expand the shipped tracks into a new one and save it
                setCurrentPlaylist(createPlaylist());
                // The expand writes to the same file the load looked for, so the next load finds
                // it.
                startService(createExpandIntent(getPlaylistFilename()));
            }
            else
            {
                adapter.setItems(getCurrentPlaylist().items);
            }
        }
    };

    /** The prefix of the manager's actions and broadcasts. */
    abstract String getActionPrefix();

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract Intent createLoadIntent(String filename);

    /** Expands R.array.track_files and its sibling arrays, then saves to filename. */
    abstract Intent createExpandIntent(String filename);

    /** Resolves item, then plays it. */
    abstract void onTrackClick(AudioItem item);

    abstract Runnable createStreamInfoRunnable(AudioItem item);

    abstract TrackInfoListener createTrackInfoListener(AudioItem item);

    abstract Runnable createTrackInfoErrorRunnable();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        RecyclerView tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new LinearLayoutManager(this));
        tracks.setAdapter(adapter);

        IntentFilter filter = new IntentFilter(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is requested, so its reply cannot come before a receiver
        // exists; the default category lets broadcasts that carry it still match.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getPlaylistFilename()));
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    String getPlaylistFilename()
    {
        // Example: a screen class with simple name Foo uses Foo.playlist, so each screen keeps its
        // own file, and createPlaylist takes the same name as id.
        return getClass().getSimpleName() + ".playlist";
    }

    private Playlist createPlaylist()
    {
        Playlist playlist = new Playlist();
        playlist.id = getClass().getSimpleName();
        playlist.name = getString(R.string.app_name);
        playlist.title = playlist.name;
        playlist.artwork = "android.resource://" + getPackageName() + "/" + R.drawable.artwork;
        return playlist;
    }

    /**
     * Hands the resolved uri of item to AudioService.
     */
    final void play(AudioItem item, ResolvedItem resolvedItem)
    {
        // The index is found by looking item up in the current playlist; indexOf gives -1 if that
        // playlist no longer holds it.
        AudioService.play(this, resolvedItem.uri, getCurrentPlaylist().items.indexOf(item));
    }

    private void showTrackInfo(final AudioItem item)
    {
        // The progress dialog is shown on the UI thread before the worker starts, so it is up
        // before any result can arrive.
        showDialog(3);
        // Read on the UI thread, so the worker resolves the uri against the playlist that was
        // current at the long press.
        final Playlist playlist = getCurrentPlaylist();
        infoLoader = new Thread()
        {
            @Override
            public void run()
            {
                // Stream tracks skip the metadata read; the screen's runnable supplies their info
                // instead.
                if ("stream".equals(item.type))
                {
                    runOnUiThread(createStreamInfoRunnable(item));
                    return;
                }
                try
                {
                    // Runs off the UI thread because reading metadata may open the file or a
                    // remote uri; the uri is resolved as for playback.
                    final TrackInfo trackInfo = TrackInfo.read(TrackListActivity.this, ItemResolver.getAbsoluteUri(playlist, item));
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The listener is both created and called on the UI thread.
                            createTrackInfoListener(item).onTrackInfo(trackInfo);
                        }
                    });
                }
                catch (Exception e)
                {
                    // Any exception, checked or not, becomes the screen's error runnable on the UI
                    // thread instead of ending the worker unreported.
                    runOnUiThread(createTrackInfoErrorRunnable());
                }
            }
        };
        infoLoader.start();
    }

    /**
     * Sets dialog 2's text to the given lines, leaving out empty ones; the dialog is made anew
     * with it when it next shows.
     */
    final void setInfo(String heading, String... lines)
    {
        StringBuilder text = new StringBuilder();
        for (String line : lines)
        {
            if (line != null && line.length() > 0)
            {
                // Example: lines "a", null, "", "b" give "a\nb", because null and empty lines are
                // skipped and a newline goes only between kept ones.
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
        }
        infoHeading = heading == null ? "" : heading;
        infoText = text;
        // showDialog keeps a built dialog by id, so without this, dialog 2 would show its old
        // heading and text.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 2)
        {
            return new AlertDialog.Builder(this).setTitle(infoHeading).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3)
        {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * Empty until the first playlist broadcast, so the list shows no rows before then.
         */
        private List<AudioItem> items = new ArrayList<>();

        void setItems(List<AudioItem> items)
        {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // attachToRoot is false because RecyclerView adds the row itself; parent is passed so
            // the row gets fitting layout params.
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(view)
            {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            final AudioItem item = items.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(item.description);
            // Rows are recycled, so the listeners are set anew on each bind to act on the item now
            // at this position.
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onTrackClick(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    showTrackInfo(item);
                    // Returning true consumes the long press, so the row's click does not fire as
                    // well.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }
    }
}
