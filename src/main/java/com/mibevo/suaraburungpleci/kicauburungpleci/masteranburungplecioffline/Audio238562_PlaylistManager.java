/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome as a broadcast. It also stores a PlaylistStatus name in SharedPreferences,
 * so the static queries (getStatus, isExpanding and the others) can read progress from any context
 * without binding to the service. A load reads a file through Playlist.PlaylistFile and, if the
 * file is not too old, publishes it as the static currentPlaylist. An expand builds a new playlist
 * from four string-array resources plus metadata copied from currentPlaylist, replaces it, and can
 * then save it; a save writes currentPlaylist to a file. Cancel intents act in onStartCommand on
 * the calling thread before queuing, which is why the flags and worker objects they touch are
 * volatile.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Async PlaylistManager, which schedules loading/expanding/saving,
 * and publishes results to event broadcast bus.
 * 
 *
 */
public class Audio238562_PlaylistManager extends IntentService {

    /**
     * The Audio.player PlaylistManager PLAYLIST_LOADED event.
     * 
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238562.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * The Audio.player PlaylistManager PLAYLIST_NOT_LOADED event.
     * 
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The Audio.player PlaylistManager PLAYLIST_SAVED event.
     * 
     */
    private static final String ACTION_PLAYLIST_SAVED = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238562.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The Audio.player PlaylistManager PLAYLIST_EXPANDED event.
     * 
     */
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238562.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * The Audio.player PlaylistManager ERROR event.
     * 
     */
    private static final String ACTION_ERROR = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238562.PlaylistManager.broadcast.ERROR";
    
    /**
     * Request action for onHandleIntent; it reads EXTRA_FILENAME and, optionally,
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final String ACTION_LOAD = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238562.PlaylistManager.action.LOAD";

    /**
     * File name extra, used both by requests and by the loaded, not-loaded, saved and error
     * broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME";
    
    /**
     * Read as a long; when absent it defaults to 86400000 ms, and zero or a negative value turns
     * off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Carries the name of the status field at the moment the not-loaded or error broadcast is
     * built.
     */
    private static final String EXTRA_STATUS = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.STATUS";

    private static final String ACTION_EXPAND = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238562.PlaylistManager.action.EXPAND";
    
    /**
     * This and the next three extras hold resource IDs of string arrays. They default to 0 when
     * absent and go straight to getStringArray, so an expand request must supply all four.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the file name extra is not the empty string; see how saveAfterExpanding
     * is derived in onHandleIntent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Playlist ID put on the expanded broadcast and on error broadcasts raised during expansion.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Acted on in onStartCommand; the queued copy reaches onHandleIntent and does nothing there.
     */
    private static final String ACTION_CANCEL = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238562.PlaylistManager.action.CANCEL";
    
    /**
     * Save request that writes currentPlaylist to the file named by EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238562.PlaylistManager.action.SAVE";

    /**
     * Shared preferences name.
     */
    private static final String PREFS_NAME = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238562.PlaylistManager";

    /**
     * Status preferences key.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Cancelled flag, used to coordinate the loading thread with requests to
     * cancel.
     */
    private volatile boolean cancelled;

    /**
     * Playlist loader.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * Playlist expander.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * The playlist status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates a new instance.
     */
    public Audio238562_PlaylistManager() {
        // The name passed to IntentService is used as the name of its worker thread.
        super("Audio238562_PlaylistManager");
    }

    /**
     * Returns the current playlist.
     * 
     * @return Playlist the current playlist
     */
    static Playlist getCurrentPlaylist() {
        // Stays null until a load or expand succeeds or setCurrentPlaylist is called, so callers
        // must handle null.
        return currentPlaylist;
    }

