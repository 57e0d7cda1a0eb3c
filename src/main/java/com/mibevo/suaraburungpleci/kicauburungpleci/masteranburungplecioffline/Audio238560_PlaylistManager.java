/*
 * Loads, expands and saves one Playlist held in a static field, and reports each outcome as a
 * broadcast. LOAD, EXPAND and SAVE intents run one at a time on the IntentService worker thread
 * through onHandleIntent. CANCEL is also seen in onStartCommand on the main thread, so it can flag
 * and abort the running loader or expander instead of waiting behind it. Each status change is
 * kept in a volatile field and committed to SharedPreferences, so the static helpers can read it
 * from any ContextWrapper without a service instance. EXPAND needs a playlist already set by LOAD
 * or setPlaylist, and it can go on to a save.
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

public class Audio238560_PlaylistManager extends IntentService {

    public static final String BROADCAST_ERROR = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238560.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238560.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238560.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238560.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Used when a LOAD intent carries no EXTRA_MAX_AGE_MILLISECS; a caller can pass 0 or a
     * negative value to turn off the staleness check.
     */
    public static final long EXTRA_MAX_AGE_MILLISECS_DEFAULT_VALUE = 86400000L; // 24 hours

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.STATUS";

    public static final String EXTRA_TITLES_RES_ID = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String ACTION_CANCEL = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238560.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238560.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238560.PlaylistManager.action.LOAD";

    private static final String ACTION_SAVE = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238560.PlaylistManager.action.SAVE";

    private static final String STATUS_KEY = "STATUS";

    private static final String PREFS_NAME = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238560.PlaylistManager";
    /**
     * Shared by every service instance and by callers of getPlaylist and setPlaylist; a successful
     * load or expand replaces it.
     */
    private static Playlist playlist;
    /**
     * Written from onStartCommand on the main thread and read on the worker thread. Once set, it
     * is not cleared for the life of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the PlaylistFile of the current load or save, so that cancel and onDestroy can reach
     * it while it runs.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * broadcastError reads this in-memory copy, and setStatus keeps it and the persisted value
     * together.
     */
    private volatile PlaylistStatus status;

    public Audio238560_PlaylistManager() {
        super(Audio238560_PlaylistManager.class.getSimpleName());

        // Only the field is set here; nothing is persisted until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Reads the persisted status, and returns UNKNOWN when the key is absent. valueOf throws on a
     * name that no longer exists, so renaming a PlaylistStatus constant breaks any value stored
     * under the old name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(Audio238560_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null && settings.contains(Audio238560_PlaylistManager.STATUS_KEY)) {
            result = PlaylistStatus.valueOf(settings.getString(
                    Audio238560_PlaylistManager.STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio238560_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio238560_PlaylistManager.getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio238560_PlaylistManager.getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setPlaylist(Playlist playlist) {
        Audio238560_PlaylistManager.playlist = playlist;
    }

    /**
     * Returns null unless the file reads cleanly and is fresh. A failed read sets ERROR_LOADING; a
     * cancelled read leaves the status untouched, so the caller's LOADING remains.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        // Assigned to the field before the read starts, so a CANCEL arriving mid-read can set its
        // abort mode.
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                long now;
                long age;

                // Taken before the read, so the age is measured from the start of the load and the
                // read time is not counted.
                now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: timestamp 1000 and now 86401000 give age 86400000, which equals the
                    // default maximum and is FRESH; one millisecond more gives STALE. A timestamp
                    // in the future gives a negative age, which is STALE unless the check is off.
                    age = now - loader.timestamp;

                    // A non-positive maximum age disables the staleness check
                    if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes the playlist through a new PlaylistFile, then sets SAVED and broadcasts the filename.
     * A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistFile(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();

                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);

                    sendBroadcast(intent);

                    // Returning here skips the shared error path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        this.status = status;

        settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            editor = settings.edit();

            if (editor != null) {
                editor.putString(Audio238560_PlaylistManager.STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers must call setStatus before this to report
     * the right reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is not aborted while status is SAVING, so a save in progress is left alone. A
        // pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, so a LOAD, an EXPAND and a SAVE
     * never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;

        if (intent != null) {
            action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                String filename;
                long maxAgeMillisecs;
                Playlist result = null;

                // LOADING is set before the filename is checked, so an empty filename moves from
                // LOADING straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXTRA_MAX_AGE_MILLISECS_DEFAULT_VALUE);

                if (filename != null && !"".equals(filename)) {
                    result = loadPlaylist(filename, maxAgeMillisecs);

                    // Every task should check for cancellation
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (result != null) {
                            if (result != null) {
                                Intent broadcast = new Intent();

                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast is sent, so
                                // a receiver that calls getPlaylist gets the new one.
                                playlist = result;
                                broadcast.putExtra(EXTRA_FILENAME, filename);

                                sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();

                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(broadcast);
                        }
                    } else {
                        // This overrides whatever status loadPlaylist set, so the error broadcast
                        // carries CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                String playlistId;
                int filesResourceid;
                int titlesResourceid;
                int descriptionsResourceid;
                int trackTypesResourceid;
                String filename;
                boolean saveAfterExpanding;
                Playlist.PlaylistExpander newExpander;
                Playlist result = null;

                setStatus(PlaylistStatus.EXPANDING);

                // A local snapshot keeps a concurrent setPlaylist from changing the source partway
                // through expansion.
                Playlist source = playlist;

                if (source != null) {
                    playlistId = source.id;
                    // A missing array extra is read as 0, which is not a valid resource id, so
                    // callers must supply all four.
                    filesResourceid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResourceid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResourceid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResourceid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces no save. A null filename keeps the extra's value,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // If a cancel arrived before this point, the method stops before building any
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field so that CANCEL and onDestroy can cancel it while
                            // expand runs.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);

                            if (expander != null) {
                                String[] fileNames = resources.getStringArray(filesResourceid);
                                String[] titles = resources.getStringArray(titlesResourceid);
                                String[] descriptions = resources.getStringArray(descriptionsResourceid);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceid);

                                newExpander = expander;
                                // The id and title go through the constructor; the remaining
                                // metadata is copied from the source so the expanded playlist
                                // keeps it.
                                newExpander.author = source.author;
                                newExpander.info = source.info;
                                newExpander.description = source.description;
                                newExpander.imageUrl = source.imageUrl;

                                result = newExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion is
                    // reported as cancelled even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (result != null) {
                            Intent broadcast = new Intent();

                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast, as in the load path.
                            playlist = result;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);

                            sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast and moves the status from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded or set yet, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the current static playlist. A null playlist or a missing filename ends at
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued. The CANCEL intent still goes to super
     * and is queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        if (intent != null) {
            action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
                }

                if (expander != null) {
                    expander.cancel();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
