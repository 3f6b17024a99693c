/*
 * Runs an Android service that tracks remote audio files cached on local storage, with one active
 * AudioCacheMap chosen by the name of a settings file held in currentKey. Action intents sent to
 * onStartCommand and public methods reached through the binder from onBind lead to the same code,
 * which starts FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater as separate
 * services. The four inner receivers handle those services' local broadcasts by updating the
 * active map and sending the results on under AudioCache actions. Maps for other names stay in a
 * static registry that outlives any one service instance, and isSaveNeeded compares timestamps to
 * decide when the active map must be written. Downloads are counted in activeDownloads and
 * pendingDownloads, which keep the service in the foreground until the last one ends, and onCreate
 * must run first because it sets up the broadcast manager and registers every receiver.
 */
package com.welleVio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheControl by passing item queries and updates through to whichever AudioCacheMap
 * is current. Each one returns a neutral default when there is no map, as after onDestroy.
 */
public class AudioCacheService extends Service implements CacheControl
{
    /**
     * Static registry of maps by settings filename, created lazily by putCacheMap. startSaving
     * puts the map here before it starts the saver, whose intent carries only the filename. A map
     * kept here can become current again through switchCacheMap without waiting for a load.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Name of the settings file the current cacheMap belongs to, and empty until setCurrentKey
     * runs. SAVE_CACHE and LOAD_CACHE fall back to it when no filename is given. Each download is
     * tagged with it, so the downloader receiver can tell whether a finished download belongs to
     * the active map.
     */
    private String currentKey = "";
    /**
     * A load put off until a running save ends. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and startLoading or a matching LOADED clears it.
     */
    private String pendingKey = "";
    /**
     * Name of the file a save is running for, or empty when none is. It stops a second save to the
     * same file, and the saver receiver ignores broadcasts for any other name. It starts null and
     * onCreate sets it to empty.
     */
    private String savingFilename;
    /**
     * Name of the file a single (non-merge) load is running for, or empty. It stops duplicate
     * loads and filters the loader's CANCELLED, FILE_NOT_FOUND and ERROR broadcasts. Merge loads
     * started by startMergeLoad never set it.
     */
    private String loadingFilename;
    /**
     * Compared by isSaveNeeded. lastModified is set on every status change and after a load, and
     * lastSaved only on a SAVED broadcast, to the time that save started (savingStarted), so a
     * change made while it ran still counts as unsaved.
     */
    private long lastModified;
    private long lastSaved;
    /**
     * Example: a change at t=100, a save started at t=200, another change at t=250 and SAVED at
     * t=300 leave lastSaved=200 below lastModified=250, so the next saveIfChanged still writes.
     */
    private long savingStarted;
    /**
     * Source paths of downloads counted as ours: added when enqueued here or when the downloader
     * reports DOWNLOADING. Whenever the set empties it is set back to null, so every reader checks
     * for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Incremented once for each download started by enqueueDownload. Each counted completion,
     * cancel or error decrements it, and at zero the service saves if needed and leaves the
     * foreground. The handlers clamp it at zero, so extra decrements never make it negative.
     */
    private int activeDownloads;

    /**
     * Attached to every map that becomes current. It turns the map's delete results into DELETED
     * or ERROR broadcasts, with the same extras that deleteCachedFile uses.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDeleted(String filePath, String path, boolean success)
        {
            if (success)
            {
                broadcastDeleted(filePath, path);
            }
            else
            {
                // The message is the resource string formatted with the local path that could not
                // be removed.
                broadcastFileError(filePath, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Replaced in onCreate only if null or EMPTY.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultMaxSize(), mapListener);

    /**
     * Set as statusListener on each map that becomes current. Each item state change bumps
     * lastModified, so isSaveNeeded turns true, and is sent as a STATUS_CHANGE broadcast carrying
     * the state's enum name and the source path.
     */
    private StatusListener cacheListener = new StatusListener()
    {
        @Override
        public void onStatusChanged(String filePath, CacheItem.State newState)
        {
            // Mark the cache as modified and notify listening clients.
            lastModified = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.welleVio.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.welleVio.extra.STATUS", newState.name());
            intent.putExtra("com.welleVio.extra.FILE", filePath);
            broadcastManager.sendBroadcast(intent);

            // A client listener is optional. When it is null, only the broadcast above goes out.
            if (listener != null)
            {
                listener.onStatusChanged(filePath, newState);
            }
        }
    };

