/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. The static currentPlaylist links the
 * three actions: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it to a file. Each
 * step's status is kept in a volatile field and also written to private shared preferences, so
 * other components can query it through readStatus and its helpers. CANCEL is handled in
 * onStartCommand on the main thread, so it can reach a load or expand that is already running on
 * the worker.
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

public class Audioplayer_1590082808_a1442938a0_PlaylistManager extends IntentService {
	/**
	 * Every action string starts with this prefix; getActionPrefix hands it out.
	 */
	private static final String ACTION_PREFIX = "com.exampleowner.Audioplayer_1590082808_a1442938a0.PlaylistManager.";
	private static final String ACTION_LOAD = "com.exampleowner.Audioplayer_1590082808_a1442938a0.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.exampleowner.Audioplayer_1590082808_a1442938a0.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.exampleowner.Audioplayer_1590082808_a1442938a0.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.exampleowner.Audioplayer_1590082808_a1442938a0.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.exampleowner.Audioplayer_1590082808_a1442938a0.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.exampleowner.Audioplayer_1590082808_a1442938a0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.exampleowner.Audioplayer_1590082808_a1442938a0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.exampleowner.Audioplayer_1590082808_a1442938a0.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.exampleowner.Audioplayer_1590082808_a1442938a0.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.exampleowner.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.exampleowner.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.exampleowner.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.exampleowner.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.exampleowner.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.exampleowner.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampleowner.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampleowner.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampleowner.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String STATE_PREFS = "com.exampleowner.Audioplayer_1590082808_a1442938a0.PlaylistManager";
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), used when a LOAD intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Static so the playlist outlives this service instance, which is destroyed once its intent
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The store, expander, cancel flag and status are written on the worker thread and read on the
	 * main thread in onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistStorage playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audioplayer_1590082808_a1442938a0_PlaylistManager() {
		super("Audioplayer_1590082808_a1442938a0_PlaylistManager");
	}
	
	/*package*/ static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}
	
	/*package*/ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	@Override
	public void onDestroy() {
		// A running load store is marked cancelled, but not while status is SAVING, so a save
		// store is left alone.
		if( (status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isRunning() || playlistStore.isStarted()) ) {
			playlistStore.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
		}
		if( (playlistExpander != null) && ( playlistExpander.isRunning() || playlistExpander.isStarted() ) ) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if( intent != null ) {
			final String action = intent.getAction();
			// This runs on the main thread as soon as CANCEL arrives, before earlier queued
			// intents finish. The flag and the cancelled state are what the worker checks once its
			// load or expand returns.
			if( Audioplayer_1590082808_a1442938a0_PlaylistManager.ACTION_CANCEL.equals( action ) ) {
				cancelRequested = true;
				if( playlistStore != null ) {
					playlistStore.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
				}
				if( playlistExpander != null ) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		// CANCEL is still passed to super, so it is also queued and reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand( intent, flags, startId );
	}
	
	@Override
	protected void onHandleIntent( Intent intent ) {
		if( intent != null ) {
			final String action = intent.getAction();
			
			// load playlist
			if( Audioplayer_1590082808_a1442938a0_PlaylistManager.ACTION_LOAD.equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				
				final String fileName = intent.getStringExtra( Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_FILENAME );
				// Zero or a negative value turns the age check in loadPlaylist off.
				final long maxAgeMillisecs = intent.getLongExtra( Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audioplayer_1590082808_a1442938a0_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS );
				
				// A null name sends an error broadcast with no file name extra, because
				// broadcastError skips null values.
				if( (fileName == null) || "".equals( fileName ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( fileName, null );
				} else {
					final Playlist loadedPlaylist = loadPlaylist( fileName, maxAgeMillisecs );
					
					// Cancellation takes precedence over the result, so a playlist that did load
					// is discarded when cancel came in during the load. The && terms bind before
					// the || terms.
					if( cancelRequested || (playlistStore != null) && playlistStore.isCancelled() || (playlistExpander != null) && playlistExpander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( fileName, null );
					} else if( loadedPlaylist == null ) {
						Intent broadCast = new Intent();
						broadCast.setAction( Audioplayer_1590082808_a1442938a0_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED );
						broadCast.addCategory( Intent.CATEGORY_DEFAULT );
						broadCast.putExtra( Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_STATUS, status.name() );
						broadCast.putExtra( Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_FILENAME, fileName );
						broadcastManager.sendBroadcast( broadCast );
					} else {
						if( loadedPlaylist != null ) {
							Intent broadCast = new Intent();
							broadCast.setAction( Audioplayer_1590082808_a1442938a0_PlaylistManager.BROADCAST_PLAYLIST_LOADED );
							broadCast.addCategory( Intent.CATEGORY_DEFAULT );
							// currentPlaylist is replaced only on a successful load; on every
							// other path the previous playlist stays.
							currentPlaylist = loadedPlaylist;
							broadCast.putExtra( Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_FILENAME, fileName );
							broadCast.putExtra( Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id );
							broadcastManager.sendBroadcast( broadCast );
						}
					}
				}
				return;
			}
			
			// expand playlist
			if( Audioplayer_1590082808_a1442938a0_PlaylistManager.ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				boolean saveAfterExpanding = false;
				
				if( playlist != null ) {
					final String playlistId = playlist.id;
					// Missing extras read as 0, which is not a resource ID, so getStringArray
					// needs all four extras set to real string-array IDs.
					final int keyArrayId = intent.getIntExtra( Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_FILES_RES_ID, 0 );
					final int titleArrayId = intent.getIntExtra( Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_TITLES_RES_ID, 0 );
					final int descArrayId = intent.getIntExtra( Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypeArrayId = intent.getIntExtra( Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String fileName = intent.getStringExtra( Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_FILENAME );
					// An empty file name turns the save off. A null name passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra( Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false );
					
					// check for cancellation before expanding the playlist
					if( cancelRequested ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );
						return;
					} else {
						Resources res = getResources();
						if( res != null ) {
							playlistExpander = new Playlist.PlaylistExpander( playlist.id, playlist.name );
							if( playlistExpander != null ) {
								String[] keyArray = res.getStringArray( keyArrayId );
								String[] titleArray = res.getStringArray( titleArrayId );
								String[] descArray = res.getStringArray( descArrayId );
								String[] trackTypeArray = res.getStringArray( trackTypeArrayId );	
								
								// The expander gets the loaded playlist's metadata, so the
								// expanded playlist keeps the author, artwork, summary and
								// category.
								playlistExpander.author = playlist.author;
								playlistExpander.artwork = playlist.artwork;
								playlistExpander.summary = playlist.summary;
								playlistExpander.category = playlist.category;
								
								expandedPlaylist = playlistExpander.withResources( keyArray, titleArray, descArray, trackTypeArray ).build();
							}
						}
					}
					
					// Checked before the result, so an expander cancelled mid-build is reported as
					// CANCELLED_EXPANDING even if build returned a playlist.
					if( (playlistExpander != null) && (playlistExpander.isCancelled()) ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId  );
					} else if( expandedPlaylist != null ) {
						setStatus( PlaylistStatus.EXPANDED );
						AudioService.onPlaylistExpanded( playlist );
						if( expandedPlaylist != null ) {
							Intent broadCast = new Intent();
							broadCast.setAction( Audioplayer_1590082808_a1442938a0_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED );
							broadCast.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = expandedPlaylist;
							broadCast.putExtra( Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id );
							broadcastManager.sendBroadcast( broadCast );
						}
						// The save runs after the EXPANDED broadcast, so status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if( saveAfterExpanding ) {
							savePlaylist( expandedPlaylist, fileName );
						}
					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				} else {
					// EXPAND needs a playlist already in currentPlaylist, normally one set by an
					// earlier LOAD; without it the error carries neither file name nor ID.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
				return;
			}
			
			// save playlist
			if( Audioplayer_1590082808_a1442938a0_PlaylistManager.ACTION_SAVE.equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				
				// SAVE writes whatever currentPlaylist holds at the time; if it is null,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra( Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_FILENAME );
				
				savePlaylist( playlist, fileName );

				return;
			}
			
			// stop playlist manager
			if( Audioplayer_1590082808_a1442938a0_PlaylistManager.ACTION_CANCEL.equals( action ) ) {
				return;
			}
		}
	}
	
	/**
	 * Returns the stored playlist only when it is fresh; otherwise it returns null. Status is then
	 * STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING if the store ends cancelled.
	 */
	private Playlist loadPlaylist( String fileName, long maxAgeMillisecs ) {
		Playlist playlist = null;
	
		playlistStore = new Playlist.PlaylistStorage();
		if( playlistStore != null ) {
			try {
				// The time is taken before load so the time spent reading the file does not count
				// toward the playlist's age.
				long currTimeInMillisecs = System.currentTimeMillis();
				playlistStore.load( this, fileName );				
				if( !playlistStore.isCancelled() && !playlistStore.hasError() ) {
					// If maxAgeMillisecs is greater than 0 then check to see if the playlist is too old.
					long ageMillisecs = currTimeInMillisecs - playlistStore.lastModified;
					// With maxAge 86400000 and lastModified 1000 ms before now, age is 1000 and
					// the playlist is fresh. A lastModified in the future gives a negative age and
					// counts as stale.
					if( (maxAgeMillisecs <= 0) || ( (ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs) ) ) {
						playlist = playlistStore.toPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						
						AudioService.onPlaylistLoaded( playlist );
					}
					else {
						setStatus( PlaylistStatus.STALE );
					}
				} else if( playlistStore.hasError() ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			} catch( FileNotFoundException fe ) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty file name. Success broadcasts SAVED with the file
	 * name; any failure sets ERROR_SAVING and sends an error broadcast.
	 */
	private void savePlaylist( Playlist playlist, String fileName ) {
		boolean error = false;
		
		if( ( (playlist != null) && (fileName != null) && !"".equals( fileName ) ) ) {
			setStatus( PlaylistStatus.SAVING );
			// Replacing playlistStore makes onDestroy and CANCEL see the save store, which
			// onDestroy skips while status is SAVING.
			playlistStore = new Playlist.PlaylistStorage( playlist );
			if( playlistStore != null ) {
				try {
					playlistStore.save( this, fileName );
					setStatus( PlaylistStatus.SAVED );
					broadcastSaved( fileName );
				} catch( IOException e ) {
					e.printStackTrace();
					error = true;
				}
			} else {
				return;
			}
		} else {
			error = true;
		}
		
		if( error ) {																// playlist couldn't be saved
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( fileName, null );
		}
	}
	
	/**
	 * Every status change goes through here, so the field and the stored copy stay the same.
	 * broadcastError reads the field, so callers set the status first.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		persistStatus( "STATUS", status );
	}
	
	private void persistStatus( String statusKey, PlaylistStatus status ) {
		SharedPreferences prefs = getSharedPreferences( Audioplayer_1590082808_a1442938a0_PlaylistManager.STATE_PREFS, MODE_PRIVATE );
		if( prefs != null ) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if( prefsEdit != null ) {
				prefsEdit.putString( statusKey, status.name() );
				// commit() blocks until the write finishes. Callers run on the worker thread, so
				// the main thread does not wait.
				prefsEdit.commit();
			}
		}
	}
	
	// returns the current status of the playlist if available
	// if the status is not available UNKNOWN is returned
	/*package*/ static PlaylistStatus readStatus( ContextWrapper contextWrapper ) {
		// With no stored status this returns UNKNOWN. A stored string that is no PlaylistStatus
		// name would make valueOf throw IllegalArgumentException; persistStatus always stores
		// name().
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
        SharedPreferences prefs = contextWrapper.getSharedPreferences( Audioplayer_1590082808_a1442938a0_PlaylistManager.STATE_PREFS, MODE_PRIVATE );
        if( (prefs != null) && prefs.contains( "STATUS" ) ) {
	    	status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        }
        
        return status;
	}
	
	/*package*/ static boolean isExpanding( ContextWrapper contextWrapper ) {
		// Reads the stored status, not the instance field, so any context can call it without a
		// reference to the service.
		PlaylistStatus status = readStatus( contextWrapper );
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/*package*/ static boolean isLoadingOrExpanding( ContextWrapper contextWrapper ) {
		PlaylistStatus status = readStatus( contextWrapper );
		// True while a load or an expand is under way, by the last persisted status.
		return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
	}
	
	/*package*/ static boolean isSavingOrExpanding( ContextWrapper contextWrapper ) {
		PlaylistStatus status = readStatus( contextWrapper );
		// True while a save or an expand is under way, by the last persisted status.
		return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
	}
	
	/*package*/ static Intent createLoadIntent( Context context, String fileName ) {
		Intent intent = new Intent( Audioplayer_1590082808_a1442938a0_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1590082808_a1442938a0_PlaylistManager.class );
		intent.putExtra( Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_FILENAME, fileName );
		// A max age of 0 disables the staleness check, so a LOAD from this intent never comes back
		// STALE.
		intent.putExtra( Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}
	
	/**
	 * Sent only after save returns without an exception; the file name lets receivers match the
	 * save they asked for.
	 */
	private void broadcastSaved( String fileName ) {
		Intent broadCast = new Intent();
		broadCast.setAction( Audioplayer_1590082808_a1442938a0_PlaylistManager.BROADCAST_PLAYLIST_SAVED );
		broadCast.addCategory( Intent.CATEGORY_DEFAULT );
		broadCast.putExtra( Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_FILENAME, fileName );
		broadcastManager.sendBroadcast( broadCast );
	}
	
	private void broadcastError( String fileName, String playlistId ) {
		Intent broadCast = new Intent();
		broadCast.setAction( Audioplayer_1590082808_a1442938a0_PlaylistManager.BROADCAST_ERROR );
		broadCast.addCategory( Intent.CATEGORY_DEFAULT );
		// Receivers tell failure kinds apart by this status name, such as ERROR_LOADING,
		// CANCELLED_EXPANDING or ERROR_SAVING.
		broadCast.putExtra( Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_STATUS, status.name() );
		if( fileName != null ) {
			broadCast.putExtra( Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_FILENAME, fileName );
		}
		if( playlistId != null ) {
			broadCast.putExtra( Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( broadCast );
	}
	
	/**
	 * Lets other components build or match strings that share the action prefix without access to
	 * the private constant.
	 */
	public static String getActionPrefix() {
		return Audioplayer_1590082808_a1442938a0_PlaylistManager.ACTION_PREFIX;
	}

}
