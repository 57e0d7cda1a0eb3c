package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Playlist.PlaylistExpander;
import com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This IntentService creates and manages Playlist instances. It performs the
 * following tasks:
 * <ul>
 *     <li>Load a playlist from a file</li>
 *     <li>Save a playlist to a file</li>
 *     <li>Expand a playlist with track metadata taken from string array
 *         resources</li>
 * </ul>
 * 
 * @see Playlist
 * @see PlaylistFile
 */
public class Audio238567_PlaylistManager extends IntentService {
    /**
     * Broadcast when a playlist has been successfully saved to file
     */
    static final String BROADCAST_PLAYLIST_SAVED = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238567.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast when a playlist has been successfully loaded from file
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238567.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast when a playlist could not be loaded from file
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast when a playlist has been successfully expanded
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238567.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast when an error occurred creating a playlist
     */
    static final String BROADCAST_ERROR = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238567.PlaylistManager.broadcast.ERROR";

    /**
     * Action to expand a playlist with track metadata from string array
     * resources
     */
    static final String ACTION_EXPAND = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238567.PlaylistManager.action.EXPAND";

    /**
     * Action to save a playlist to a file
     */
    static final String ACTION_SAVE = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238567.PlaylistManager.action.SAVE";

    /**
     * Action to load a playlist from a file
     */
    static final String ACTION_LOAD = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238567.PlaylistManager.action.LOAD";

    /**
     * Acted on in onStartCommand, not in onHandleIntent. The intent queue is worked one job at a
     * time, so a cancel waiting in the queue would only be seen after the job it should stop had
     * ended.
     */
    static final String ACTION_CANCEL = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238567.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use this prefix, which lacks the "Audio238567." segment that action and broadcast
     * names carry, so senders must use these constants rather than build keys by hand.
     */
    static final String EXTRA_PREFIX = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.";

    /**
     * Extra key used as filename for a playlist file
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * On BROADCAST_PLAYLIST_EXPANDED this holds the expanded playlist's id. On BROADCAST_ERROR it
     * holds the id of the playlist being expanded, and it is left out when none is known.
     */
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Holds PlaylistStatus.name(), so receivers can turn it back with PlaylistStatus.valueOf.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Extra key used to specify whether a playlist will be saved after it has
     * been expanded
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Extra key used as maximum age of file in milliseconds
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * The four resource id extras must all name string arrays. A missing extra yields 0, and
     * Resources.getStringArray(0) throws Resources.NotFoundException out of onHandleIntent.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Written on the worker thread but read from onStartCommand and onDestroy on the main thread,
     * hence volatile, so a cancel reaches the file in use.
     */
    private volatile PlaylistFile playlistFile;

    /**
     * Volatile for the same reason as playlistFile: cancel() is called from the main thread while
     * expand runs on the worker thread.
     */
    private volatile PlaylistExpander expander;

    /**
     * Only ever set to true, by ACTION_CANCEL. Once set, every later load or expand in this
     * service instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so callers can read it through getCurrentPlaylist without binding. It outlives the
     * service instance but not the process.
     */
    static private Playlist currentPlaylist;

