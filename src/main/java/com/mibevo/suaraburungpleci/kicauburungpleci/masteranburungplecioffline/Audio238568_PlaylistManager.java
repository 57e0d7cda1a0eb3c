/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread,
 * choosing the job from the intent action and reporting each outcome as a broadcast (loaded, not
 * loaded, saved, expanded or error). The loaded or expanded playlist is kept in a static field
 * that the rest of the app reads and writes through the static accessors. Each step's status is
 * also written to private SharedPreferences, so other components can query it through getStatus
 * and the is… helpers. A CANCEL intent is handled in onStartCommand on the main thread, which
 * flags and aborts the PlaylistFile or PlaylistExpander the worker is using; that is why those
 * fields are volatile. A SAVE writes whichever playlist a previous LOAD, EXPAND or
 * setCurrentPlaylist left current.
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

public class Audio238568_PlaylistManager extends IntentService {
    /**
     * Shared across service instances and with callers of getCurrentPlaylist/setCurrentPlaylist;
     * it is set by a successful load or expand or by setCurrentPlaylist, and lives as long as the
     * process, not the service.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The worker thread writes this, and onStartCommand and onDestroy read it on the main thread;
     * volatile lets a cancel reach the object that is currently in use.
     */
    private volatile Playlist.PlaylistFile playlistFile = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Once set, this stays set for this service instance, so any LOAD or EXPAND handled afterwards
     * reports a cancelled status.
     */
    private volatile boolean cancelled = false;

