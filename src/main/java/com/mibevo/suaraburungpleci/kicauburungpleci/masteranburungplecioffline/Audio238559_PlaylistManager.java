/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the result in a process-wide static playlist, and announces each outcome with a broadcast.
 * LOAD reads a file and accepts it only if it is younger than a maximum age. EXPAND builds a new
 * playlist from the current one plus four string-array resources, and can save it afterwards. SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus in a field and in
 * private SharedPreferences, and the static query methods read those preferences. A CANCEL intent
 * is seen on the main thread in onStartCommand while the worker thread may be busy, which is why
 * the shared fields are volatile.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio238559_PlaylistManager extends IntentService {
	
	/** The current Playlist. */
	private static Playlist currentPlaylist;
	
	/** The PlaylistFile that is used to read or write Playlists. */
	private volatile Playlist.PlaylistFile playlistFile;
	
	/** The PlaylistExpander that is used to expand resource arrays into Playlist entries. */
	private volatile Playlist.PlaylistExpander expander;
	
	/** The current status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** True once the cancel action has been received. */
	private volatile boolean cancelled;
	
	/**
	 * The name given to the superclass names the IntentService worker thread.
	 */
	public Audio238559_PlaylistManager() {
		super("Audio238559_PlaylistManager");
	}
	
	/**
	 * Static, so the playlist outlives a service instance and any component in the process can
	 * read it. Only successful loads and expands replace it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio238559_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so callers need no running
	 * service. Gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status;
		status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238559.PlaylistManager", Context.MODE_PRIVATE);
		if ( prefs != null && prefs.contains("STATUS") ) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Each of these helpers re-reads the preferences, so the answer reflects the last committed
	 * setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result;
		PlaylistStatus status;
		result = false;
		status = getStatus(context);
		result = status == PlaylistStatus.EXPANDING;
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result;
		PlaylistStatus status;
		result = false;
		status = getStatus(context);
		result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return result;
	}
	
	/**
	 * Expanding counts here because an EXPAND may end with a save.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result;
		PlaylistStatus status;
		result = false;
		status = getStatus(context);
		result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		return;
	}
	
	@Override
	public void onDestroy() {
		// While SAVING, the write is left to finish. Otherwise a pending or running load is told
		// to abort.
		if ( status != PlaylistStatus.SAVING ) {
			/* Interrupt the file operation. */
			if ( playlistFile != null && ( playlistFile.isPending() || playlistFile.isRunning() ) ) {
				playlistFile.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
			}
		}
		if ( expander != null && ( expander.isRunning() || expander.isPending() ) ) {
			/* Interrupt expanding. */
			expander.cancel();
		}
		super.onDestroy();
		return;
	}
	
	/**
	 * Handles the cancel action right away by interrupting the work
	 * in progress.
	 * 
	 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	String action;
    	// This runs on the main thread before the intent is queued, so it can reach work already
    	// running in onHandleIntent.
    	if ( intent != null ) {
			action = intent.getAction();
			if ( "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238559.PlaylistManager.action.CANCEL".equals(action) ) {
				// Read by onHandleIntent on the worker thread.
				cancelled = true;
				if ( playlistFile != null ) {
					playlistFile.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
				}
				if ( expander != null ) {
					expander.cancel();
            	}
			}
        }
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * Performs the requested action.
	 * 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String fileName;
		Playlist playlist;
		Playlist sourcePlaylist;
		String playlistId;
		int resid;
		int titlesResid;
		int descriptionsResid;
		int trackTypesResid;
		boolean saveAfterExpanding;
		long maxAgeMillis;
		Resources resources;
		Intent broadcastIntent;
		if ( intent != null ) {
			action = intent.getAction();
			if ( "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238559.PlaylistManager.action.LOAD".equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				/* Read playlist from file. */
				fileName = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME");
				// The default is 86400000 ms, that is 24 hours. A value of zero or less turns off
				// the age check in readPlaylist.
				maxAgeMillis = intent.getLongExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ( fileName == null || "".equals(fileName) ) {
					/* Filename is null or empty String. */
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = readPlaylist(fileName, maxAgeMillis);
					// The load is treated as cancelled if the service flag, the file's own flag,
					// or the flag of an expander from an earlier EXPAND on this instance is set.
					if ( !cancelled && ( playlistFile == null || !playlistFile.isCancelled() ) && ( expander == null || !expander.isCancelled() ) ) {
						if ( playlist != null ) {
							if ( playlist != null ) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238559.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced only here, so a failed or stale load keeps the previous
								// playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(broadcastIntent);
							}
						} else {
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is whatever readPlaylist left. That is STALE, NOT_FOUND
							// or ERROR_LOADING.
							broadcastIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			} else if ( "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238559.PlaylistManager.action.EXPAND".equals(action) ) {
				// Expansion starts from currentPlaylist, so a LOAD or an earlier EXPAND must have
				// set it. Otherwise the request ends with ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				/* Expand the resource arrays into Playlist entries. */
				sourcePlaylist = currentPlaylist;
				if ( sourcePlaylist != null ) {
					playlist = null;
					playlistId = sourcePlaylist.id;
					resid = intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResid = intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResid = intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResid = intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					fileName = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME");
					// An empty name turns saving off. A null name passes this test, but
					// savePlaylist then rejects it and reports ERROR_SAVING.
					saveAfterExpanding = ( !"".equals(fileName) ) && intent.getBooleanExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if ( cancelled ) {
						/* Cancelled while getting ready to expand. */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						if ( sourcePlaylist != null ) {
							resources = getResources();
							if ( resources != null ) {
								/* Use current Playlist to create a new Playlist with the resource arrays expanded into regular Playlist entries. */
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if ( expander != null ) {
									expander.description = sourcePlaylist.description;
									expander.author = sourcePlaylist.author;
									expander.category = sourcePlaylist.category;
									expander.imageUrl = sourcePlaylist.imageUrl;
									playlist = expander.expand(resources.getStringArray(resid), resources.getStringArray(titlesResid), resources.getStringArray(descriptionsResid), resources.getStringArray(trackTypesResid)).build();
								}
							}
						}
					}
					// Checked before the null test on playlist, so a cancelled expansion is
					// reported as a cancel and not as an error.
					if ( expander != null && expander.isCancelled() ) {
						/* Expander was cancelled. */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if ( playlist != null ) {
							setStatus(PlaylistStatus.EXPANDED);
							/* Broadcast to indicate that the Playlist has been expanded. */
							if ( playlist != null ) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(broadcastIntent);
							}
							// Runs after the EXPANDED broadcast, so listeners then see SAVING
							// followed by SAVED or ERROR_SAVING.
							if ( saveAfterExpanding ) {
								savePlaylist(playlist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ( "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238559.PlaylistManager.action.SAVE".equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				/* Save current Playlist to a file. */
				fileName = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME");
				// If there is no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if ( "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238559.PlaylistManager.action.CANCEL".equals(action) ) {
				/* This action gets handled in onStartCommand() above. */
			}
		}
		return;
	}
	
	/**
	 * Returns null when the read is cancelled or failed, when the file is stale or missing, or on
	 * an I/O error. Only a fresh file yields a playlist. A failure sets ERROR_LOADING; on cancel
	 * the status is left unchanged.
	 */
	private Playlist readPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist;
		playlist = null;
		// Each read uses a new PlaylistFile held in the field so cancel and destroy can set its
		// abort mode.
		playlistFile = new Playlist.PlaylistFile();
		if ( playlistFile != null ) {
			try {
				long now; /* in milliseconds */
				long fileAge;
				
				// The time is taken before loading, so time spent reading does not add to the age.
				now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				if ( playlistFile.isCancelled() || playlistFile.hasFailed() ) {
					if ( !playlistFile.isCancelled() ) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				fileAge = now - playlistFile.timestamp;
				// Example with the default of 86400000: a file stamped 25 hours ago has an age of
				// 90000000, which is more than the limit, so it is STALE. A timestamp in the
				// future gives a negative age and is also STALE.
				if ( maxAgeMillis > 0 && ( fileAge < 0 || fileAge > maxAgeMillis )  ) {
					/* The Playlist is too old. */
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistFile.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				/* The Playlist file has not been stored. */
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Sets SAVING, then SAVED with a PLAYLIST_SAVED broadcast on success. A null playlist, a null
	 * or empty name, or an IOException ends in ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		Intent broadcastIntent;
		if ( playlist != null && fileName != null && !"".equals(fileName) ) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so a CANCEL can set its abort mode. onDestroy leaves it alone
			// while the status is SAVING.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if ( playlistFile == null ) {
				return;
			}
			try {
				playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				/* Broadcast to indicate that the Playlist has been saved. */
				broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238559.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only when the arguments are invalid or the write threw, because success returns
		// early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * The field feeds the broadcasts, and the preference feeds the static queries.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238559.PlaylistManager", Context.MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("STATUS", newStatus.name());
				// commit writes at once, on the worker thread, so a getStatus call made after this
				// returns sees the new value.
				editor.commit();
			}
		}
		return;
	}
	
	/**
	 * Takes the status from the field, so callers must call setStatus first. The file name and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent;
		broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238559.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.STATUS", status.name());
		if ( fileName != null ) {
			broadcastIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", fileName);
		}
		if ( playlistId != null ) {
			broadcastIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
		return;
	}
	
}
