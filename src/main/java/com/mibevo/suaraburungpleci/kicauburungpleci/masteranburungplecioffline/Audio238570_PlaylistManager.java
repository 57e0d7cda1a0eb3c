package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages playlist loading, expanding, and saving. 
 * Sends broadcasts to registered apps about the results, 
 * and keeps the status of the last operation for status checking and cancellation.
 */
public class Audio238570_PlaylistManager extends IntentService {
	// The current playlist loaded or expanded for access by other components 
	private static Playlist currentPlaylist; 
	
	// Worker objects for loading, saving and expanding playlists 
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read these while
	 * the worker thread replaces them.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	// True if a cancellation of an operation has been received
    private volatile boolean cancelled;
    
	// Status of the last operation, either in progress, or its result 
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Initializes a new instance
     */
	public Audio238570_PlaylistManager() {
		// The name labels the worker thread; IntentService runs queued intents one at a time on
		// that thread, in arrival order.
		super("Audio238570_PlaylistManager");
	}

	/** Current playlist as loaded or expanded */
	static Playlist getCurrentPlaylist() { 
		// Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called; static, so it
		// outlives service instances in the same process.
		return currentPlaylist; 
	}

	/**
	 * The extra keys use a shorter prefix than the action names; senders and receivers must use
	 * these exact strings.
	 */
	private static final class AppConstants {
		/** Name of the preferences file holding the status */
		public static final String PREFERENCES_NAME = 
			"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238570.PlaylistManager";
		/** Preference key for the status of the last operation */
		public static final String STATUS = 
			"STATUS";
		/** Filter name for PLAYLIST_LOADED broadcast */
		public static final String ACTION_PLAYLIST_LOADED = 
			"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238570.PlaylistManager.broadcast.PLAYLIST_LOADED";
		/** Filter name for PLAYLIST_SAVED broadcast */
		public static final String ACTION_PLAYLIST_SAVED =
			"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238570.PlaylistManager.broadcast.PLAYLIST_SAVED";		
		/** Filter name for PLAYLIST_EXPANDED broadcast */
		public static final String ACTION_PLAYLIST_EXPANDED =
			"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238570.PlaylistManager.broadcast.PLAYLIST_EXPANDED";		
	    /** Filter name for intents received to load a playlist */
	    public static final String ACTION_LOAD = 
	    	"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238570.PlaylistManager.action.LOAD";
	    /** Filter name for intents received to expand a playlist */
	    public static final String ACTION_EXPAND = 
	    	"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238570.PlaylistManager.action.EXPAND";
	    /** Filter name for intents received to save a playlist */
	    public static final String ACTION_SAVE = 
	    	"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238570.PlaylistManager.action.SAVE";
	    /** Filter name for intents received to cancel an operation in progress */
	    public static final String ACTION_CANCEL = 
	    	"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238570.PlaylistManager.action.CANCEL";
		/** Filter name for PLAYLIST_NOT_LOADED broadcast */
		public static final String ACTION_PLAYLIST_NOT_LOADED = 
			"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";		
		/** Filter name for ERROR broadcast */
		public static final String ACTION_ERROR = 
			"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238570.PlaylistManager.broadcast.ERROR";
		/** Extras key for the status broadcast */
		public static final String EXTRA_STATUS = 
			"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.STATUS";
		/** Extras key for the playlist filename broadcast or intent */
		public static final String EXTRA_FILENAME = 
			"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME";
		/** Extras key for the playlist id broadcast */
		public static final String EXTRA_PLAYLIST_ID = 
			"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.PLAYLIST_ID";
	    /** Extras key for the max age of a playlist file intent: LOAD */
	    public static final String EXTRA_MAX_AGE_MILLISECS = 
	    	"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	    /** Extras key for the textual resources id for the list of track URIs intent: EXPAND */
	    public static final String EXTRA_FILES_RES_ID = 
	    	"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILES_RES_ID";
	    /** Extras key for the textual resources id for the track titles intent: EXPAND */
	    public static final String EXTRA_TITLES_RES_ID = 
	    	"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TITLES_RES_ID";
	    /** Extras key for the textual resources id for the track descriptions intent: EXPAND */
	    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
	    	"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	    /** Extras key for the resources id for the track types intent: EXPAND*/
	    public static final String EXTRA_TRACK_TYPES_RES_ID = 
	    	"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	    /** Extras key for the bool flag for immediate saving of the playlist after expanding */ 
	    public static final String EXTRA_SAVE_AFTER_EXPANDING =
	    	"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}
	