    /**
     * Loads and returns the Audio.player playlist from the specified file,
     * or null if it could not be loaded.
     * 
     * @param fileName
     *            The playlist file name.
     * @param maxAgeMilliSecs
     *            The maximum age in milliseconds. If maxAgeMillisecs > 0 then
     *            the file must be younger than the limit in order to be
     *            successfully loaded.
     * @return Playlist the Audio.player playlist, or null
     */
    private Playlist loadPlaylist(final String fileName, 
                                  final long maxAgeMilliSecs) {
    	// Returns null when the file is missing, unreadable, stale, cancelled or failed. Only a
    	// missing, unreadable, stale or failed file changes the status here; a cancelled read
    	// leaves the status as the caller set it.
    	long now;
    	// Age of the file in milliseconds, measured from the moment loading started.
    	long age;
    	Playlist pl = null;
        
        // Kept in the field rather than a local so that onStartCommand and onDestroy can set its
        // abortMode while load runs.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before load, so a slow read does not make the file look older.
                now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                // Only a read that was neither cancelled nor failed has a timestamp worth
                // checking.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age is
                    // 90000000, which exceeds the limit, so the status becomes STALE and null is
                    // returned.
                    age = now - playlistFile.timestamp;
                    
                    // A negative age, meaning a timestamp in the future, is treated as stale too,
                    // but only when an age limit is in force.
                    if ((maxAgeMilliSecs > 0)
                        && ((age < 0) || (age > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                        
                    } else {
                        pl = playlistFile.createPlaylist(this);
                        // FRESH is set even if createPlaylist returns null; onHandleIntent then
                        // sends NOT_LOADED carrying FRESH.
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!playlistFile.isCancelled()) {
                    // A failed read that was not cancelled is reported as ERROR_LOADING; a
                    // cancelled one leaves the status for onHandleIntent to settle.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (final FileNotFoundException e) {
                // This catch must stay above the IOException catch, because FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }            
        }

        return pl;
    }

    /**
     * Returns the current playlist status.
     * 
     * @param context
     *            The context in which the app is running.
     * 
     * @return the Audio.player playlist status
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
    	// UNKNOWN is returned when no status has ever been stored.
    	PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE; the same name and mode are used by setStatus, so both
        // sides see one file.
        final SharedPreferences settings = context.getSharedPreferences(
            PREFS_NAME, 0);
        
        if ((settings != null) && settings.contains(PREFS_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            ps = PlaylistStatus.valueOf(settings.getString(
                PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return ps;
    }

    /**
     * Sets the current playlist.
     * 
     * @param pl
     *            The current playlist.
     */
    static void setCurrentPlaylist(final Playlist pl) {
        // The new value is what the next EXPAND or SAVE request reads, because both use this
        // static field.
        currentPlaylist = pl;
    }

    /**
     * Saves the given playlist to the specified file.
     * 
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist or a null or empty name fails without touching the file; a null name is
        // then left off the error broadcast.
        if ((playlist == null) || (fileName == null) 
                || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            
        } else {
            // Set before writing so that isSavingOrExpanding reports true and onDestroy leaves
            // this loader running instead of aborting it.
            setStatus(PlaylistStatus.SAVING);
            
            // The loader field is replaced with a saver, which is what onDestroy inspects together
            // with the SAVING status.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, fileName);
                    
                    // SAVED is persisted before the broadcast, so a receiver that calls getStatus
                    // sees the final status.
                    setStatus(PlaylistStatus.SAVED);
    
                    final Intent eventIntent = new Intent();
                    eventIntent.setAction(ACTION_PLAYLIST_SAVED);
                    eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    eventIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(eventIntent);
    
                } catch (final IOException e) {
                    e.printStackTrace();
                    
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }            
        }
    }
    
    /*
     * Saves the status to preferences.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The in-memory copy is what broadcastError and onDestroy read; the preference copy serves
        // the static queries.
        status = newStatus;
        
        final SharedPreferences settings = getSharedPreferences(
            PREFS_NAME, 0);

        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                // commit writes synchronously, so the status is on disk before any broadcast sent
                // right after this call.
                editor.commit();
            }
        }
    }

    /*
     * Broadcasts an error.
     */
    private void broadcastError(final String fileName, final String pid) {
        // The status extra comes from the field, so every caller sets the error status first and
        // then calls this method.
        final Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            i.putExtra(EXTRA_FILENAME, fileName);
        }
        if (pid != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, pid);
        }
        sendBroadcast(i);
    }

    /**
     * Returns true if the playlist is being expanded.
     * 
     * @param context
     *            The context in which the app is running.
     * 
     * @return true if the playlist is being expanded; false otherwise.
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted status, so it reflects the last setStatus call made by any instance
        // of this service.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist is loading or being expanded.
     * 
     * @param context
     *            The context in which the app is running.
     * 
     * @return true if the playlist is loading or being expanded; false
     *         otherwise.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        // LOADING is set at the start of a load request and replaced by the load's final status.
        final PlaylistStatus status = getStatus(context);
        
        return ((status == PlaylistStatus.LOADING) 
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns true if the playlist is being saved or being expanded.
     * 
     * @param context
     *            The context in which the app is running.
     * 
     * @return true if the playlist is being saved or being expanded; false
     *         otherwise.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        // SAVING is set by save requests and by an expand that saves afterwards.
        final PlaylistStatus status = getStatus(context);
        
        return ((status == PlaylistStatus.SAVING) 
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * On create.
     * 
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * On destroy.
     * 
     */
    @Override
    public void onDestroy() {
        // A running save is left alone while a pending or running load is told to abort; the
        // status check is what tells a saver apart from a loader.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) 
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
        }

        // An expander that has not finished is cancelled as the service stops.
        if ((playlistExpander != null) && (playlistExpander.isPending()
            || (playlistExpander.isRunning()))) {
            playlistExpander.cancel();
        }        
        
