/*
 * Loads, expands and saves playlists on the IntentService worker thread, records each stage as a
 * PlaylistStatus in shared preferences and reports each outcome by broadcast. onHandleIntent
 * dispatches LOAD, EXPAND and SAVE. A successful LOAD or EXPAND replaces the static
 * currentPlaylist, and SAVE writes whatever it holds, so EXPAND and SAVE depend on an earlier
 * LOAD, EXPAND or setCurrentPlaylist. CANCEL is taken in onStartCommand on the main thread as soon
 * as it arrives: it sets a flag and signals the storage or expander object the worker is using.
 * The static readers decode the stored status so other components can poll progress without
 * binding.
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

public class Audio238573_PlaylistManager extends IntentService {

	/**
	 * File object of the most recent load or save; volatile because onStartCommand and onDestroy
	 * read it from the main thread while the worker replaces it.
	 */
	private volatile Playlist.PlaylistFile storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast report this field as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true here, so once CANCEL arrives, later LOAD or EXPAND intents handled by
	 * this instance also end in a cancelled status.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Static so the playlist outlives this service instance and other components can reach it
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio238573_PlaylistManager() {
		super("Audio238573_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist target) {
		currentPlaylist = target;
	}

	/**
	 * Reads the same preference file and STATUS key that setStatus writes, and returns UNKNOWN
	 * when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238573.PlaylistManager", Context.MODE_PRIVATE);
		if (null != sp  &&  sp.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns a playlist only for a finished, unfailed load whose age fits beforeMillis, where
	 * zero or less turns the age check off. With the default limit of 86,400,000, a file stamped 2
	 * hours ago (age 7,200,000) is FRESH, while one 25 hours old, or stamped in the future so the
	 * age is negative, is STALE and gives null.
	 */
	private Playlist loadPlaylist(String playlistFileName, long beforeMillis) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistFile();
		if (null != storage) {
			try {
				// Taken before the load so the time spent reading the file is not added to the
				// playlist's age.
				long currentMillis = System.currentTimeMillis();
				storage.load(this, playlistFileName);
				if (!storage.isCancelled()  &&  !storage.hasFailed()) {
					long ageMillis = currentMillis - storage.timestamp;
					if (beforeMillis <= 0  ||  (ageMillis >= 0  &&  ageMillis <= beforeMillis)) {
						playlist = storage.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!storage.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, or a null or empty name, is reported as ERROR_SAVING and no PLAYLIST_SAVED
	 * is sent. The new file object goes into storage, and while status is SAVING, onDestroy leaves
	 * it alone so shutdown does not cancel a save.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if (null == playlist  ||  null == playlistFileName  ||  "".equals(playlistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistFile(playlist);
			if (null == storage) {
			} else {
				try {
					storage.save(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);
					// Inform listeners that saving is complete.
					Intent intent = new Intent();
					intent.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238573.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", playlistFileName);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFileName, null);
				}
			}
		}
	}

	/**
	 * The field is updated first so that a broadcastError call right after this reads the new
	 * status. commit writes synchronously, so readStatus in another component sees the value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Write status to shared preferences.
		SharedPreferences sp = getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238573.PlaylistManager", Context.MODE_PRIVATE);
		if (null != sp) {
			SharedPreferences.Editor spe = sp.edit();
			if (null != spe) {
				spe.putString("STATUS", newStatus.name());
				spe.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the field, so callers set the status before calling this; the
	 * filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238573.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Notify PlaylistFile or PlaylistExpander that it needs to abort.
		if (status != PlaylistStatus.SAVING  &&  null != storage  &&  (storage.isPending()  ||  storage.isRunning())) {
			storage.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
		}
		if (null != expander  &&  (expander.isPending()  ||  expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			// We should never get this message, but it's better to be safe than sorry.

		} else {
			final String action = intent.getAction();
			if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238573.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME");
				// Defaults to 86,400,000 ms, which is 24 hours, when the caller gives no maximum
				// age.
				long beforeMillis = intent.getLongExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86_400_000);
				// Verify that there's a filename.
				if (null == filename  ||  "".equals(filename)) {
					// Ooops!  We're toast!
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, beforeMillis);
					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist came back; the expander check also
					// catches a CANCEL that was aimed at an earlier expansion.
					if (cancelRequested  ||  (null != storage  &&  storage.isCancelled())  ||  (null != expander  &&  expander.isCancelled())) {
						////////////////////////////////////////
						// Cancelled.  Notify and do nothing. //
						////////////////////////////////////////
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != loadedPlaylist) {
						//////////////////////////////////////////////////
						// Load successful.  Notify via broadcast.      //
						//////////////////////////////////////////////////
						if (null != loadedPlaylist) {
							Intent onInformDoneIntent = new Intent();
							onInformDoneIntent.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238573.PlaylistManager.broadcast.PLAYLIST_LOADED");
							onInformDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers can fetch the new playlist
							// at once with getCurrentPlaylist.
							currentPlaylist = loadedPlaylist;
							onInformDoneIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(onInformDoneIntent);
						}
					} else {
						// Load error.
						Intent onInformDoneIntent = new Intent();
						onInformDoneIntent.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						onInformDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						onInformDoneIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.STATUS", status.name());
						onInformDoneIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(onInformDoneIntent);
					}
				}

			} else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238573.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The current playlist serves as the template; if there is none, the outer else
				// reports ERROR_EXPANDING with a null id.
				Playlist template = currentPlaylist;
				String templateId = null;
				if (null != template) {
					templateId = template.id;
					// Resource ids of the four string arrays handed to the expander; 0 is used
					// when an extra is missing.
					final int filesResId = intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descResId = intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String destFileName = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME");
					// A null name passes this test because "".equals(null) is false, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean savePlaylist =  (!"".equals(destFileName)  &&
							intent.getBooleanExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist expandedPlaylist = null;
					// A pending cancel is honoured before any resources are read, and the method
					// returns without building anything.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
						return;
					} else if (null != template) {
						Resources res = getResources();
						if (null != res) {
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// expand runs on this thread.
							expander = new Playlist.PlaylistExpander(template.id, template.title);
							if (null == expander) {
							} else {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descResId);
								String[] tracktypes = res.getStringArray(typesResId);
								expander.title = template.title;
								expander.category = template.category;
								expander.description = template.description;
								expander.tags = template.tags;
								Playlist.PlaylistExpander builder = expander.expand(files, titles, descriptions, tracktypes);
								expandedPlaylist = builder.build();
							}
						}
					}
					// A cancel raised during expansion wins over a playlist that was built anyway.
					if (null != expander  &&  expander.isCancelled()) {
						// Cancelled.  Notify and do nothing.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templateId);
					} else if (null != expandedPlaylist) {
						// Expansion successful.  Save status and broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						if (null != expandedPlaylist) {
							Intent onInformDoneIntent = new Intent();
							onInformDoneIntent.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							onInformDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the template, so a later SAVE or EXPAND works on the
							// expanded playlist.
							currentPlaylist = expandedPlaylist;
							onInformDoneIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(onInformDoneIntent);
						}
						// Runs after PLAYLIST_EXPANDED is sent and moves status on to SAVING, then
						// SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, destFileName);
						}
					} else {
						// Expand error.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templateId);
					}
				} else {
					// Ooops!  We're toast!
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, templateId);
				}

			} else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238573.PlaylistManager.action.SAVE".equals(action)) {
				// Writes currentPlaylist as left by the last LOAD or EXPAND; when it is null,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);

			} else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238573.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel is handled immediately in onStartCommand.

			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches the running storage
	 * or expander while onHandleIntent is still busy. super still queues the CANCEL intent, and
	 * onHandleIntent later does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238573.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel has a higher priority, so we handle it out of sequence and immediately.
				cancelRequested = true;
				if (null != storage) {
					// Notify PlaylistFile or PlaylistExpander that it needs to abort.
					storage.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
				}
				if (null != expander) {
					expander.cancel();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