	/**
	 * Loads the contents of a playlist. If the file is not found, or not loaded successfully, 
	 * an error status is set. 
	 * If the loaded playlist is older than the given maximum age, 
	 * no playlist is returned, but a STALE status is set. 
	 * If loaded successfully, the FRESH status is set. 
	 * 
	 * @param filename Name of the playlist file to load
	 * @param maxAgeMillis Maximum allowed age of the playlist in milliseconds
	 * @return Loaded object or null 
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	    Playlist playlist = null;
	    
		// A fresh worker per call, so a CANCEL reaches only the operation now running.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward the
                // playlist's age.
                long time = System.currentTimeMillis();
	        	// Try loading playlist 
	        	loader.load(this, filename);
	        	// Nothing is returned if loading was cancelled or aborted
	        	if (loader.isCancelled() || loader.hasFailed()) {
	        		// A failure is reported as ERROR_LOADING; a cancel gets its own status, in
	        		// onHandleIntent.
	        		if (! loader.isCancelled()) {
	        			setStatus(PlaylistStatus.ERROR_LOADING);
	        		}
	        		playlist = null;
	        	} else {
	    	        // A negative age, from a timestamp later than the clock, fails the check
	    	        // below and is treated as stale.
	    	        long lastUpdatedAge = (time - loader.timestamp);
	    	        // Zero or a negative max age turns the age check off. Example: max 86,400,000
	    	        // and last updated two hours ago gives age 7,200,000, so the playlist is
	    	        // fresh.
	    	        if ((maxAgeMillis <= 0) || 
				    	// Check age of playlist against maxAgeMillis before returning a fresh playlist
				    	((lastUpdatedAge >= 0) && (lastUpdatedAge <= maxAgeMillis))) { 
		    			playlist = loader.createPlaylist(this);
		            	setStatus(PlaylistStatus.FRESH);
	    	    	} else { // Playlist file is too old
	            		// No playlist is returned, so the caller broadcasts PLAYLIST_NOT_LOADED
	            		// carrying STALE.
	            		setStatus(PlaylistStatus.STALE);
	    	        }
	        	}		
			} catch (FileNotFoundException e) {
            	// Must stay ahead of the IOException catch, since FileNotFoundException is a
            	// subclass of it.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }
    
	/**
	 * Reads the last known status of playlist loading, expanding or saving
	 * 
	 * @param context A context for access to the settings preferences, for instance, the application context
	 * @return The last saved status, or UNKNOWN if none was saved
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    final SharedPreferences settings =
	    	context.getSharedPreferences(AppConstants.PREFERENCES_NAME, MODE_PRIVATE);
	    if ((settings != null) && settings.contains(AppConstants.STATUS)) {
	    	// valueOf throws IllegalArgumentException if the stored text names no constant, for
	    	// example after a constant is renamed.
	    	status = 
	    		PlaylistStatus.valueOf(
					settings.getString(AppConstants.STATUS, PlaylistStatus.UNKNOWN.name()));
	    }
	    
	    return status;
	}

    /**
     * Sets the current playlist for access by other components
     * 
     * @param playlist Playlist to save as current
     */
	static void setCurrentPlaylist(Playlist playlist) { 
		currentPlaylist = playlist;
	}