    /**
     * Callback for a client, called after each STATUS_CHANGE broadcast. Nothing in this class
     * assigns it, and when it is null the callback step is skipped.
     */
    private CacheControl.StatusListener listener;
    /**
     * The four receivers are created and registered once in onCreate, then unregistered and nulled
     * in onDestroy. Their null checks keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Built on first use and then reused, so each progress update edits the same foreground
     * notification rather than making a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Package-private. It sends every broadcast from this class and registers every receiver, so
     * it must be set in onCreate before anything else uses it.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Get the local broadcast manager used for all cache messages
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Used by the PROGRESS handler to repost the download notification under the same id that
        // startForeground used.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The id "audio_cache" must match the one
        // in getNotificationBuilder, or posting the notification would fail on those versions. Low
        // importance, secret lock-screen visibility, and no badge, lights or vibration keep
        // progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create a NotificationChannel
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Set up the cache, if needed
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            // The field initializer has usually made a map already. This covers a map that is null
            // or is the AudioCacheMap.EMPTY object, so a real map always gets the status listener
            // set next.
            cacheMap = new AudioCacheMap(getDefaultMaxSize(), mapListener);
        }

        // Start listening for map changes
        cacheMap.statusListener = cacheListener;

        if (downloaderReceiver == null)
        {
            // Listen for downloader progress messages, to update the cache
            IntentFilter filter = new IntentFilter("com.welleVio.FileDownloader.broadcast.DOWNLOADED");
            // These are the five downloader actions that FileDownloaderReceiver branches on. An
            // action left out here would never reach it.
            filter.addAction("com.welleVio.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.welleVio.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.welleVio.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.welleVio.FileDownloader.broadcast.ERROR");
            // An intent with a category matches only filters that list that category, so each
            // filter in onCreate adds CATEGORY_DEFAULT. Every broadcast this class sends adds it
            // as well.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            // Listen for cache settings save messages, so that we can perform
            // a pending load, if needed
            IntentFilter filter = new IntentFilter("com.welleVio.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.welleVio.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.welleVio.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Set to empty so that no save counts as running, and comparisons with incoming
                // filenames have a value to check.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            // Listen for cache settings load messages
            IntentFilter filter = new IntentFilter("com.welleVio.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.welleVio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.welleVio.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.welleVio.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Set to empty so that no load counts as running until startLoading records one.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            // Listen for updater messages, to let users know when their
            // downloads are available and to process pending downloads, if any
            IntentFilter filter = new IntentFilter("com.welleVio.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.welleVio.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.welleVio.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The action picks one branch, and any unknown action is ignored. The service is not
        // restarted with these intents after being killed, because START_NOT_STICKY is returned.
        String action = intent.getAction();

        if (action.equals("com.welleVio.AudioCache.action.START"))
        {
            // No-op, the service is started by the intent itself
        }
        else if (action.equals("com.welleVio.AudioCache.action.SAVE_CACHE"))
        {
            // Check for a filename
            String filename = intent.getStringExtra("com.welleVio.extra.FILENAME");

            // Example: no FILENAME extra and currentKey "a" saves to "a". If both are empty,
            // startSaving returns without doing anything.
            if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0)
            {
                filename = currentKey;
            }

            // If only saving if needed, check whether a save is needed
            if (!intent.getBooleanExtra("com.welleVio.extra.ONLY_IF_CHANGED", false) || isSaveNeeded())
            {
                startSave(filename);
            }
        }
        else if (action.equals("com.welleVio.AudioCache.action.LOAD_CACHE"))
        {
            // Check for a filename
            String filename = intent.getStringExtra("com.welleVio.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0)
            {
                filename = currentKey;
            }

            // startLoading ignores an empty name and a name that is already loading.
            startLoading(filename);
        }
        else if (action.equals("com.welleVio.AudioCache.action.SET_ITEM"))
        {
            // No-op
        }
        else if (action.equals("com.welleVio.AudioCache.action.DOWNLOAD"))
        {
            // A missing FROM_URI arrives as null, and enqueueDownload then returns false without
            // doing anything. The returned value is not used here.
            enqueueDownload(
                intent.getStringExtra("com.welleVio.extra.FROM_URI"),
                intent.getBooleanExtra("com.welleVio.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.welleVio.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.welleVio.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.welleVio.AudioCache.action.DELETE"))
        {
            // Returns false without effect when the extra is missing or the path is not cached.
            deleteCachedFile(intent.getStringExtra("com.welleVio.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Counts a download and puts the service in the foreground. The notification id stays the
     * same, so repeated calls replace one notification, and the count still rises once per call.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Writes the current map to currentKey only when a change came after the last completed save.
     * An empty currentKey makes startSaving return, so nothing is written before a key is set.
     */
    private void saveIfChanged()
    {
        if (!isSaveNeeded())
        {
            return;
        }

        // Save the current cache map
        startSaving(currentKey, cacheMap);
    }

    /**
     * Saves the current map under the given name whatever the change state is, as SAVE_CACHE
     * without ONLY_IF_CHANGED and setCurrentKey need.
     */
    private void startSave(String filename)
    {
        startSaving(filename, cacheMap);
    }