    /**
     * In-memory copy used for broadcast extras. The static status checks read the copy persisted
     * by setStatus instead.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Create an IntentService with name specified in constructor
     */
    public Audio238567_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio238567_PlaylistManager");
    }

    /**
     * Returns the current playlist
     *
     * @return the current playlist, {@code null} if none is set
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads a Playlist from a file if it exists
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        playlistFile = new PlaylistFile();

        if (playlistFile != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // Only read the Playlist itself if the file was not cancelled or invalid
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // The age is measured from the time taken before open, so time spent opening
                    // is not counted. With the default of 86400000 ms, a file stamped 90000000 ms
                    // ago is STALE. A timestamp in the future also counts as stale. A maxAgeMillis
                    // of 0 or less turns the check off.
                    long fileAge = currentTimeMillis - playlistFile.timestamp;

                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) { // file is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        // Null on every path except a fresh read. The status says why, except after a cancelled
        // open, where it stays as the caller set it.
        return playlist;

    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN if none was stored. A stored
     * name that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The file name and MODE_PRIVATE must match setStatus, or the two would read and
        // write different stores.
        SharedPreferences prefs = context.getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238567.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;

    }

    /**
     * Sets the playlist that will be returned when getCurrentPlaylist is called
     *
     * @see {@link #getCurrentPlaylist()}
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // An empty filename is rejected the same way as null. No file is touched, and only an
        // error broadcast is sent.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError( // no playlist id when saving
                            filename,
                            null
            );
            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
        }

        playlistFile = new PlaylistFile(playlist);

        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);

                // SAVED is set only after save returns without throwing.
                setStatus(PlaylistStatus.SAVED);

                //tell the world that the playlist has been saved
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(
                        EXTRA_FILENAME,
                        filename
                );
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError( // no playlist id when saving
                                filename,
                                null
                );
            }
        }

    }

    /**
     * commit() writes synchronously, so the status is on disk before any broadcast that follows,
     * and a receiver calling getStatus sees the new value.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238567.PlaylistManager",
                0
        );

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(
                        "STATUS",
                        status.name()
                );

                editor.commit();
            }
        }

    }

    /**
     * Call setStatus first: the status extra is taken from the field. The second argument goes out
     * as EXTRA_PLAYLIST_ID, and each optional extra is left out when null.
     */
    private void broadcastError(String filename, String wplFilename) {

        Intent activityIntent = new Intent();

        activityIntent.setAction(BROADCAST_ERROR);

        activityIntent.addCategory(Intent.CATEGORY_DEFAULT);

        activityIntent.putExtra(
                EXTRA_STATUS,
                status.name()
        );

        if (filename != null) {
            activityIntent.putExtra(
                    EXTRA_FILENAME,
                    filename
            );
        }

        if (wplFilename != null) {
            activityIntent.putExtra(
                    EXTRA_PLAYLIST_ID,
                    wplFilename
            );
        }

        sendBroadcast(activityIntent);
    }

    /**
     * Called on service startup
     *
     * @see Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called when service is destroyed
     *
     * @see Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Abort unfinished file work, but let a save in progress finish
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.abortMode = PlaylistFile.AbortMode.CANCEL;
            }
        }

        // Unlike file work, a pending or running expansion is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     * 
     * @see IntentService#onHandleIntent(Intent)
     * @see Intent#getAction()
     * @see #ACTION_CANCEL
     * @see #ACTION_EXPAND
     * @see #ACTION_SAVE
     * @see #ACTION_LOAD
     * @see #getStatus(ContextWrapper)
     * @see #setStatus(PlaylistStatus)
     * @see #broadcastError(String, String)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, one intent at a time, in the order they were started.
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding reports busy from
                // the very start of the job.
                setStatus(PlaylistStatus.LOADING);

                final String wplFilename = intent.getStringExtra(
                        EXTRA_FILENAME
                );

                // Default 86400000 ms = 24 × 60 × 60 × 1000, one day. Pass 0 to accept a file of
                // any age.
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                            86400000L
                );

                if (wplFilename == null || "".equals(wplFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(
                                    wplFilename,
                                    null // no playlist id while loading
                    );
                    return;
                }

                Playlist playlist = loadPlaylist(
                                wplFilename,
                                maxAgeMillis
                );

                // Any of the three cancel signals wins over the load result. A playlist that was
                // read is then dropped, and the current playlist stays unchanged.
                if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {

                    if (playlist != null) {
                        // tell the world that the playlist has been loaded
                        if (playlist != null) {
                            Intent activityIntent = new Intent();
                            activityIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling getCurrentPlaylist see
                            // the new playlist.
                            setCurrentPlaylist(playlist);
                            activityIntent.putExtra(
                                    EXTRA_FILENAME,
                                    wplFilename
                            );
                            sendBroadcast(activityIntent);
                        }
                    } else {
                        // The status extra is NOT_FOUND, STALE or ERROR_LOADING.
                        Intent activityIntent = new Intent();

                        activityIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

                        activityIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        activityIntent.putExtra(
                                EXTRA_STATUS,
                                status.name()
                        );

                        activityIntent.putExtra(
                                EXTRA_FILENAME,
                                wplFilename
                        );

                        sendBroadcast(activityIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(
                                    wplFilename,
                                    null // no playlist id while loading
                    );
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the current playlist, so a successful LOAD must come first. A
                // LOAD started earlier finishes before this runs.
                final Playlist plist = getCurrentPlaylist();
                String wplFilename = null;

                if (plist != null) {
                    wplFilename = plist.id;

                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID,
                            0
                    );

                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID,
                            0
                    );

                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID,
                            0
                    );

                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID,
                            0
                    );

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving needs the extra set to true and a non-empty filename. A null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(
                                                                                    EXTRA_SAVE_AFTER_EXPANDING,
                                                                                    false
                                                                                 );

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(
                                        null, // no filename for an expand operation
                                        plist.id
                        );
                        return;
                    } else if (plist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            expander = new PlaylistExpander(
                                            plist.id,
                                            plist.title
                            );

                            if (expander != null) {
                                final String[] hrefs = resources.getStringArray(filesResId);

                                final String[] titles = resources.getStringArray(titlesResId);

                                final String[] descriptions = resources.getStringArray(descriptionsResId);

                                final String[] trackTypeSettings = resources.getStringArray(trackTypesResId);

                                expander.author = plist.author;
                                expander.category = plist.category;
                                expander.description = plist.description;
                                expander.copyright = plist.copyright;

                                expandedPlaylist = expander.expand(
                                        hrefs,
                                        titles,
                                        descriptions,
                                        trackTypeSettings
                                ).build();
                            }
                        }
                    }

                    // Cancellation during expand wins over any result, and the expanded playlist
                    // is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(
                                        null, // no filename for an expand operation
                                        wplFilename
                        );
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // tell the world that the playlist has been expanded
                        if (expandedPlaylist != null) {
                            Intent activityIntent = new Intent();
                            activityIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the current playlist before the broadcast, as the load path
                            // does.
                            setCurrentPlaylist(expandedPlaylist);
                            activityIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id
                            );
                            sendBroadcast(activityIntent);
                        }

                        // The save runs after the EXPANDED broadcast. The status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING, each with its own broadcast.
                        if (save) {
                            // Expansion worked, so save expanded playlist
                            savePlaylist(
                                            expandedPlaylist,
                                            filename
                            );
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(
                                        null, // no filename for an expand operation
                                        wplFilename
                        );
                    }
                } else {
                    // With no current playlist, the error carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(
                                    null, // no filename for an expand operation
                                    null
                    );
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(
                        getCurrentPlaylist(),
                        filename
                );
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Called when service is started
     *
     * @see Service#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Runs on the main thread before the intent is queued, so the flags reach a job that
            // is already running. The cancel intent is still passed on and queued, where
            // onHandleIntent does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.abortMode = PlaylistFile.AbortMode.CANCEL;
                }

                if (expander != null) {
                    expander.cancel();
                }
            }
        }

        return super.onStartCommand(
                                    intent,
                                    flags,
                                    startId
                                  );
    }

    /**
     * These checks read the persisted status. If the process ends mid-job, the status stays
     * LOADING, EXPANDING or SAVING until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }
}