    /**
     * Saves a playlist to file
     * If saved successfully, SAVED status is set and broadcast, otherwise ERROR_SAVING  
     * 
     * @param playlist Playlist to save
     * @param filename Name of file to save it to
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist != null) && (filename != null) && (! "".equals(filename))) {
    		// Set before the file work so onDestroy leaves this save running and isSaving reports
    		// true.
    		setStatus(PlaylistStatus.SAVING);    		
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // Status is stored before the broadcast so a receiver calling readStatus sees
                // SAVED.
                setStatus(PlaylistStatus.SAVED);
                // Broadcast to registered apps the saving of the playlist
                final Intent playlistSavedBroadcast = new Intent();
                playlistSavedBroadcast.setAction(AppConstants.ACTION_PLAYLIST_SAVED);
                playlistSavedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedBroadcast.putExtra(AppConstants.EXTRA_FILENAME, filename);
                sendBroadcast(playlistSavedBroadcast);
                return; // Saved, playlist and status broadcast out, good to go
            } catch (IOException e) {
                e.printStackTrace();
            }
		}
		// If we reached this point, then saving didn't happen 
		// (playlist or filename was null or empty, or saving raised IOException)
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	// Report the file that could not be saved
    	broadcastError(filename, null);  
    }

    /**
     * Save the current status of the playlist loading, expanding or saving
     * 
     * @param newStatus Current Status for the playlist operation
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Keep the status across sessions
    	status = newStatus; 
        // commit() writes synchronously, so the status is on disk before the next step and visible
        // to readStatus from other components.
        final SharedPreferences settings = 
        	getSharedPreferences(AppConstants.PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
        	final SharedPreferences.Editor prefEditor = settings.edit();
        	if (prefEditor != null) {
        		prefEditor.putString(AppConstants.STATUS, newStatus.name());
                prefEditor.commit();
        	}	
        }
    }

    /**
     * Broadcasts an error message, which can registered for and used by any apps
     * including context information on what file or playlist caused the error, if any
     * 
     * @param filename Playlist filename that was being loaded or saved, can be null
     * @param playlistId Id of the playlist that was being expanded, can be null
     */
    private void broadcastError(String filename, String playlistId) {
		// Broadcast to registered apps a playlist error
		final Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(AppConstants.ACTION_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last, so callers must call setStatus before this.
		errorBroadcast.putExtra(AppConstants.EXTRA_STATUS, status.name());
		if (filename != null) {
			errorBroadcast.putExtra(AppConstants.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra(AppConstants.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorBroadcast);
    }    
    
    /**
     * Checks if a playlist is currently being expanded, 
     * 
     * @param context A context for access to the settings preferences, for instance, the application context
     * @return true If a playlist is being expanded, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
		// Read from preferences, so a process that died mid-operation still reports its last
		// in-progress status.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if a playlist is currently being loaded or expanded 
     * 
     * @param context A context for access to the settings preferences, for instance, the application context
     * @return true If a playlist is being loaded or expanded, false otherwise
     */
    static boolean isLoading(ContextWrapper context) {
    	// EXPANDING counts as loading here and as saving in isSaving.
    	final PlaylistStatus status = readStatus(context);
		return (
    		(status == PlaylistStatus.LOADING) || 
    		(status == PlaylistStatus.EXPANDING) 
    	);
    }

    /**
     * Checks if a playlist is currently being saved or expanded 
     * 
     * @param context A context for access to the settings preferences, for instance, the application context
     * @return true If a playlist is being saved or expanded, false otherwise
     */
    static boolean isSaving(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
		return (
    		(status == PlaylistStatus.SAVING) || 
    		(status == PlaylistStatus.EXPANDING) 
    	);
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Stops any unfinished loading and expanding. A playlist being saved is left to finish.
	 */
	@Override
	public void onDestroy() {	
		// A save in progress is never aborted; loading is stopped through abortMode rather than
		// waited for.
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
			(loader.isPending() || loader.isRunning()) 
		) {
			loader.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/*
	 * Handles the given intent to load, expand or save a playlist
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Action ACTION_CANCEL is handled in onStartCommand() for immediate handling,
			// so it is also behaving as an interrupt for currently running intents
			if (AppConstants.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
	    		final String filename = intent.getStringExtra(AppConstants.EXTRA_FILENAME);
	    		// Defaults to one day when the extra is absent: 1000 × 60 × 60 × 24 = 86,400,000
	    		// ms, which fits in an int before widening to long.
	    		long maxAgeMillis = intent.getLongExtra(
					AppConstants.EXTRA_MAX_AGE_MILLISECS, 
	    			(1000 /* 1 sec */ * 60 /* 1 min */ * 60 /* 1 hour */ * 24 /* 1 day */)
	    		);
	    		if ((filename != null) && ! "".equals(filename)) {
		    		final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	            	// The service-wide flag is checked as well, because a CANCEL may arrive after
	            	// the load finished but before this point.
	            	if (cancelled || 
	                	(loader != null) && loader.isCancelled() ||
	                	(expander != null) && expander.isCancelled()
	                ) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	} else if (playlist != null) {
	            		// Update current playlist
	            		if (playlist != null) {
	            			final Intent playlistLoadedBroadcast = new Intent();
		            		playlistLoadedBroadcast.setAction(
		            			AppConstants.ACTION_PLAYLIST_LOADED);
		            		playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            		    // Replaced before the broadcast so receivers calling
	            		    // getCurrentPlaylist see the new list.
	            		    currentPlaylist = playlist;
		            		playlistLoadedBroadcast.putExtra(AppConstants.EXTRA_FILENAME, filename);
		            		sendBroadcast(playlistLoadedBroadcast);
	            		}
	        		} else { // If not cancelled and no playlist, then an error happened while loading
	            		final Intent playlistNotLoadedBroadcast = new Intent();
	            		playlistNotLoadedBroadcast.setAction(
	            			AppConstants.ACTION_PLAYLIST_NOT_LOADED);
		            	playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            	// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
		            	playlistNotLoadedBroadcast.putExtra(AppConstants.EXTRA_STATUS, status.name());
	            		playlistNotLoadedBroadcast.putExtra(AppConstants.EXTRA_FILENAME, filename);
	            		sendBroadcast(playlistNotLoadedBroadcast);
	        		}
	    		} else {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		// Filename was null or empty
		    		broadcastError(filename, null);	    			
	    		}
				
			} else if (AppConstants.ACTION_EXPAND.equals(action)) { 
				setStatus(PlaylistStatus.EXPANDING);
	    		final Playlist playlist = 
	    			currentPlaylist;
	    		if (playlist != null) {
		    		final String playlistId = playlist.id;
		    		Playlist expandedPlaylist = null;
		    		// Resource ids of the arrays describing the tracks 
		    		int filesResId = intent.getIntExtra(AppConstants.EXTRA_FILES_RES_ID, 0);  
		    		int titlesResId = intent.getIntExtra(AppConstants.EXTRA_TITLES_RES_ID, 0);
		    		int descriptionsResId = intent.getIntExtra(AppConstants.EXTRA_DESCRIPTIONS_RES_ID, 0);  
		    		int trackTypesResId = intent.getIntExtra(AppConstants.EXTRA_TRACK_TYPES_RES_ID, 0);
		    		
		    		// Check if saving to file was requested after expanding
	    			final String filename = intent.getStringExtra(AppConstants.EXTRA_FILENAME);
		    		// A null filename passes this test when the flag is set; savePlaylist then
		    		// reports ERROR_SAVING.
		    		boolean saveAfterExpanding = 
		    			! "".equals(filename) && 
		    			intent.getBooleanExtra(
			    			AppConstants.EXTRA_SAVE_AFTER_EXPANDING, false
		    			); 
		    		
		    		if (cancelled) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlist.id);
		        		return;
		    		} else if (playlist != null) {
		            	Resources resources = getResources();
		            	if (resources != null) {	
			        		// Id, title, author, info, annotation and imageUrl are carried over from
			        		// the current playlist.
			        		expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			        		if (expander != null) {
				        		expander.author = playlist.author;
					    		expander.info = playlist.info;
					    		expander.annotation = playlist.annotation;
					    		expander.imageUrl = playlist.imageUrl;
					    		expandedPlaylist = 
					    			expander.expand(
				    					resources.getStringArray(filesResId), resources.getStringArray(titlesResId), 
				    					resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)
					    			).build();
			        		}
		            	}
		    		}
		    		