    /**
     * Starts AudioCacheSaver as a foreground service for one file. Completion comes back as a
     * SAVED, CANCELLED or ERROR broadcast to AudioCacheSaverReceiver.
     */
    private void startSaving(String filename, AudioCacheMap workingMap)
    {
        if (filename == null || filename.length() == 0 || workingMap == null)
        {
            // Don't try saving if we haven't been given a filename
            // or cache map to save for
            return;
        }

        // Don't start a second save to a file that is already being saved
        if (filename.equals(savingFilename))
        {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);

        // Save ourselves in the map list, so that we can access the map when
        // saving
        putCacheMap(filename, workingMap);

        // Pass the information in the intent
        intent.putExtra("com.welleVio.extra.FILENAME", filename);

        // Only one save is tracked at a time. A save to another name replaces this value, and the
        // receiver then ignores broadcasts for the earlier name. Recording it before the saver
        // starts means a repeat request for the same name returns early.
        savingFilename = filename;
        // Taken at the start, not at completion, so a change made while the save runs stays newer
        // than lastSaved.
        savingStarted = System.currentTimeMillis();

        // Start the saver
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts AudioCacheLoader for a single load, whose LOADED, CANCELLED, FILE_NOT_FOUND or ERROR
     * broadcast is matched against loadingFilename by the loader receiver.
     */
    final void startLoading(String inFilename)
    {
        if (inFilename == null || inFilename.length() == 0)
        {
            // Don't try loading if we haven't been given a filename
            return;
        }

        // A load already running for this name is not started a second time.
        if (inFilename.equals(loadingFilename))
        {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);

        // Pass the information in the intent
        intent.putExtra("com.welleVio.extra.FILENAME", inFilename);

        loadingFilename = inFilename;

        // Start the loader
        startService(intent);

        // A load that was put off for this name is now under way, so the deferral is cleared and
        // will not start it again.
        if (inFilename.equals(pendingKey))
        {
            pendingKey = "";
        }
    }

    /**
     * Registers a map under a settings filename, or removes the entry when items is null.
     * ConcurrentHashMap does not accept null values, so removal is the only way to clear a name.
     * Empty or null names are ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap items)
    {
        if (filename == null || filename.length() == 0)
        {
            return;
        }

        if (cacheMaps == null)
        {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps != null)
        {
            if (items != null)
            {
                cacheMaps.put(filename, items);
            }
            else
            {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, before any map was registered, or for an unknown name.
     * switchCacheMap treats null as "create a new map and load it".
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
        {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Asks the loader to read another settings file and merge its items into the active map. The
     * file is then deleted, and the work is done in the batch branch of AudioCacheLoaderReceiver.
     * key must not be null, since its length is read first.
     */
    public final void startMergeLoad(String key)
    {
        if (key.length() <= 0)
        {
            return;
        }

        // Check whether we already know that the dat file doesn't exist
        boolean markedNotFound = false;

        if (key.length() > 0)
        {
            // Uses the same preferences file as markNotFound, named after this class. Example: key
            // "a" is looked up as the boolean "notfound_a".
            SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);

            if (prefs != null)
            {
                markedNotFound = prefs.getBoolean(NOT_FOUND_KEY_PREFIX + key, false);
            }
        }

        if (markedNotFound)
        {
            // Nothing to merge in, since have no previous settings file
            return;
        }

        if (key.equals(currentKey))
        {
            // Don't load ourselves. The current map could have modifications
            // in it and we'd lose all such changes when we do a load, since
            // the file loader replaces all items in the map.
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);

        // Pass the information in the intent
        intent.putExtra("com.welleVio.extra.FILENAME", key);
        // The loader receiver reads a flag of this name from its broadcasts to choose batch
        // handling. In that handling a missing file is marked not found and errors are not
        // reported.
        intent.putExtra("com.welleVio.extra.MERGE_AND_DELETE", true);

        // Start the loader
        startService(intent);
    }

    /**
     * Prefix for the per-file flags that mark a settings file as absent. Nothing in this class
     * clears a flag once it is set.
     */
    private static final String NOT_FOUND_KEY_PREFIX = "notfound_";

    /**
     * Records that a settings file does not exist, so startMergeLoad skips it from then on. Null
     * or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0)
        {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null)
            {
                edit.putBoolean(NOT_FOUND_KEY_PREFIX + filename, true);
                // apply writes in the background and returns at once. A merge request made right
                // away still reads the new value, because it reads the same SharedPreferences
                // instance.
                edit.apply();
            }
        }
    }

    /**
     * Makes the map registered under filename current, or creates and registers a fresh one and
     * starts loading its items when none is registered. currentKey is set to filename in both
     * cases. The previous map is not removed from the registry.
     */
    private void switchCacheMap(String filename, boolean doSaveIfNeeded)
    {
        AudioCacheMap newMap = AudioCacheService.getCacheMap(filename);

        if (newMap == null)
        {
            // Don't have a cache map yet, so we'll need to start a new one
            cacheMap = new AudioCacheMap(getDefaultMaxSize(), mapListener);

            // Start listening for map changes
            cacheMap.statusListener = cacheListener;

            // Keep the map in the map list
            AudioCacheService.putCacheMap(filename, cacheMap);

            // Start loading any previous items within the map
            startLoading(filename);
        }
        else
        {
            // Listen for any map changes
            newMap.deleteListener = mapListener;
            newMap.statusListener = cacheListener;

            // The outgoing map's items are merged into the registered map only when asked and when
            // the two maps differ. A freshly created map above never receives them.
            if (doSaveIfNeeded && cacheMap != null && newMap != cacheMap)
            {
                // Merge the items of the previous map into the new map
                newMap.merge(cacheMap);
            }

            cacheMap = newMap;
        }

        currentKey = filename;
    }

