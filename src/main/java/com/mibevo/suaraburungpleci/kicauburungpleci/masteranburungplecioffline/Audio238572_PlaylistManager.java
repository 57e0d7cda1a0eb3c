/*
 * Runs as an IntentService that loads, expands and saves one shared playlist on its worker thread
 * and reports each outcome as a broadcast. onStartCommand runs on the main thread and handles
 * ACTION_CANCEL at once, setting the cancelled flag and aborting the active PlaylistFile or
 * PlaylistExpander, while onHandleIntent works through queued LOAD, EXPAND and SAVE intents one at
 * a time. Results go into the static currentPlaylist, which EXPAND and SAVE read, so they only
 * have input once a LOAD, an EXPAND or setCurrentPlaylist has set it. Every status change is
 * written to private SharedPreferences, which the static isLoading, isExpanding and isSaving
 * helpers read back from other components.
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

public class Audio238572_PlaylistManager extends IntentService {

	/**********************************************************************
	 * CONSTANTS
	 **********************************************************************/
    public static final String ACTION_LOAD =
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238572.PlaylistManager.action.LOAD";

    // Parameters accompanying ACTION_LOAD intent
    /*
     * <entry key="PlaylistManager.extra.FILENAME" value="The playlist file to be loaded."/>
     * <entry key="PlaylistManager.extra.MAX_AGE_MILLISECS" value="Time in milliseconds that a saved file is still valid.  0 means get file regardless of age."/>
     */
    public static final String EXTRA_FILENAME =
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME";
    /**
     * Must be put as a long, because it is read with getLongExtra. An extra stored as an int is
     * not returned by getLongExtra, so the one-day default would apply.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String ACTION_SAVE =
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238572.PlaylistManager.action.SAVE";

    public static final String ACTION_EXPAND =
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238572.PlaylistManager.action.EXPAND";

    // Parameters accompanying ACTION_EXPAND intent
    /*
     * <entry key="PlaylistManager.extra.FILES_RES_ID" value="The array to be used to get track resource files."/>
     * <entry key="PlaylistManager.extra.TITLES_RES_ID" value="The array to be used to get track titles."/>
     * <entry key="PlaylistManager.extra.DESCRIPTIONS_RES_ID" value="The array to be used to get track descriptions."/>
     * <entry key="PlaylistManager.extra.TRACK_TYPES_RES_ID" value="The array to be used to indicate track types."/>
     * <entry key="PlaylistManager.extra.SAVE_AFTER_EXPANDING" value="Optional flag to indicate whether the expanded playlist should be saved: default false."/>
     * <entry key="PlaylistManager.extra.FILENAME" value="The file used to save the expanded playlist to if SAVE_AFTER_EXPANDING = true."/>
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Acted on in onStartCommand rather than in the worker queue, so it reaches work that is
     * already running.
     */
    public static final String ACTION_CANCEL =
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238572.PlaylistManager.action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED =
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238572.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // Parameters accompanying ACTION_PLAYLIST_LOADED broadcast
    /*
     * <entry key="PlaylistManager.extra.FILENAME" value="The filename extra of the intent."/>
     */

    public static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Parameters added to ACTION_PLAYLIST_NOT_LOADED broadcast
    /*
     * <entry key="PlaylistManager.extra.STATUS" value="The status of current activity. e.g., STALE, NOT_FOUND."/>
     * <entry key="PlaylistManager.extra.FILENAME" value="The filename extra of the intent."/>
     */

    public static final String ACTION_PLAYLIST_SAVED =
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238572.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Parameters added to ACTION_PLAYLIST_SAVED broadcast
    /*
     * <entry key="PlaylistManager.extra.FILENAME" value="The filename extra of the intent."/>
     */

    public static final String ACTION_PLAYLIST_EXPANDED =
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238572.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Parameters added to ACTION_PLAYLIST_EXPANDED broadcast
    /*
     * <entry key="PlaylistManager.extra.PLAYLIST_ID" value="The playlist that was expanded."/>
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Carries the status name that was current when the error was sent, plus a filename or
     * playlist ID when one is known.
     */
    public static final String ACTION_ERROR =
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238572.PlaylistManager.broadcast.ERROR";

    // Parameters added to ACTION_ERROR broadcast
    /*
     * <entry key="PlaylistManager.extra.FILENAME" value="The filename extra of the intent if applicable."/>
     * <entry key="PlaylistManager.extra.PLAYLIST_ID" value="The playlist ID extra of the intent if applicable."/>
     * <entry key="PlaylistManager.extra.STATUS" value="The status of current activity. e.g., STALE, NOT_FOUND."/>
     */
    public static final String EXTRA_STATUS =
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.STATUS";

    /**
     * Written on the worker thread and read by onDestroy and the broadcasts. It is volatile so the
     * main thread sees the latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the PlaylistFile from the latest load or save, so a cancel or onDestroy can set
     * abortMode on that operation. The expander field below works the same way for EXPAND.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Only ever set to true. It stays true for the life of this service instance, so every LOAD or
     * EXPAND still queued in the same run reports cancellation.
     */
    private volatile boolean cancelled;

    /**********************************************************************
	 * PLAYLIST COLLECTIONS
	 **********************************************************************/
    // Single current playlist.
    private static Playlist currentPlaylist = null;

    /**
     * Plain unsynchronized access. onHandleIntent writes the field on the worker thread, and
     * callers on other threads may see it change between calls.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }


    /**********************************************************************
	 * METHODS
     **********************************************************************/

	public Audio238572_PlaylistManager() {
		super("Audio238572_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A running or pending load is told to abort by
        // setting its abortMode to CANCEL.
        if (!status.equals(PlaylistStatus.SAVING)) {
            // Abort the playlist file operation unless a save is in progress
            if ((playlistFile != null) && ((playlistFile.isRunning()) || (playlistFile.isPending()))) {
                playlistFile.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
            }
        }

        // Expansion is cancelled whatever the status is, including SAVING.
        if ((playlistExpander != null) && ((playlistExpander.isRunning()) || (playlistExpander.isPending()))) {
            // Cancel expanding if expansion in process.
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread before the intent is queued, so the flags reach work already
		// under way. The intent is still passed to super and later reaches onHandleIntent, where
		// it does nothing.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
			}
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @param Intent intent
	 * intent action can be:
	 * ACTION_LOAD
	 * ACTION_EXPAND
	 * ACTION_SAVE
	 */
	@Override 
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String current_action = intent.getAction();
			if (ACTION_LOAD.equals(current_action)) {

                updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 hours (24 × 60 × 60 × 1000). A value of 0 or
                // less turns the age check in loadPlaylist off.
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

                // A null or empty filename skips loading and reports ERROR_LOADING. When the
                // filename is null, broadcastError leaves the filename extra out.
                if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, max_age_millisecs);

                    // Any of the three cancel signals turns the outcome into CANCELLED_LOADING,
                    // even when a playlist was read. In that case currentPlaylist is not replaced.
                    if ((!cancelled) && ((playlistFile == null) || (!playlistFile.isCancelled())) && ((playlistExpander == null) || (!playlistExpander.isCancelled()))) {

                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on success. The status stays at
                                // FRESH, as set by loadPlaylist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }

                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio238572_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason that loadPlaylist recorded, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
				} else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				}
            } else if (ACTION_EXPAND.equals(current_action)) {

                updateStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                Playlist playlist = null;

                String playlist_id = null;
                // Expansion builds on the current playlist. Without one, the branch below reports
                // ERROR_EXPANDING with no ID.
                Playlist current_playlist = getCurrentPlaylist();

                if (current_playlist != null) {
                    playlist_id = current_playlist.id;
                    // All four IDs must be supplied. The 0 default is not a valid resource ID, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int entries_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false.
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
                        saveAfterExpanding = true;
                    }

                    // Takes a snapshot of the flag so the result is judged on its pre-expansion
                    // value. A cancel that arrives during expand is seen through
                    // playlistExpander.isCancelled instead.
                    final boolean cancelled_before_expanding = cancelled;
                    if (cancelled_before_expanding) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current_playlist.id);
                    } else if (current_playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Create PlaylistExpander
                            playlistExpander = new Playlist.PlaylistExpander(current_playlist.id, current_playlist.title);
                            if (playlistExpander != null) {

                                final String[] entries = resources.getStringArray(entries_res_id);
                                final String[] titles = resources.getStringArray(titles_res_id);
                                final String[] descriptions = resources.getStringArray(descriptions_res_id);
                                final String[] track_types = resources.getStringArray(track_types_res_id);

                                // Copies the current playlist's metadata so the expanded playlist
                                // keeps the same type, description, title and version.
                                playlistExpander.type = current_playlist.type;

                                playlistExpander.description = current_playlist.description;
                                playlistExpander.title = current_playlist.title;
                                playlistExpander.version = current_playlist.version;

                                // Expands the four parallel resource arrays into entries, and
                                // build() returns a new Playlist carrying the same id.
                                playlist = playlistExpander.expand(entries, titles, descriptions, track_types).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    if (cancelled_before_expanding) {
                        // Already reported as CANCELLED_EXPANDING above.
                    } else if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio238572_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the optional save, so
                            // savePlaylist writes the expanded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // The save overwrites EXPANDED with SAVED or ERROR_SAVING and sends
                            // its own broadcast after PLAYLIST_EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(current_action)) {
                // SAVING is set before savePlaylist runs so that onDestroy does not abort the
                // file. If there is no current playlist, savePlaylist reports ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(current_action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Must use the same preferences name and "STATUS" key that updateStatus writes.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238572.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Reads the status field, so callers call updateStatus before this to report the right reason.
     */
    private void broadcastError(String filename, String playlist_id) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        sendBroadcast(broadcastIntent);
    }

    private void savePlaylist(Playlist target_playlist, String filename) {

        // A null playlist, a null filename or an empty filename all fall through to ERROR_SAVING
        // below.
        if ((target_playlist != null) && (filename != null) && (!"".equals(filename))) {
            updateStatus(PlaylistStatus.SAVING);
            // The new PlaylistFile is kept in the field while it writes. onDestroy sees status
            // SAVING and leaves it to finish.
            playlistFile = new Playlist.PlaylistFile(target_playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    // Returning here skips the error report below, which is reached only on
                    // invalid input or an IOException.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set before the preferences, so a broadcast sent right after this reads the same
     * status.
     */
    private void updateStatus(PlaylistStatus new_status) {
        this.status = new_status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238572.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", new_status.name());
                // commit writes synchronously, so a readStatus from another component straight
                // afterwards sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns null unless the file opens and is fresh. Status is left as FRESH, STALE, NOT_FOUND
     * or ERROR_LOADING, or unchanged when the open was cancelled.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        // Stored in the field before loading so a cancel can reach this load through abortMode.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
                // The clock is read before the file is opened, so the age is measured from when
                // loading began.
                long now_millisecs = System.currentTimeMillis();
                try {
                    playlistFile.load(this, filename);
                    // A cancelled load leaves the status at LOADING. onHandleIntent then sets
                    // CANCELLED_LOADING.
                    if ((playlistFile.isCancelled()) || (playlistFile.hasFailed())) {
                        // Cancelled or failed: nothing is loaded.
                        if (!playlistFile.isCancelled()) {
                            updateStatus(PlaylistStatus.ERROR_LOADING);
                        }
                    } else {
                        // Example: with a saved timestamp 1000 ms ago and a max age of 86400000,
                        // the age is 1000, which is within range, so the file is FRESH. A
                        // timestamp in the future gives a negative age and counts as STALE.
                        long age_of_saved_millisecs = now_millisecs - playlistFile.timestamp;
                        if ((max_age_millisecs > 0) && ((age_of_saved_millisecs < 0) || (age_of_saved_millisecs > max_age_millisecs))) {
                            // Saved file older than required.
                            updateStatus(PlaylistStatus.STALE);

                        } else {
                            // Not stale, so load it.
                            playlist = playlistFile.createPlaylist(this);
                            // If get to this point without exception, then playlist file is Fresh.
                            updateStatus(PlaylistStatus.FRESH);
                        }
                    }
                } catch (FileNotFoundException e) {
                    // Checked before IOException, because FileNotFoundException is a subclass of
                    // it and would otherwise be reported as ERROR_LOADING.
                    updateStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
        }
        return playlist;
    }

    /**
     * Also returns true while EXPANDING, because expansion produces the playlist that callers wait
     * for.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Also returns true while EXPANDING, because an EXPAND may end with a save when
     * SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
}