		    		// Checked first, so a cancelled expansion is reported as cancelled even if a
		    		// playlist came back.
		    		if ((expander != null) && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
		    		} else if (expandedPlaylist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
		            	// Broadcast to registered apps the creation of a new playlist
		            	if (expandedPlaylist != null) {
		            		final Intent playlistExpandedBroadcast = new Intent();
		            		playlistExpandedBroadcast.setAction(
		            			AppConstants.ACTION_PLAYLIST_EXPANDED);
		            		playlistExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            		// Replaced before the broadcast, as in LOAD.
		            		currentPlaylist = expandedPlaylist;
		            		playlistExpandedBroadcast.putExtra(
		            			AppConstants.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		            		sendBroadcast(playlistExpandedBroadcast);
		            	}
		            	if (saveAfterExpanding) {
		        			// Runs after the EXPANDED broadcast; its SAVED or ERROR_SAVING status
		        			// replaces EXPANDED.
		        			savePlaylist(expandedPlaylist, filename);
		            	}
	            	} else { // No playlist was returned, so expanding failed
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
					}
	    		} else { // Null playlist
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
				}
				
			} else if (AppConstants.ACTION_SAVE.equals(action)) {
				// A null current playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
	    		final Playlist playlist = 
	    			currentPlaylist; 
	    		String filename = intent.getStringExtra(AppConstants.EXTRA_FILENAME);
	    		savePlaylist(playlist, filename);
				
			} else if (AppConstants.ACTION_CANCEL.equals(action)) {
				// Nothing left to do, cancelling was done in onStartCommand()
			} 
		}
	}

	/** Handles the CANCEL action at once, before the intent is queued for onHandleIntent() */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the CANCEL action interrupts the loading or expanding in progress
		if ((intent != null) && AppConstants.ACTION_CANCEL.equals(intent.getAction())) {
			// Runs on the main thread while onHandleIntent runs on the worker; the volatile flag
			// makes the change visible there, and it stays set for this instance.
			cancelled = true;
			if (loader != null) {
				loader.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
		}
		// super still queues the intent, so CANCEL also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}	
}