    /**
     * Switches the active settings file. Example: with currentKey "a", setCurrentKey("b")
     * registers the current map under "a", starts saving "a", then makes "b" current without
     * merging. With no current key, the current items are merged, but only into a map already
     * registered for "b". A null argument throws, because its length is read.
     */
    public final void setCurrentKey(String inFilename)
    {
        if (inFilename.length() <= 0)
        {
            return;
        }

        // Check whether we have a map-in-progress
        if (cacheMap != null)
        {
            // Only do something if the map is new, otherwise don't do anything
            if (inFilename.equals(currentKey))
            {
                // Nothing to save
                return;
            }

            // Before any key is set, items may already have been added to the first map. This path
            // keeps them when a map for the new name is already registered.
            if (currentKey == null || currentKey.length() <= 0)
            {
                // No previous key, so just switch, merging in the current items
                switchCacheMap(inFilename, true);
                return;
            }

            // Add the current map to the audio cache map list so that it lasts
            // (and can be loaded quickly) in case the user returns later, and
            // queue to save it
            AudioCacheService.putCacheMap(currentKey, cacheMap);
            startSave(currentKey);
        }

        // Switch to a new cache map
        switchCacheMap(inFilename, false);
    }

    /**
     * True when the current map changed after the start of the last save that completed. Example:
     * lastModified 250 and lastSaved 200 gives true.
     */
    private boolean isSaveNeeded()
    {
        return lastModified > lastSaved;
    }

