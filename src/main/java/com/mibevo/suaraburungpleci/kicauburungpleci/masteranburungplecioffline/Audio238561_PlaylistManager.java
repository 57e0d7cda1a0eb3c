/*
 * Runs an IntentService that loads a playlist file, expands the current playlist from string-array
 * resources, and saves a playlist, all on the service's single worker thread, one queued request
 * at a time. Each result is announced as a broadcast carrying the filename or playlist id. Every
 * step records a PlaylistStatus in a field and in private shared preferences, so the static query
 * methods can report progress from any component. The loaded or expanded playlist is kept in a
 * static field, so EXPAND and SAVE only have something to work on after a LOAD succeeds or after
 * setCurrentPlaylist is called. CANCEL requests are handled in onStartCommand on the main thread,
 * so they reach an operation that is already running.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio238561_PlaylistManager extends IntentService {
    private final static String LOG_STATUS = "STATUS";
    /**
     * Name of the private preferences file that holds only the status string, under the key in
     * LOG_STATUS.
     */
    private final static String PREFS_NAME = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238561.PlaylistManager";

    /**
     * Intent actions accepted by onHandleIntent; CANCEL is also intercepted earlier, in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238561.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238561.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238561.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238561.PlaylistManager.action.EXPAND";
    /**
     * The four resource-id extras name string-array resources that supply files, titles,
     * descriptions and track types to the expander; each defaults to 0 when absent.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.STATUS";

    /**
     * Broadcast actions sent with CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED also carry the
     * status name in EXTRA_STATUS.
     */
    public static final String BROADCAST_ERROR = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238561.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238561.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238561.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238561.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Static so the playlist outlives a single service instance and can be read and replaced by
     * other classes in the package through the accessors below.
     */
    private static Playlist currentPlaylist; // currently loaded/expanded playlist
    /**
     * Fields are volatile because the worker thread writes them while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // current status, accessible to this class only
    /**
     * Once set, this flag is not cleared anywhere in this class, so the next load or expand
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled; // flags that cancel action has been requested, accessible to this class only
    /**
     * Replaced by each load or save; onStartCommand and onDestroy abort whichever store is
     * current.
     */
    private volatile Playlist.PlaylistFile playlistStore; // handles operations with playlist file, accessible to this class only
    /**
     * Created only by an expand request; left in place afterwards, so later cancel checks still
     * consult it.
     */
    private volatile Playlist.PlaylistExpander expander; // handles operations with smart playlists, accessible to this class only

    public Audio238561_PlaylistManager() {
        super("Audio238561_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    /**
     * Lets a caller install a playlist, for example so that EXPAND or SAVE can act on it without a
     * prior LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading because expansion builds a new playlist that replaces the
     * current one.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return((s == PlaylistStatus.LOADING) ||
                (s == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return(getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving too, because an expand request can end by writing the playlist to
     * a file.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return((s == PlaylistStatus.SAVING) ||
                (s == PlaylistStatus.EXPANDING));
    }

    /*
     * Gets the status stored in shared preferences
    */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when no status has been stored yet, for example before this
        // service has ever run.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((pref != null) && (pref.contains(LOG_STATUS))) {
            status = PlaylistStatus.valueOf(pref.getString(LOG_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return(status);
    }

    /*
     * Sets the current status and stores it in shared preferences
    */
    private void setStatus(PlaylistStatus status) {
        // The field is what broadcastError and the NOT_LOADED broadcast report, so it must be set
        // before either is sent.
        this.status = status;

        final SharedPreferences pref = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(LOG_STATUS, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handle requests to cancel a playlist load/expansion/save operation
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread before the intent is queued, so the flag and the abort
            // requests reach a load, expand or save that is in progress on the worker thread.
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
        }

        // The CANCEL intent is still queued by the superclass and later reaches onHandleIntent,
        // where it does nothing.
        return(super.onStartCommand(intent, flags, startId));
    }

    @Override
    public void onDestroy() {
        // A save in progress is deliberately not aborted, so a partly written file is avoided,
        // while pending or running loads are told to cancel.
        if ((status != PlaylistStatus.SAVING) &&
                (playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) { // does not wait for saving/loading operations to finish
            playlistStore.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
        }
        // Expansion is cancelled whenever it is running or pending, whatever the current status.
        if (expander != null && (expander.isRunning() || expander.isPending())) { // does not wait for expanding operations to finish
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD path: reads the file, checks its age, and sends LOADED, NOT_LOADED or ERROR.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // if the caller has not provided a filename, exit
                long maxAge;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24*60*60*1000 = 86,400,000 ms, so a playlist saved more than one day
                // before the load counts as stale.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)24*60*60*1000);
                // A missing or empty filename is reported as ERROR_LOADING with no filename extra
                // when it is null.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and
                    // returns null in every case except FRESH.
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over the load result, so a playlist read just before the
                    // cancel arrives is discarded and currentPlaylist stays as it was.
                    if (cancelled ||
                            ((playlistStore != null) && playlistStore.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent newIntent = new Intent();
                                newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a successful load replaces the shared playlist; NOT_LOADED
                                // and error outcomes leave the previous one in place.
                                currentPlaylist = playlist;
                                newIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(newIntent);
                            }
                        } else { // playlist not loaded because
                            // (a) playlist was not found or (b) playlist was stale or (c) playlist could not be read
                                final Intent newIntent = new Intent();
                                // Unlike BROADCAST_ERROR, this tells receivers that the file was
                                // handled but gave no usable playlist.
                                newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // This is NOT_FOUND, STALE or ERROR_LOADING.
                                newIntent.putExtra(EXTRA_STATUS, status.name()); // the last status message
                                newIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(newIntent);
                            }
                        }
                    }
                } // if loading playlist
            else {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Expansion always starts from the shared playlist; the intent only supplies
                    // resource ids and an optional filename.
                    Playlist playlist = currentPlaylist;
                    Resources r = null;
                    if (playlist != null) {
                        // Captured before expansion so error broadcasts can still name the
                        // playlist after the local variable is set to null.
                        final String playlistId = playlist.id;
                        final int filesresid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesresid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsresid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int tracktypesresid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // An empty filename disables saving; a null filename passes this test, and
                        // savePlaylist then reports ERROR_SAVING.
                        boolean saveafterward = !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        // A cancel that arrived before expansion starts skips the expander
                        // entirely and broadcasts the error here.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            playlist = null;
                        } else {
                            if (playlist != null) { // invoke expansion method on smart playlist
                                if ((r = getResources()) != null) {
                                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                    if (expander != null) {
                                        // Each array is read from the resource id taken from the
                                        // intent; the four arrays are handed to the expander
                                        // together.
                                        String[] filesarray = r.getStringArray(filesresid);
                                        String[] titlesarray = r.getStringArray(titlesresid);
                                        String[] descriptionsarray = r.getStringArray(descriptionsresid);
                                        String[] tracktypesarray = r.getStringArray(tracktypesresid);
                                        expander.description = playlist.description;
                                        expander.info = playlist.info;
                                        expander.author = playlist.author;
                                        expander.annotation = playlist.annotation;
                                        // Descriptive fields are copied onto the expander first so
                                        // the built playlist keeps the original's metadata.
                                        playlist = expander.expand(filesarray, titlesarray, descriptionsarray, tracktypesarray).build();
                                    } else {
                                        playlist = null;
                                    }
                                } else {
                                    playlist = null;
                                } // if got resources
                            } // if there is a current playlist open
                        }

                        // Checked again after expansion because a cancel may arrive while expand
                        // runs; the status test below stops a second error broadcast when the
                        // early cancel branch already sent one.
                        if (cancelled || ((expander != null) && expander.isCancelled())) {
                            if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                broadcastError(null, playlistId);
                            }
                        } else {
                            if (playlist != null) { // expansion was successful
                                setStatus(PlaylistStatus.EXPANDED);
                                if (playlist != null) {
                                    final Intent newIntent = new Intent();
                                    newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // Replacement happens before the optional save, so SAVE
                                    // requests queued later also act on the expanded playlist.
                                    currentPlaylist = playlist; // if there was a current playlist, it will be replaced by its new expanded counterpart
                                    newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    sendBroadcast(newIntent);
                                }
                                // Saving reuses savePlaylist, which moves the status from EXPANDED
                                // through SAVING to SAVED or ERROR_SAVING and sends its own
                                // broadcast.
                                if (saveafterward) {
                                    savePlaylist(playlist, filename);
                                }
                            } else { // expansion was unsuccessful
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError((String) null, playlistId);
                            }
                        }
                    } // if there is a current playlist open
                    else { // there is no current playlist open, so expansion was unsuccessful
                        // Neither filename nor playlist id can be supplied when there is no
                        // current playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, (String) null);
                    }
                } // if expanding playlist
                else {
                    if (ACTION_SAVE.equals(action)) {
                        // Saves whatever is in the shared playlist at the moment this request is
                        // handled, which may be the result of an earlier LOAD or EXPAND.
                        setStatus(PlaylistStatus.SAVING);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        savePlaylist(currentPlaylist, filename);
                    } // if saving
                    else {
                        // Recognised only so the CANCEL action is accepted quietly; unknown
                        // actions are ignored the same way.
                        if (ACTION_CANCEL.equals(action)) {
                            // note: nothing to do here because onStartCommand has
                            // already acted on the CANCEL intent
                        } // if cancel
                    }// if unrecognized action
                }
            }
        }
    }

    /*
    * Tries to read a playlist from storage into memory
    */
    private Playlist loadPlaylist(String filename, long maxage) {
        // Returns null when the file is missing, stale, unreadable or aborted. The status is left
        // as LOADING when the store aborted.
        Playlist playlist = null;
        // read the playlist from disk
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore != null) {
            try {
                // The time is taken before reading, so the time spent loading does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled store sets no status here, which is why the status stays LOADING and
                // the caller's cancel check handles the outcome.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: with a timestamp of 1,000 and now at 90,000,000, the age is
                    // 89,999,000 ms, above the 86,400,000 default, so the result is STALE.
                    long age = now - playlistStore.timestamp;
                    // A maxage of zero or less turns off the age check; a negative age, meaning a
                    // timestamp later than now, counts as stale.
                    if ((maxage <= 0) || ((age >= 0) && (age <= maxage))) {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistStore.isCancelled()) {
                    // Reached when the store reports failure without being cancelled.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status so receivers of NOT_LOADED can tell it apart
                // from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(playlist);
    }

    /*
     * Tries to write the current playlist to a file on storage
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Every rejected case, including a null current playlist, falls through to the
        // ERROR_SAVING broadcast at the end.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) { // caller has provided a filename for a non-empty playlist
            setStatus(PlaylistStatus.SAVING);
            // The new store replaces any load store, so a later CANCEL or onDestroy acts on this
            // save.
            playlistStore = new Playlist.PlaylistFile(playlist); // handles operations to read/write playlist file
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    // The early return after the broadcast is what keeps a successful save from
                    // reaching the error path below.
                    setStatus(PlaylistStatus.SAVED);
                    // send broadcast announcing the saved playlist file
                    final Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(newIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // something is wrong if we got here
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename is included when one was given, so receivers can tell which save failed.
        broadcastError(filename, null);
    }

    /*
     * Sends error information
     */
    private void broadcastError(String filename, String playlistId) {
        // One error broadcast serves loading, expanding and saving; receivers tell them apart by
        // EXTRA_STATUS and by which of the filename or id extras is present.
        final Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field rather than preferences, so callers must call setStatus with the error
        // state first.
        newIntent.putExtra(EXTRA_STATUS, status.name()); // the last status message
        if (filename != null) {
            newIntent.putExtra(EXTRA_FILENAME, filename);
        }
        // Extras are added only when non-null, so receivers should check for their presence.
        if (playlistId != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(newIntent);
    }
}