    /**
     * In-memory copy of the last status; broadcasts read this field directly, while other
     * components read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Updates the field first and then persists the enum name under STATUS with a synchronous
     * commit, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sp = this.getSharedPreferences(
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238568.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it maps the stored name back
     * with valueOf, which throws IllegalArgumentException if the text is not a PlaylistStatus
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences(
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238568.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                String status_name = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status_name);
            }
        }


        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * These busy checks read the persisted status, so they reflect the last step recorded even
     * after the service has stopped.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    public Audio238568_PlaylistManager() {
        super("Audio238568_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is running, the file job is left alone so the write can finish; in any
        // other status, a pending or running file job is switched to CANCEL abort mode.
        if (status != PlaylistStatus.SAVING) {
            if (null != playlistFile) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL; // No point hanging around.
                }
            }
        }
        // An expansion is cancelled whatever the status is.
        if ((null != expander)) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    // Cancel any running load, save or expand.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            // Handled here rather than in onHandleIntent because the worker processes intents in
            // order, so a queued CANCEL would only run after the job it is meant to stop; this
            // path runs at once on the main thread.
            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238568.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (null != playlistFile) {
                    playlistFile.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
                }
                if (null != expander) {
                    expander.cancel();
                }
            }
        }
        // The super call still queues the intent, so onHandleIntent later receives the CANCEL and
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename, playlist_id;
        Intent loaded_intent, not_loaded_intent;
        Intent expanded_intent;

        long cache_max_age_msecs;

        if (null != intent) {
            final String action = intent.getAction();
            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238568.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename =
                        intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME");

                // When the extra is absent this defaults to 86400000 ms (one day); zero or a
                // negative value accepts a file of any age.
                cache_max_age_msecs =
                        intent.getLongExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A missing or empty filename fails at once with ERROR_LOADING; when the filename
                // is null, the FILENAME extra is left out of the error broadcast.
                if ((null == filename) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylistFile(filename, cache_max_age_msecs);
                    // Cancellation is checked after the load returns, so even a playlist that was
                    // read successfully is discarded and reported as CANCELLED_LOADING.
                    if (cancelled || (null != playlistFile && playlistFile.isCancelled()) || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (null != playlist) {
                            if (null != playlist) {
                                loaded_intent = new Intent();

                                loaded_intent.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238568.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The playlist is published before the broadcast so a receiver can
                                // read it through getCurrentPlaylist; the status stays FRESH, as
                                // loadPlaylistFile set it.
                                currentPlaylist = playlist;

                                loaded_intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", filename);
                                this.sendBroadcast(loaded_intent);
                            }
                        } else {
                            // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                            not_loaded_intent = new Intent();

                            not_loaded_intent.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            not_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Flag to caller whether reason for non-loading was an error or staleness.
                            not_loaded_intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.STATUS", status.name());

                            not_loaded_intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(not_loaded_intent);
                        }
                    }
                }
            } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238568.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the current static playlist; savePlaylist reports ERROR_SAVING if there is
                // none or the filename is missing or empty.
                setStatus(PlaylistStatus.SAVING);
                filename =
                        intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, filename);
            } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238568.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion starts from the playlist that a LOAD or setCurrentPlaylist left
                // current; without one, it fails with ERROR_EXPANDING and no filename or id.
                playlist = currentPlaylist;

                if (null == playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlist_id = playlist.id;
                    // The four extras name string-array resources and all are expected; a missing
                    // extra yields 0.
                    int filenames_res_id =
                            intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILES_RES_ID", 0);

                    int titles_res_id =
                            intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TITLES_RES_ID", 0);

                    int descriptions_res_id =
                            intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    int track_types_res_id =
                            intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME");
                    // Saving requires both the flag and a filename other than the empty string; a
                    // null filename passes this test and savePlaylist then reports ERROR_SAVING.
                    // For example, "list.dat" with the flag set saves after the expanded
                    // broadcast.
                    boolean save_after_expanding =
                            ((!"".equals(filename)) &&
                                    intent.getBooleanExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A cancel received before this point skips expansion entirely; nulling the
                    // playlist keeps the later branches from reporting success.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    }

                    if (null != playlist) {
                        Resources resources = this.getResources();
                        if (null == resources) {
                            playlist = null;
                        } else {
                            // Stored in the field before expanding so that onStartCommand and
                            // onDestroy can cancel it mid-run.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if ((null == expander)) {
                                playlist = null;
                            } else {
                                String filenames_array[] = resources.getStringArray(filenames_res_id);
                                String titles_array[] = resources.getStringArray(titles_res_id);
                                String descriptions_array[] = resources.getStringArray(descriptions_res_id);
                                String track_types_array[] = resources.getStringArray(track_types_res_id);

                                // Copies the metadata that the constructor does not take, so the
                                // built playlist keeps it.
                                expander.description = playlist.description;
                                expander.source = playlist.source;
                                expander.author = playlist.author;
                                expander.copyright = playlist.copyright;
                                playlist = expander.expand(filenames_array, titles_array, descriptions_array, track_types_array)
                                        .build();
                            }
                        }
                    }

                    // Reports a cancel that arrived during expand; the status test prevents a
                    // second error broadcast when the early cancel path has already sent one.
                    if ((null != expander) && (expander.isCancelled()) && (status != PlaylistStatus.CANCELLED_EXPANDING)) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (null != playlist) {
                            expanded_intent = new Intent();
                            expanded_intent.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist with the expanded one before
                            // broadcasting its id.
                            currentPlaylist = playlist;
                            expanded_intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.sendBroadcast(expanded_intent);
                        }

                        // The save runs after the EXPANDED broadcast, so listeners receive
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                        if (save_after_expanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                }
            } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238568.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Shared by SAVE and save-after-expand. Setting SAVING again keeps onDestroy from aborting the
     * write; on success the status moves to SAVED and the filename is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Intent saved_intent;

        if ((null == playlist) || (null == filename) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // call PlaylistFile to do save
            playlistFile = new Playlist.PlaylistFile(playlist);
            if ((null == playlistFile)) {
                return;
            }
            // Only IOException is caught; it becomes ERROR_SAVING with the filename in the error
            // broadcast.
            try {
                // this actually does the saving
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                saved_intent = new Intent();

                saved_intent.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238568.PlaylistManager.broadcast.PLAYLIST_SAVED");
                saved_intent.addCategory(Intent.CATEGORY_DEFAULT);

                saved_intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(saved_intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    // Loads the playlist file and returns the playlist if it is fresh enough.
    private Playlist loadPlaylistFile(String filename, long cache_max_age_msecs) {
        // Returns null in every case that is not fresh, leaving the reason in status (NOT_FOUND,
        // ERROR_LOADING or STALE) for onHandleIntent to forward.
        Playlist result = null;
        playlistFile = new Playlist.PlaylistFile();
        if ((null == playlistFile)) {
            return null;
        }
        try {
            // The clock is read before the load, so time spent reading does not count toward the
            // file's age.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // A cancelled load that did not throw leaves the status at LOADING for the caller.
            if (playlistFile.isCancelled()) {
            } else if (playlistFile.hasFailed()) { // loading the file failed
                setStatus(PlaylistStatus.ERROR_LOADING);
            } else {
                long age = (now - playlistFile.timestamp);
                // A non-positive max age turns the check off. Otherwise a file is fresh only if
                // its age is between 0 and the max age: with the default 86400000 ms, a file saved
                // 1000 ms ago is FRESH, one saved 90000000 ms ago is STALE, and a timestamp ahead
                // of now gives a negative age and STALE.
                if ((cache_max_age_msecs <= 0) || (age >= 0 && age <= cache_max_age_msecs)) {
                    // playlistFile.createPlaylist(this) used to reconstruct internal
                    // data structures representing the just-loaded file
                    result = playlistFile.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // produce NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Sends the ERROR broadcast with the current status name, so callers set the status first; the
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent playlist_error_intent;

        playlist_error_intent = new Intent();
        playlist_error_intent.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238568.PlaylistManager.broadcast.ERROR");
        playlist_error_intent.addCategory(Intent.CATEGORY_DEFAULT);
        playlist_error_intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            playlist_error_intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlist_id) {
            playlist_error_intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        this.sendBroadcast(playlist_error_intent);
    }
}