    /**
     * Handles the loader's outcomes. LOADED either merges another file into the active map
     * (batch), makes the loaded map current, or just ends a load for another name. FILE_NOT_FOUND,
     * CANCELLED and ERROR clear loadingFilename when the name matches.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.welleVio.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.welleVio.extra.FILENAME");

                if (filename != null && filename.length() > 0)
                {
                    // Set on results of startMergeLoad, which choose a separate path from ordinary
                    // loads.
                    boolean isBatchLoad = intent.getBooleanExtra("com.welleVio.extra.MERGE_AND_DELETE", false);
                    boolean foundAndLoaded = false;

                    if (isBatchLoad)
                    {
                        boolean foundExistingMap = false;

                        // This is the response to a merge-and-delete read. Active items in a
                        // different cache file (other than the one represented by our cache
                        // map) are to be merged in, and the file is to be deleted, if found.

                        if (filename != null && filename.length() > 0 && !filename.equals(currentKey))
                        {
                            // Find the cache map for the same filename
                            AudioCacheMap foundMap = AudioCacheService.getCacheMap(filename);

                            // With no registered map for the name, nothing is merged, deleted or
                            // marked, and foundAndLoaded stays false, so no LOADED broadcast goes
                            // out.
                            if (foundMap != null)
                            {
                                foundExistingMap = true;

                                if (foundMap != null)
                                {
                                    // Set up to listen for map changes
                                    foundMap.deleteListener = mapListener;
                                    foundMap.statusListener = cacheListener;

                                    if (foundMap != cacheMap && cacheMap != null)
                                    {
                                        // Merge the items of the current cache map into
                                        // the found cache map
                                        foundMap.merge(cacheMap);
                                    }

                                    // Save the found cache map as the current map
                                    cacheMap = foundMap;

                                    // Make sure the current map is fresh and ready
                                    putCacheMap(currentKey, cacheMap);

                                }

                                // The saved file has been merged in, so delete it
                                File file = getFileStreamPath(filename);
                                // getFileStreamPath gives the absolute path of a file with this
                                // name in the app's private files directory.
                                String filePath = file.getAbsolutePath();

                                if (file.exists())
                                {
                                    // The deletion runs in the background, and its result is
                                    // ignored. Marking the file not found below does not wait for
                                    // it.
                                    new FileDeleter(new FileDeleter.DeleteCallback()
                                    {
                                        @Override
                                        public void onDeleteComplete(boolean success)
                                        {
                                        }
                                    }).execute(filePath);
                                }

                                // Mark the file as being "not found" so that later
                                // merge requests don't try to load it again
                                markNotFound(AudioCacheService.this, filename);

                                // The dat file has served its purpose, so eliminate it
                                // from cacheMaps
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                {
                                    cacheMaps.remove(filename);
                                }
                            }

                            // Example: with currentKey "b" and a registered map for "a", the items
                            // of "b" are merged into the map of "a". That map becomes current and
                            // is registered under "b", while file "a" is deleted, flagged
                            // "notfound_a" and dropped from the registry.
                            foundAndLoaded = foundExistingMap;
                        }
                    }
                    else if (filename.equals(currentKey))
                    {
                        // Replace the current cache map (the one we started with)
                        // with this one new one
                        switchCacheMap(filename, true);

                        if (filename.equals(pendingKey))
                        {
                            pendingKey = "";
                        }

                        foundAndLoaded = true;
                    }
                    else if (filename.equals(loadingFilename))
                    {
                        // A file other than the current one: its map is registered, and the load
                        // is done
                        loadingFilename = "";
                    }

                    // Marks the map as changed, so the next saveIfChanged writes the merged or
                    // loaded items back.
                    if (foundAndLoaded)
                    {
                        lastModified = System.currentTimeMillis();

                        // Let clients know that the cache has been loaded
                        broadcastLoaded(filename);

                        // Batch loads never set loadingFilename, so only an ordinary load clears
                        // it here.
                        if (!isBatchLoad)
                        {
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.welleVio.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // A cancel is reported only for the load that is being tracked. Merge loads, which
                // are not tracked, are cancelled without a broadcast.
                String inFilename = intent.getStringExtra("com.welleVio.extra.FILENAME");

                if (inFilename != null && inFilename.equals(loadingFilename))
                {
                    broadcastCancelled(inFilename);
                    loadingFilename = "";
                }
            }
            else if ("com.welleVio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // File wasn't there, so no items to pick up or populate
                String inFilename = intent.getStringExtra("com.welleVio.extra.FILENAME");
                boolean isBatchLoad = intent.getBooleanExtra("com.welleVio.extra.MERGE_AND_DELETE", false);

                // A missing file in a merge load is not an error. The flag makes startMergeLoad
                // return early for this name from then on.
                if (isBatchLoad)
                {
                    // Mark the file as being non-existent so that future batch-load requests won't
                    // bother even trying to load it again
                    markNotFound(AudioCacheService.this, inFilename);
                }
                else if (inFilename != null && inFilename.equals(loadingFilename))
                {
                    // Report the "error", such as it is
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.welleVio.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String inFilename = intent.getStringExtra("com.welleVio.extra.FILENAME");
                boolean isBatchLoad = intent.getBooleanExtra("com.welleVio.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are not reported to clients. Ordinary ones end the
                // tracked load.
                if (!isBatchLoad && inFilename != null && inFilename.equals(loadingFilename))
                {
                    // Report the error
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles the saver's outcomes for the file in savingFilename. SAVED also advances lastSaved
     * and tells clients, while CANCELLED and ERROR leave lastSaved alone, so isSaveNeeded stays
     * true. All three free the slot and start any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.welleVio.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String inFilename = intent.getStringExtra("com.welleVio.extra.FILENAME");

                // Results for a name other than the save being tracked are ignored, including an
                // earlier save whose slot was taken by a newer one.
                if (inFilename != null && inFilename.equals(savingFilename))
                {
                    // The saved cache no longer needs saving
                    lastSaved = savingStarted;

                    // Let clients know
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.welleVio.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.welleVio.extra.FILENAME", inFilename);
                    // Clients receive the settings filename in the FILENAME extra of an AudioCache
                    // SAVED broadcast.
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";

                    // Now that we're free from saving, make sure any pending loads still happen
                    if (pendingKey != null && pendingKey.length() > 0)
                    {
                        // The deferred load starts only after the save ends, so the loader does
                        // not read a file while it is being written.
                        startLoading(pendingKey);
                        pendingKey = "";
                    }
                }
            }
            else if ("com.welleVio.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String inFilename = intent.getStringExtra("com.welleVio.extra.FILENAME");

                // Clients are told of the cancel, and lastSaved does not move, so the next
                // saveIfChanged tries again.
                if (inFilename != null && inFilename.equals(savingFilename))
                {
                    broadcastCancelled(inFilename);
                    savingFilename = "";

                    // Now that we're free from saving, make sure any pending loads still happen
                    if (pendingKey != null && pendingKey.length() > 0)
                    {
                        startLoading(pendingKey);
                        pendingKey = "";
                    }
                }
            }
            else if ("com.welleVio.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String inFilename = intent.getStringExtra("com.welleVio.extra.FILENAME");

                // The failure goes out as a generic error. lastSaved does not move, so the map
                // still counts as unsaved.
                if (inFilename != null && inFilename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";

                    // Now that we're free from saving, make sure any pending loads still happen
                    if (pendingKey != null && pendingKey.length() > 0)
                    {
                        startLoading(pendingKey);
                        pendingKey = "";
                    }
                }
            }
        }
    }

    /**
     * Creates the set on first use. Adding a path that is already present changes nothing.
     */
    private void addPending(String inFilePath)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(inFilePath);
    }

    /**
     * False for a null path and whenever the set is null, which is how an empty set is kept.
     */
    final boolean isPending(String inFilePath)
    {
        return pendingDownloads != null && inFilePath != null && pendingDownloads.contains(inFilePath);
    }

    /**
     * Starts a download that keeps an existing cached file and does not autoplay.
     */
    public final boolean download(String filePath)
    {
        return enqueueDownload(filePath, false, false, null);
    }

    /**
     * Creates the shared notification on first use, on the "audio_cache" channel made in onCreate.
     * It is ongoing and alerts only once, so later progress updates with setContentText and
     * setProgress refresh it quietly.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Set up a foreground notification, if we haven't already
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }

        return notificationBuilder;
    }

    /**
     * Returns true when the path is already pending, when a cached file exists, or when a download
     * was started. It returns false for no map, an empty path, or no network. Example: a path
     * marked cached whose file has been removed falls through and is downloaded again.
     */
    public final boolean enqueueDownload(String fromPath, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A repeat request for a pending path is accepted without starting a second download or
        // counting it again.
        if (isPending(fromPath))
        {
            return true;
        }

        if (cacheMap != null && fromPath != null && fromPath.length() > 0)
        {
            if (!overwrite && cacheMap.isCached(fromPath))
            {
                // We already have one in the cache, so just return it. Not "enqueued",
                // but still "accepted" regardless.
                String toPath = cacheMap.getFilePath(fromPath);

                if (new File(toPath).exists())
                {
                    // The file is present, so the item is set READY and clients get
                    // ALREADY_IN_CACHE with both paths instead of a download.
                    cacheMap.setState(fromPath, CacheItem.State.READY);
                    broadcastAlreadyInCache(fromPath, toPath);
                    return true;
                }
            }

            // Without a network, nothing is added to the map and the call returns false.
            if (NetworkUtil.isAvailable())
            {
                // Make sure the path of the destination exists
                String baseDir = cacheMap.getBaseDir();
                File destDir = new File(baseDir);
                // The result of mkdirs is not checked. A directory that already exists is not an
                // error.
                destDir.mkdirs();

                // Set up a new download
                String toPath = cacheMap.createFilePath(fromPath);

                // Add the item to the map
                cacheMap.add(fromPath, toPath);
                // The item is added to the map as QUEUED before the downloader starts, so its
                // DOWNLOADING and later broadcasts find the path tracked.
                cacheMap.setState(fromPath, CacheItem.State.QUEUED);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.welleVio.extra.FROM_URI", fromPath);
                intent.putExtra("com.welleVio.extra.TO_PATH", cacheMap.getFilePath(fromPath));
                intent.putExtra("com.welleVio.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.welleVio.extra.AUTOPLAY", autoplay);
                // Tags the download with the settings file that is active now. If the key changes
                // before the download finishes, the DOWNLOADED handler sends the result to
                // AudioCacheUpdater under this name.
                intent.putExtra("com.welleVio.extra.AUDIO_CACHE_FILENAME", currentKey);
                intent.putExtra("com.welleVio.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                {
                    intent.putExtra("com.welleVio.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader never overwrites; the cache check above has already
                // been done here
                intent.putExtra("com.welleVio.extra.OVERWRITE", false);

                // Reject HTML responses
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.welleVio.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Kick off the download
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                // The count and the foreground notification come first, so the service is already
                // in the foreground when the downloader starts.
                startService(intent);
                // Recorded as pending, so repeat requests return early, and the end of this
                // download decrements activeDownloads.
                addPending(fromPath);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a cancel to the downloader only for items that are QUEUED or DOWNLOADING. The count
     * and state change only when a CANCELLED broadcast for the path arrives.
     */
    public final void cancelDownload(String fromPath)
    {
        if (cacheMap == null || fromPath == null || fromPath.length() <= 0)
        {
            return;
        }

        CacheItem.State state = cacheMap.getState(fromPath);

        if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING)
        {
            Intent intent = new Intent("com.welleVio.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

            intent.putExtra("com.welleVio.extra.FROM_URI", fromPath);
            intent.putExtra("com.welleVio.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.welleVio.extra.AUDIO_CACHE_FILENAME", currentKey);
            startService(intent);
        }
    }

    /**
     * Returns true whenever the key is cached, even though the file is deleted in the background
     * and may fail. The outcome reaches clients as DELETED or ERROR. The item stays in the map,
     * set to READY with its saved flag cleared.
     */
    public final boolean deleteCachedFile(final String key)
    {
        if (cacheMap != null && key != null && key.length() > 0)
        {
            if (cacheMap.isCached(key))
            {
                final String path = cacheMap.getFilePath(key);

                if (path != null && path.length() > 0)
                {
                    if (new File(path).exists())
                    {
                        new FileDeleter(new FileDeleter.DeleteCallback()
                        {
                            @Override
                            public void onDeleteComplete(boolean success)
                            {
                                if (success)
                                {
                                    cacheMap.setSaved(key, false);
                                    cacheMap.setState(key, CacheItem.State.READY);
                                    broadcastDeleted(key, path);
                                }
                                else
                                {
                                    broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    }
                    else
                    {
                        // The file is already gone, so the flags are reset without deleting and
                        // without a broadcast.
                        cacheMap.setSaved(key, false);
                        cacheMap.setState(key, CacheItem.State.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Returns an empty string when there is no map, as after onDestroy.
     */
    public final String getBaseDir()
    {
        if (cacheMap != null)
        {
            return cacheMap.getBaseDir();
        }

        return "";
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map, so callers can use the
     * result directly.
     */
    public final CacheItem getItem(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getItem(key);
        }

        return CacheItem.empty();
    }

    /**
     * With no map, every key counts as neither tracked nor cached.
     */
    public final boolean isTracked(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.isTracked(key);
        }

        return false;
    }

    public final boolean isCached(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.isCached(key);
        }

        return false;
    }

    /**
     * The setters do nothing without a map. With a map, any state change goes through
     * cacheListener.
     */
    public final void setSaved(String key, boolean newValue)
    {
        if (cacheMap != null)
        {
            cacheMap.setSaved(key, newValue);
        }
    }

    public final void setSize(String key, int newSize)
    {
        if (cacheMap != null)
        {
            cacheMap.setSize(key, newSize);
        }
    }

    public final void setState(String key, CacheItem.State newState)
    {
        if (cacheMap != null)
        {
            cacheMap.setState(key, newState);
        }
    }

    public final void setSizeAndState(String key, int newSize, CacheItem.State newState)
    {
        if (cacheMap != null)
        {
            cacheMap.setSizeAndState(key, newSize, newState);
        }
    }

    /**
     * The path getters return an empty string when there is no map.
     */
    public final String getFilePath(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getFilePath(key);
        }

        return "";
    }

    public final String getPartialPath(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getPartialPath(key);
        }

        return "";
    }

    /**
     * Size limit given to every AudioCacheMap this service creates.
     */
    static int getDefaultMaxSize()
    {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new LocalServiceBinder wrapping this instance, so clients call the
        // public methods directly.
        return new LocalServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Return true so that onRebind gets called if a new binding occurs
        return true;
    }

    /**
     * Receivers are unregistered first, so no broadcast arrives while the state is taken down.
     * saveIfChanged runs before cacheMap is nulled, because startSaving needs the map. The
     * listeners are detached because the map can stay in the static registry, where it would
     * otherwise keep calling back into this destroyed service.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the slot also drops any save still being tracked. Its result would not
            // reach this instance anyway.
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the cache map, if it changed
        saveIfChanged();

        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Follows the downloader's broadcasts for paths in the current map, or for downloads tagged
     * with currentKey. It updates item state and the progress notification, and ends the
     * foreground state when the last counted download ends.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.welleVio.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was tagged with the settings file that is current now.
            // Otherwise each branch falls back on whether the current map tracks the path.
            boolean isCurrent = (filename != null && filename.equals(currentKey));

            if ("com.welleVio.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromPath = intent.getStringExtra("com.welleVio.extra.FROM_URI");

                if (fromPath != null && fromPath.length() > 0 && (isCurrent || cacheMap.isTracked(fromPath)))
                {
                    String toPath = intent.getStringExtra("com.welleVio.extra.TO_PATH");
                    cacheMap.setState(fromPath, CacheItem.State.DOWNLOADING);
                    // Downloads seen here become pending even if another caller started them, so
                    // their DOWNLOADED, CANCELLED or ERROR counts as one of ours later.
                    addPending(fromPath);

                    // Let foreground clients know that downloading is in progress
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.welleVio.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.welleVio.extra.FROM_URI", fromPath);
                    downloadingIntent.putExtra("com.welleVio.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.welleVio.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // Get the path for future reference
                String fromPath = intent.getStringExtra("com.welleVio.extra.FROM_URI");

                if (fromPath != null && fromPath.length() > 0)
                {
                    // Paths that neither belong to the current key nor are tracked are not touched
                    // in the map. Only the updater step below may still run for them.
                    if (isCurrent || cacheMap.isTracked(fromPath))
                    {
                        String toPath = intent.getStringExtra("com.welleVio.extra.TO_PATH");
                        cacheMap.setSaved(fromPath, true);
                        cacheMap.setState(fromPath, CacheItem.State.DOWNLOADED);

                        // Autoplay runs only when the downloader broadcast both the flag and a
                        // PendingIntent. A target that has been cancelled is ignored.
                        if (intent.getBooleanExtra("com.welleVio.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.welleVio.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    // Ignore, the autoplay target is gone
                                }
                            }
                        }

                        // Only items from the current cache area or queued by us
                        // were counted as active downloads
                        boolean needToUpdateCount = isCurrent || isPending(fromPath);
                        // needToUpdateCount is read before this removal, because isPending would
                        // be false for the path afterwards.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromPath);

                            if (pendingDownloads.isEmpty())
                            {
                                // Reclaim the memory
                                pendingDownloads = null;
                            }
                        }

                        // Let clients know
                        broadcastDownloaded(fromPath, toPath);

                        // Example: with two downloads counted, the first DOWNLOADED leaves 1 and
                        // the service stays in the foreground. The second leaves 0, so it saves if
                        // needed and stopForeground(true) also removes the notification.
                        if (needToUpdateCount)
                        {
                            activeDownloads--;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another settings file is sent to AudioCacheUpdater
                    // even if the current map also tracks the path, so that file's record is
                    // updated too. All the downloader's extras are copied, and then the cache
                    // name, key and path are set explicitly.
                    if (!isCurrent)
                    {
                        String toPath = intent.getStringExtra("com.welleVio.extra.TO_PATH");

                        if (filename != null && !filename.isEmpty() && fromPath != null && !fromPath.isEmpty() && toPath != null && !toPath.isEmpty())
                        {
                            // Spin up an update operation
                            Intent updaterIntent = new Intent("com.welleVio.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null)
                            {
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.welleVio.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.welleVio.extra.KEY", fromPath);
                            updaterIntent.putExtra("com.welleVio.extra.PATH", toPath);

                            // Kick off the update
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.welleVio.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromPath = intent.getStringExtra("com.welleVio.extra.FROM_URI");

                if (fromPath != null && fromPath.length() > 0 && (isCurrent || cacheMap.isTracked(fromPath)))
                {
                    long bytes = intent.getLongExtra("com.welleVio.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.welleVio.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.welleVio.extra.TO_PATH");
                    String filePart = "";

                    if (toPath != null)
                    {
                        // Takes the name after the last separator for the notification text.
                        // Example: "/x/y/a.mp3" gives "a.mp3", a path that uses only backslashes
                        // is split on those, and a name with no separator is used whole.
                        int pos = toPath.lastIndexOf('/');

                        if (pos < 0)
                        {
                            pos = toPath.lastIndexOf('\\');
                        }

                        if (pos >= 0)
                        {
                            filePart = toPath.substring(pos + 1);
                        }
                        else
                        {
                            filePart = toPath;
                        }
                    }

                    // The byte counts are cast to int for the progress bar. notify with the id
                    // used by startForeground replaces the foreground notification in place.
                    Notification notification = getNotificationBuilder().setContentText(filePart).setProgress((int) totalBytes, (int) bytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.welleVio.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // Get the path for future reference
                String fromPath = intent.getStringExtra("com.welleVio.extra.FROM_URI");

                // A download queued here before the current cache file changed is still counted
                if (fromPath != null && fromPath.length() > 0 && (isCurrent || cacheMap.isTracked(fromPath) || isPending(fromPath)))
                {
                    cacheMap.setState(fromPath, CacheItem.State.CANCELLED);
                    // Worked out before the path is removed from the pending set, which would make
                    // isPending false.
                    boolean didCount = isCurrent || isPending(fromPath);

                    if (didCount)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromPath);

                            if (pendingDownloads.isEmpty())
                            {
                                // Reclaim the memory
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.welleVio.FileDownloader.broadcast.ERROR".equals(action))
            {
                // Get the path for future reference
                String fromPath = intent.getStringExtra("com.welleVio.extra.FROM_URI");

                if (fromPath != null && fromPath.length() > 0 && (isCurrent || cacheMap.isTracked(fromPath) || isPending(fromPath)))
                {
                    // The downloader's ERROR_MESSAGE text, when present, is sent on in the FILE
                    // extra. Otherwise broadcastError sends an empty FILE.
                    String filePath = intent.getStringExtra("com.welleVio.extra.ERROR_MESSAGE");
                    cacheMap.setState(fromPath, CacheItem.State.ERROR);

                    if (filePath != null && filePath.length() > 0)
                    {
                        // Propagate the downloader's error message
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.welleVio.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.welleVio.extra.FILE", filePath);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        broadcastError();
                    }

                    // As with cancels, only downloads for the current key or pending here were
                    // counted, so only those decrement activeDownloads.
                    boolean didCount = isCurrent || isPending(fromPath);

                    if (didCount)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromPath);

                            if (pendingDownloads.isEmpty())
                            {
                                // Reclaim the memory
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's results for downloads recorded in a settings file other than the
     * current one. SAVED runs autoplay, ends the pending entry and always broadcasts DOWNLOADED.
     * CANCELLED and ERROR only settle the count for pending keys, with no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.welleVio.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.welleVio.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    String toPath = intent.getStringExtra("com.welleVio.extra.PATH");

                    if (intent.getBooleanExtra("com.welleVio.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.welleVio.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // Ignore, the autoplay target is gone
                            }
                        }
                    }

                    // Only a key counted here decrements activeDownloads. Other keys still produce
                    // the DOWNLOADED broadcast below.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                            {
                                // Reclaim the memory
                                pendingDownloads = null;
                            }
                        }

                        // Let clients know
                        broadcastDownloaded(key, toPath);

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // Notify listeners even if the item wasn't being downloaded by us
                        broadcastDownloaded(key, toPath);
                    }
                }
            }
            else if ("com.welleVio.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // Get the path for future reference
                String key = intent.getStringExtra("com.welleVio.extra.KEY");

                // No client broadcast is sent for an updater cancel. It only releases the pending
                // entry and the count.
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty())
                        {
                            // Reclaim the memory
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.welleVio.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // Get the path for future reference
                String key = intent.getStringExtra("com.welleVio.extra.KEY");

                // Updater errors are not reported to clients. They only release the pending entry
                // and may end the foreground state.
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty())
                        {
                            // Reclaim the memory
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Tells clients that a source path is now available at the local path.
     */
    final void broadcastDownloaded(String inFilePath, String inToPath)
    {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.welleVio.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.welleVio.extra.FROM_URI", inFilePath);
        downloadedIntent.putExtra("com.welleVio.extra.TO_PATH", inToPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Sent instead of starting a download when enqueueDownload finds the file already present.
     */
    private void broadcastAlreadyInCache(String inFilePath, String inToPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.welleVio.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welleVio.extra.FROM_URI", inFilePath);
        intent.putExtra("com.welleVio.extra.TO_PATH", inToPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for both ordinary and merge loads once the loaded items are in the active map.
     */
    final void broadcastLoaded(String inFilename)
    {
        Intent intent = new Intent();
        intent.setAction("com.welleVio.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welleVio.extra.FILENAME", inFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and loads, with the settings filename in FILENAME.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.welleVio.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welleVio.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares its extras with the map's delete listener, so clients handle both sources of deletion
     * the same way.
     */
    final void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.welleVio.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welleVio.extra.FROM_URI", key);
        intent.putExtra("com.welleVio.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic failure with an empty FILE extra and no ERROR_MESSAGE. Clients can tell it from
     * broadcastFileError because that extra is missing.
     */
    final void broadcastError()
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.welleVio.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.welleVio.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Same ERROR action as broadcastError, plus ERROR_MESSAGE, so clients can show the text for
     * the named file.
     */
    final void broadcastFileError(String file, String message)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.welleVio.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.welleVio.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.welleVio.extra.FILE", file);
        broadcastManager.sendBroadcast(errorIntent);
    }
}