        super.onDestroy();
    }

    /**
     * On handle intent.
     * 
     * @param intent
     *            The intent.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the single worker thread, so load, expand and save requests never overlap within
        // one service instance.
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file name is checked, so a bad request briefly
                // reads as loading and then as ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    
                } else {
                    // Returns null on any problem and has already stored the reason in status,
                    // except for cancellation.
                    final Playlist pl = loadPlaylist(fileName, maxAge);
                    
                    // Cancellation is checked from all three sources, because a cancel may arrive
                    // through the flag or through the loader's abortMode at any point during the
                    // read.
                    if ((cancelled) || ((playlistFile != null) 
                            && playlistFile.isCancelled()) 
                            || ((playlistExpander != null) 
                            && playlistExpander.isCancelled())) {
                        
                        // This overrides any status loadPlaylist set, so a cancelled read always
                        // reports CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        
                    } else {
                        // NOT_LOADED carries the status from loadPlaylist, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell the reasons apart.
                        if (pl == null) {
                            final Intent eventIntent = new Intent();
                            eventIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            eventIntent.putExtra(EXTRA_STATUS, status.name());
                            eventIntent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(eventIntent);

                        } else {
                            // Confirm loading completed.
                            if (pl != null) {
                                final Intent eventIntent = new Intent();
                                eventIntent.setAction(ACTION_PLAYLIST_LOADED);
                                eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // The playlist is published before the broadcast is sent, so
                                // receivers can fetch it at once through getCurrentPlaylist. The
                                // status stays FRESH.
                                currentPlaylist = pl;
                                
                                eventIntent.putExtra(EXTRA_FILENAME, fileName);
                                sendBroadcast(eventIntent);
                            }
                        }
                    }
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted first, which makes isExpanding and the other two queries
                // report true for the whole expansion.
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist pl = null;
                // A local snapshot is taken so that a concurrent setCurrentPlaylist cannot change
                // the source partway through.
                final Playlist cp = currentPlaylist; 

                if (cp == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                
                } else {
                    // The ID is captured so that later error broadcasts can name the source
                    // playlist even if pl stays null.
                    final String cpid = cp.id;

                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing file name with the flag set still
                    // yields true; savePlaylist then sets ERROR_SAVING and broadcasts an error.
                    final boolean saveAfterExpanding =
                        !("".equals(fileName)) && (intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Handles a cancel that arrived before expansion began; the early return skips
                    // every later status change.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cp.id);
                        return;
                    } else if (cp != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // it while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(
                                cp.id, cp.title);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = 
                                    res.getStringArray(descsResId);
                                final String[] trackTypes = 
                                    res.getStringArray(trackTypesResId);

                                final Playlist.PlaylistExpander pe =
                                    playlistExpander;

                                // Author, info, annotation and image URL carry over from the
                                // source playlist; ID and title were passed to the constructor.
                                pe.author = cp.author;
                                pe.info = cp.info;
                                pe.annotation = cp.annotation;
                                pe.imageUrl = cp.imageUrl;
                                
                                // The four arrays are passed in files, titles, descriptions and
                                // types order, and whatever build returns becomes the new
                                // playlist.
                                pl = pe.expand(
                                        files, titles, descriptions, 
                                        trackTypes).build();
                            }
                        }
                    }                    

                    // Cancellation is tested before the null check, so a cancelled expansion
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if ((playlistExpander != null) 
                            && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cpid);
                        
                    } else if (pl == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, cpid);
                        
                    } else {
                        // When a save follows, the status goes from EXPANDED to SAVING and then to
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (pl != null) {
                            final Intent eventIntent = new Intent();
                            eventIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The expanded playlist replaces the source before the broadcast, so
                            // receivers read the new one.
                            currentPlaylist = pl;
                            
                            eventIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            sendBroadcast(eventIntent);
                        }
                        
                        if (saveAfterExpanding) {
                            // Saves the playlist just built, which is now also currentPlaylist.
                            savePlaylist(pl, fileName);
                        }
                    }            
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is also set inside savePlaylist; here it is set before the extra is read.
                setStatus(PlaylistStatus.SAVING);
                
                final String fileName = intent.getStringExtra(
                        EXTRA_FILENAME);

                // If no load or expand has succeeded, currentPlaylist is null and savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
                
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand.
            }
        }
    }

    /**
     * On start command.
     * 
     * @return the result of the superclass implementation.
     */
    @Override
    public int onStartCommand(final Intent intent, 
                              final int flags, 
                              final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the active loader or expander while the worker is still busy with it.
        if ((intent != null)
            && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
        }
        
        // The superclass queues every intent, cancel included, for onHandleIntent and returns its
        // usual start mode.
        final int result = super.onStartCommand(intent, flags, startId);

        return result;
    }
}
