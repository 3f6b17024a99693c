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

/**
 * Handles the storing, retrieving, refreshing, and rebuilding from resources
 * of the current playlist.
 */

public class PlaylistManager extends IntentService {

	/** session key used to persist the status */
	public static final String STATUS_PREFERENCE_KEY = "STATUS";
	/** name of the preferences file holding the persisted status */
	public static final String LISTENER_PREFERENCES_FILENAME = "com.welleVio.Audioplayer_1590082808_eb677fb0f1.PlaylistManager";
			
	/** broadcast manager allows sending of intents within this process */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it is shared by every instance of the service and read by other classes through
	 * getCurrentPlaylist().
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistStorage playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and read on the worker thread. Nothing in this
	 * class clears it again.
	 */
	private volatile boolean cancelled;
	
	public PlaylistManager() {
		super("Audioplayer_1590082808_eb677fb0f1_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// stop a running load unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			// Only a running load is cancelled here. While status is SAVING, playlistLoader holds
			// the saver that savePlaylist created, so skipping it lets the save finish.
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isStarted())
						playlistLoader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED; 
			}
		}
		if (playlistExpander != null) {
    		if (playlistExpander.isRunning() || playlistExpander.isStarted())
    			playlistExpander.cancel();
    	}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is acted on here, on the main thread. onHandleIntent runs one intent at a
			// time, so a queued cancel would only be seen after the current load or expand had
			// finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
	    		if (playlistLoader != null)
	    			playlistLoader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
	    		if (playlistExpander != null) {
	    			playlistExpander.cancel();
	    		}
		    	stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
	    // dispatch work according to received action
		final String action = intent.getAction();
	    if (ACTION_LOAD.equals(action)) {
	    	setStatus(PlaylistStatus.LOADING);
	    	final String filename 
	    			= intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
	    	final long maxAgeMillis
	    			= intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 1000*60*60*24);
	    	if (filename != null 
	    			&& !"".equals(filename)) {
	    		final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	    		// A cancel can show up as the flag or as the loader or expander state, so all
	    		// three are checked before any result is reported.
	    		if (!cancelled  
	    			&& (playlistLoader == null || !playlistLoader.isCancelled())
	    			&& (playlistExpander == null || !playlistExpander.isCancelled()))
	    		{
	    			// if playlist was successfully loaded,
	    			if (playlist != null) {
	    				// ------ Arrange for broadcast
	    				final Intent broadcastIntent = new Intent();
	    				broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
	    				broadcastIntent.addCategory(CATEGORY_DEFAULT);
	    				// Set before the broadcast so that receivers calling getCurrentPlaylist()
	    				// see the new playlist.
	    				currentPlaylist = playlist;
	    				broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
	    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    				broadcastManager.sendBroadcast(broadcastIntent);
	    			} else {
	    				// note that the status has been set - set from loadPlaylist()
	    				// notify of not-loaded
	    				final Intent broadcastIntent = new Intent();
	    				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	    				broadcastIntent.addCategory(CATEGORY_DEFAULT);
	    				// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
	    				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    				broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
	        			broadcastManager.sendBroadcast(broadcastIntent);
	    			}
	    			return;
	    		} else {
	    			setStatus(PlaylistStatus.CANCELLED_LOADING); 
	    			sendErrorBroadcast(filename, null);
	    			return;
	    		}
	    	} else {
	    		// no filename specified
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		// filename may be null here; sendErrorBroadcast leaves it out in that case.
	    		sendErrorBroadcast(filename, null);
	    		return;
	    	}
	    } else if (ACTION_EXPAND.equals(action)) {
	    	setStatus(PlaylistStatus.EXPANDING);
	    	// A local snapshot, so that the checks and the expansion all use one playlist even if
	    	// the static field is replaced meanwhile.
	    	final Playlist currentPlaylist = PlaylistManager.currentPlaylist;
	    	if (currentPlaylist != null) {
		    	Resources res;
		    	Playlist playlist = null;
		    	final String currentPlaylistId = currentPlaylist.id;
		    	boolean save = false;
		    	// Each ID defaults to 0, which is not a valid resource ID. Callers must supply all
		    	// four.
		    	int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
		    	int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
		    	int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
		    	int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
		    	final String filename 
		    			= intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
		    	// A null filename passes this check. savePlaylist then reports ERROR_SAVING for
		    	// it.
		    	if (!"".equals(filename)
		    			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
		    		save = true;
		    	}
		    	if (cancelled) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, currentPlaylist.id);
					return;
		    	} else if ((res = getResources()) != null) {
		    		playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
		    				currentPlaylist.name);
			    	if (playlistExpander != null) {
			    		// expand into a playlist
						String [] files = res.getStringArray(filesResId);
						String [] titles = res.getStringArray(titlesResId);
						String [] descriptions = res.getStringArray(descriptionsResId);
						String [] types = res.getStringArray(trackTypesResId);
						// The new playlist takes its location fields from the current one, so
						// paths and URIs resolve the same way.
						playlistExpander.rootPath = currentPlaylist.rootPath;
						playlistExpander.cacheDir = currentPlaylist.cacheDir;
						playlistExpander.baseUri = currentPlaylist.baseUri;
						playlistExpander.title = currentPlaylist.title;
						playlist = playlistExpander
								.withResources(files, titles, descriptions, types)
								.build();
			    	}
		    	}
		    	// Checked after build() because a cancel may arrive from the main thread while the
		    	// build is running.
		    	if (playlistExpander != null && playlistExpander.isCancelled()) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, currentPlaylistId);
					return;
		    	} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the playlist that was expanded, not the result. The static field is
					// replaced only afterwards.
					AudioService.onPlaylistExpanded(currentPlaylist);
					// ------ Arrange for broadcast
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(CATEGORY_DEFAULT);
					PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					// Saving runs after the broadcast and leaves the status at SAVED or
					// ERROR_SAVING instead of EXPANDED.
					if (save) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, currentPlaylistId);
					return;
				}
	    	} else {
	    		// no current playlist to expand
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		sendErrorBroadcast(null, null);
	    		return;
	    	}
	    } else if (ACTION_SAVE.equals(action)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	// caller wants current playlist to be saved. client will supply the
	    	// filename. we supply the playlist - from the *current* playlist
	    	final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
	    	// Saves the static current playlist. If it is null, the result is ERROR_SAVING.
	    	savePlaylist(currentPlaylist, filename);
	    } else if (ACTION_CANCEL.equals(action)) {
	    	// handled in onStartCommand()
	    }
	}
	
	/**
	 * loads a playlist
	 * @param filename
	 * @param maxAgeMillis
	 * @return the playlist that was loaded, or null
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistStorage();
		if (playlistLoader != null) {
			try {
				// single pass; break skips the rest
				do {
					// The time is taken before load(), so the time spent loading does not count
					// toward the age.
					long  now = System.currentTimeMillis();
					playlistLoader.load(this, filename);
					if (playlistLoader.isCancelled()
							|| playlistLoader.hasError())
					{
						if (playlistLoader.hasError())
							setStatus(PlaylistStatus.ERROR_LOADING);
						// no more work
						break;
					}
					// the loaded playlist is stale if the client has given
					// a max age and the playlist is older than that
					long  lastModified = playlistLoader.lastModified;
					final long age = now - lastModified;
	
					// A negative age means lastModified lies in the future, which also counts as
					// stale. Example: with a max of 86,400,000 and a file written 25 h ago, age =
					// 90,000,000, so the status becomes STALE and null is returned.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				} while (false);
			} catch (FileNotFoundException e) {
				// Must come before the IOException catch because it is a subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Saves the provided playlist to file. If given a null playlist or an
	 * empty filename, reports an error.
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null
			|| filename == null
			|| "".equals(filename)) 
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		sendErrorBroadcast(filename, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	// Replaces the loader field, so a cancel or onDestroy now reaches the saver.
    	playlistLoader = new Playlist.PlaylistStorage(playlist);
    	try {
			playlistLoader.save(this, filename);
	    	setStatus(PlaylistStatus.SAVED);
	    	sendSavedBroadcast(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
    		sendErrorBroadcast(filename, null);
		}
	}
	
	/**
	 * Immediately persists the given status and makes it current.
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before persisting so that sendErrorBroadcast reads the same value.
		// commit() writes synchronously, which is acceptable because this runs on the worker
		// thread.
		this.status = status;
		persistStatus(STATUS_PREFERENCE_KEY, status);
	}
	
	/**
	 * Persists the given status under the given key.
	 * @param key
	 * @param statusValue
	 */
	private void persistStatus(String key, PlaylistStatus statusValue) {
		final SharedPreferences prefs = getSharedPreferences(LISTENER_PREFERENCES_FILENAME, 
				MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, statusValue.name());
				editor.commit();
			}
		}
	}

	
	/**
	 * @param contextWrapper
	 * @return the persisted status
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(LISTENER_PREFERENCES_FILENAME, 
				MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFERENCE_KEY)) {
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Utility method to short-circuit process
	 * @param context
	 * @return true if the playlist is still expanding when queried
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These read the persisted status, so they work from other components without a service
		// instance.
		return getStatus(context) == PlaylistStatus.EXPANDING; 
	}
	
	/**
	 * Utility method to short-circuit process
	 * @param context
	 * @return true if the playlist is loading or expanding when queried
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	/**
	 * Utility method to short-circuit process
	 * @param context
	 * @return true if the playlist is saving or expanding when queried
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}


	/////// --------------------- completely static stuff -------------------- ///////////


    // Prefix of the actions we use to dispatch intents.
    static final String ACTION_PREFIX = "com.welleVio.Audioplayer_1590082808_eb677fb0f1.PlaylistManager.";
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    // Parameters for loading the playlist
    public static final String EXTRA_PLAYLIST_FILENAME = "com.welleVio"
    		+ ".PlaylistManager" + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.welleVio"
    		+ ".PlaylistManager" + ".extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = "com.welleVio"
    		+ ".PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
    
    // For expanding the resources to a playlist
    public static final String EXTRA_PLAYLIST_FILES_RES_ID = "com.welleVio"
    		+ ".PlaylistManager" + ".extra.FILES_RES_ID";
    public static final String EXTRA_PLAYLIST_TITLES_RES_ID = "com.welleVio"
    		+ ".PlaylistManager" + ".extra.TITLES_RES_ID";
    public static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = "com.welleVio"
    		+ ".PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = "com.welleVio"
    		+ ".PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welleVio"
    		+ ".PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = "com.welleVio"
    		+ ".PlaylistManager" + ".extra.STATUS";


	/**
	 * Creates an intent that loads the given playlist file regardless of its age.
	 * @param context
	 * @param filename
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit component intent. Max age 0 disables the staleness check in loadPlaylist.
		Intent intent = new Intent(PlaylistManager.ACTION_LOAD, null,
				context, 
				PlaylistManager.class);
		intent.putExtra(PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
		/* no max age */
		intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void sendSavedBroadcast(final String filename) {
		// ------ Arrange for broadcast
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendErrorBroadcast(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(CATEGORY_DEFAULT);
		// Reports the status that the caller set just before this call.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
}
