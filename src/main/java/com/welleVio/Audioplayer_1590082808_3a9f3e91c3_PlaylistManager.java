/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers send intents (createLoadIntent builds
 * the load one), onHandleIntent dispatches on the action, loadPlaylist and savePlaylist wrap a
 * Playlist.PlaylistStorage, and expansion uses a Playlist.PlaylistExpander fed from string-array
 * resources. Every step goes through setStatus, which keeps the status in a field and writes it to
 * private shared preferences so readStatus and its helpers can see it from other components. The
 * resulting playlist is held in a static field reached through setPlaylist and getPlaylist. A
 * CANCEL intent is acted on in onStartCommand, before queueing, by flagging the running loader or
 * expander.
 */
package com.welleVio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590082808_3a9f3e91c3_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast constant below begins with this prefix, while the extras use a
     * shorter one; getActionPrefix hands it out so receivers can match these actions.
     */
    private static final String ACTION_PREFIX = "com.welleVio.Audioplayer_1590082808_3a9f3e91c3.PlaylistManager.";
    /**
     * Preferences file holding the single "STATUS" key; setStatus writes it and readStatus reads
     * it, so both sides must use this same name.
     */
    private static final String PREFS_NAME = "com.welleVio.Audioplayer_1590082808_3a9f3e91c3.PlaylistManager";

    // Definition of the various intent actions, extras and broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED        = "com.welleVio.Audioplayer_1590082808_3a9f3e91c3.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED    = "com.welleVio.Audioplayer_1590082808_3a9f3e91c3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED      = "com.welleVio.Audioplayer_1590082808_3a9f3e91c3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED         = "com.welleVio.Audioplayer_1590082808_3a9f3e91c3.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Error broadcasts always carry EXTRA_STATUS, and carry EXTRA_FILENAME and EXTRA_PLAYLIST_ID
     * only when those values are non-null.
     */
    public static final String BROADCAST_ERROR                  = "com.welleVio.Audioplayer_1590082808_3a9f3e91c3.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_LOAD                     = "com.welleVio.Audioplayer_1590082808_3a9f3e91c3.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND                           = "com.welleVio.Audioplayer_1590082808_3a9f3e91c3.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE                     = "com.welleVio.Audioplayer_1590082808_3a9f3e91c3.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL                   = "com.welleVio.Audioplayer_1590082808_3a9f3e91c3.PlaylistManager.action.CANCEL";
    static final String EXTRA_FILENAME                          = "com.welleVio.PlaylistManager.extra.FILENAME";
    /**
     * Read with a default of 86400000 ms (24 hours) when absent; a value of zero or less turns the
     * age check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS         = "com.welleVio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID                = "com.welleVio.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RESID                       = "com.welleVio.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RESID                      = "com.welleVio.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RESID                = "com.welleVio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RESID                = "com.welleVio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING              = "com.welleVio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS                     = "com.welleVio.PlaylistManager.extra.STATUS";

    // the current playlist, shared with other components through setPlaylist()/getPlaylist()
    private static Playlist playlist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError sends this value, so it must be set before each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // member vars
    private LocalBroadcastManager lbm;
    /**
     * Replaced by each load and each save, and reached from the main thread by onStartCommand and
     * onDestroy to flag cancellation of whatever job is running.
     */
    private volatile Playlist.PlaylistStorage loader;
    private volatile Playlist.PlaylistExpander expander;

    // Manually managed boolean to know when we've been told to stop
    private volatile boolean stopping;

    public Audioplayer_1590082808_3a9f3e91c3_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1590082808_3a9f3e91c3_PlaylistManager");
    }

    /**
     * Plain static accessors: the playlist outlives any one service instance, and onHandleIntent
     * overwrites it after a successful load or expand.
     */
    static void setPlaylist(Playlist p) { playlist = p; }
    static Playlist getPlaylist() { return playlist; }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Local broadcasts stay inside this app's process.
        lbm =  LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // stop loading or expanding
        if((status != PlaylistStatus.SAVING) && (loader != null) &&
           (loader.isRunning() || loader.isStarted()))
            loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;

        if((expander != null) &&
           (expander.isRunning() || expander.isStarted()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel can
        // reach the job the worker is busy with instead of waiting behind it.
        if((intent != null) &&
           ACTION_CANCEL.equals(intent.getAction()))
        {
            // stop anything running in this and other threads
            stopping = true;

            // stopping is never reset in this class, so after a cancel every later LOAD in the
            // same instance reports CANCELLED_LOADING and every EXPAND returns early.
            if(loader != null)
                loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;

            if(expander != null)
                expander.cancel();

            // stop this IntentService
            stopSelf();
        }

        // The cancel intent is still queued here; onHandleIntent reaches it later and does nothing
        // with it.
        return super.onStartCommand(intent,
                                    flags,
                                    startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
        {
            if (intent != null)
            {
                final String action = intent.getAction();

                if (ACTION_LOAD.equals(action))
                {
                    setStatus(PlaylistStatus.LOADING);

                    String filename;
                    long maxAgeMillisecs;

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                          86400000L);

                    // A null or empty filename fails at once with ERROR_LOADING; a null name
                    // leaves EXTRA_FILENAME out of the error broadcast, while "" is sent as is.
                    if((filename == null) ||
                       "".equals(filename))
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        Playlist p = loadPlaylist(filename, maxAgeMillisecs);

                        // Cancellation is checked only after loadPlaylist returns, and a cancelled
                        // expander left from an earlier EXPAND in this instance also turns the
                        // load into CANCELLED_LOADING.
                        if(stopping ||
                           ((loader != null) && loader.isCancelled()) ||
                           ((expander != null) && expander.isCancelled()))
                        {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                        else if(p != null)
                        {
                            if(p != null)
                            {
                                Intent bcastIntent = new Intent();
                                bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before the broadcast goes out, so a
                                // receiver that calls getPlaylist sees the new one.
                                playlist = p;
                                bcastIntent.putExtra(EXTRA_FILENAME, filename);
                                bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                lbm.sendBroadcast(bcastIntent);
                            }
                        }
                        else
                        {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // loadPlaylist() has already set NOT_FOUND, STALE or ERROR_LOADING, or
                            // left LOADING if the loader was cancelled. That status tells
                            // receivers why nothing was loaded.
                            bcastIntent.putExtra(EXTRA_STATUS, status.name());
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);

                            lbm.sendBroadcast(bcastIntent);
                        }
                    }
                }
                else if (ACTION_EXPAND.equals(action))
                {
                    setStatus(PlaylistStatus.EXPANDING);

                    int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                    String filename;
                    boolean saveAfterExpanding;
                    Playlist currentPlaylist,
                             p = null;
                    String existingId = null;

                    // Snapshot of the static field, so the expansion works on one playlist even if
                    // setPlaylist is called meanwhile.
                    currentPlaylist = playlist;

                    if(currentPlaylist != null)
                    {
                        existingId = currentPlaylist.id;
                        // Missing extras give 0, and getStringArray throws
                        // Resources.NotFoundException for an ID with no array resource; nothing
                        // here catches it.
                        filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                        titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);

                        filename = intent.getStringExtra(EXTRA_FILENAME);
                        // Example: EXTRA_FILENAME absent gives null, !"".equals(null) is true, so
                        // the boolean extra decides; savePlaylist then rejects the null name and
                        // reports ERROR_SAVING.
                        saveAfterExpanding = !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                        // An earlier cancel in this instance ends the expansion before any
                        // resources are read.
                        if(stopping)
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, currentPlaylist.id);
                            return;
                        }
                        else
                        {
                            Resources res = getResources();

                            if (res != null)
                            {
                                // now, expand the current playlist
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                        currentPlaylist.name);

                                if (expander != null)
                                {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // carry over the current playlist's properties
                                    expander.title = currentPlaylist.title;
                                    expander.artist = currentPlaylist.artist;
                                    expander.album = currentPlaylist.album;
                                    // Carrying currentIndex over keeps the playback position in
                                    // the expanded playlist.
                                    expander.currentIndex = currentPlaylist.currentIndex;

                                    p = expander.withResources(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }

                        // Checked before p, so a cancelled expander reports CANCELLED_EXPANDING
                        // even if build returned a playlist.
                        if((expander != null) && expander.isCancelled())
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, existingId);
                        }
                        else if(p != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the snapshot taken before expansion; the static field only
                            // switches to p a few lines below.
                            AudioService.onPlaylistExpanded(currentPlaylist);

                            if(p != null)
                            {
                                Intent bcastIntent = new Intent();
                                bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                playlist = p;
                                bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                lbm.sendBroadcast(bcastIntent);
                            }

                            // Status then moves EXPANDED, SAVING, then SAVED or ERROR_SAVING, with
                            // the EXPANDED broadcast already sent before the save starts.
                            if (saveAfterExpanding)
                                savePlaylist(p,
                                             filename);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, existingId);
                        }
                    }
                    else
                    {
                        // With no current playlist there is nothing to expand, so the error
                        // carries neither filename nor playlist ID.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                }
                else
                {
                    if (ACTION_SAVE.equals(action))
                    {
                        // Saves whatever the static playlist holds now; savePlaylist reports
                        // ERROR_SAVING if it is null or the filename is null or empty.
                        setStatus(PlaylistStatus.SAVING);

                        savePlaylist(playlist,
                                     intent.getStringExtra(EXTRA_FILENAME));
                    }
                    else if (ACTION_CANCEL.equals(action))
                    {
                        // cancelling is handled in onStartCommand()
                    }
                }
            }
        }

    // loads the Playlist from file
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs)
    {
        Playlist p = null;

        loader = new Playlist.PlaylistStorage();

        if(loader != null)
        {
            try
            {
                // Time is taken before load, so age is measured from when the request started:
                // lastModified 5000 ms earlier with a 86400000 ms limit gives FRESH.
                long currentTimeMillis = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled load without an error sets no new status, leaving LOADING and
                // returning null.
                if(!loader.isCancelled() && !loader.hasError())
                {
                    long ageMillisecs = currentTimeMillis - loader.lastModified;

                    // A negative age, from a lastModified later than the start time, counts as
                    // STALE unless maxAgeMillisecs is zero or less, which accepts any age.
                    if((maxAgeMillisecs <= 0) ||
                        ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs)))
                    {
                        p = loader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if(loader.hasError())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                // Caught before IOException because FileNotFoundException is its subclass, so a
                // missing file reports NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    private void savePlaylist(Playlist p,
                              String filename)
    {
        if ((p != null) &&
            (filename != null) &&
            !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader with one built from p; onDestroy leaves it alone while status is
            // SAVING.
            loader = new Playlist.PlaylistStorage(p);

            try
            {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);

                // Returning here skips the error path below, which every rejected input or failed
                // write falls through to.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // stores the status in the shared preferences so that other components can read it
    private void setStatus(PlaylistStatus status)
    {
        // The field is set first so broadcastError, called right after, sends the new status.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;

        prefs = getSharedPreferences(PREFS_NAME,
                                     Context.MODE_PRIVATE);
        if(prefs != null)
        {
            prefsEditor = prefs.edit();
            if(prefsEditor != null)
            {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as setStatus returns.
                prefsEditor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if((prefs != null) &&
           prefs.contains("STATUS"))
        {
            // Enum valueOf throws IllegalArgumentException if the stored string names no
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                                                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the shared preferences each call, so it reflects the last setStatus even from a
     * component in another thread.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);

        switch(status)
        {
            case LOADING:
            case EXPANDING:
                return true;
            default: break;
        }

        return false;
    }

    /**
     * SAVING and EXPANDING both count, matching the EXPAND path that can go on to save.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);

        switch(status)
        {
            case SAVING:
            case EXPANDING:
                return true;
            default: break;
        }

        return false;
    }

    static Intent createLoadIntent(Context context,
                                   String filename)
    {
        Intent loadIntent;

        loadIntent = new Intent(ACTION_LOAD,
                                null,
                                context,
                                Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept the file whatever its age.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return loadIntent;
    }

    private void broadcastSaved(String filename)
    {
        Intent bcastIntent;

        bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_FILENAME, filename);
        lbm.sendBroadcast(bcastIntent);
    }

    private void broadcastError(String filename,
                                String existingId)
    {
        Intent bcastIntent;

        bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status current when the broadcast is built, such as ERROR_LOADING,
        // CANCELLED_EXPANDING or ERROR_SAVING.
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(existingId != null)
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, existingId);

        lbm.sendBroadcast(bcastIntent);
    }

    public static String getActionPrefix ()
    {
        return Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.ACTION_PREFIX;
    }
}
