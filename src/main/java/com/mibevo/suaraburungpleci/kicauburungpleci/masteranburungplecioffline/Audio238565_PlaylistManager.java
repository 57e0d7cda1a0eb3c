/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, chosen
 * by the intent's action, and reports each outcome with a broadcast. A static current playlist
 * links the jobs: a successful LOAD stores it, EXPAND reads it and replaces it with the expanded
 * result, and SAVE writes it out, so LOAD (or setCurrentPlaylist) has to come first. Each status
 * change goes through setStatus, which keeps it in a field and in private shared preferences,
 * where the static query helpers read it from any context. CANCEL is acted on in onStartCommand on
 * the main thread, which flags cancellation and aborts whichever file or expander job the worker
 * is running.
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

public class Audio238565_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread through setStatus and read by onDestroy on the main thread,
     * hence volatile; error broadcasts also copy it into their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only assigned, to true, in onStartCommand when a CANCEL intent arrives; LOAD and EXPAND
     * check it after their work to report a cancelled result.
     */
    private volatile boolean cancelRequested;
    /**
     * The file job of the most recent load or save, replaced by each one; held in a field so
     * onStartCommand and onDestroy can abort it from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * The expander of the most recent EXPAND, held so a cancel or onDestroy can stop it while the
     * worker runs it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Holds the last loaded or expanded playlist and is shared between jobs and with other classes
     * through the static accessors.
     */
    private static Playlist currentPlaylist;
    public Audio238565_PlaylistManager() {
        // The name is handed to IntentService, which uses it to name its worker thread.
        super("Audio238565_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, or the load was aborted or failed.
     * A failure sets ERROR_LOADING; in the aborted case no status is set, so it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return result;
        }

        try {
            // The clock is read before loading, so the file's age is measured against the moment
            // the load began.
            long curTimeMillis = System.currentTimeMillis();

            playlistFile.load(this, filename);

            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                // Load aborted or failed; return null
                if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            }

            // check to see if the playlist is stale
            long fileAgeMillis = curTimeMillis - playlistFile.timestamp;
            // With the default limit of 86400000 ms (24 hours), a file stamped 90000000 ms ago is
            // stale, and so is one stamped in the future, giving a negative age; a maxAgeMillis of
            // 0 or less turns the check off and any loaded file is accepted.
            if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                // the age of this file (negative ages are considered
                // bad) as derived from the last-modified timestamp,
                // is outside the acceptable range.
                setStatus(PlaylistStatus.STALE);

            } else {
                // A playlist is built only for a file that passed the age check; a stale file
                // yields null with status STALE.
                result = playlistFile.createPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
            }

        } catch (FileNotFoundException fnfe) {
            // Caught ahead of IOException, its superclass, so a missing file is reported as
            // NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A missing playlist, as when SAVE runs with no current playlist, or a null or empty name
        // fails at once with ERROR_SAVING and an error broadcast carrying the filename, which may
        // be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Recorded before writing so isSavingOrExpanding reports the save, and onDestroy leaves
        // the file job alone while it runs.
        setStatus(PlaylistStatus.SAVING);

        // The new file job wraps the playlist and replaces playlistFile, so a CANCEL arriving now
        // targets this save.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            // broadcast save completed[filename]
            Intent i = new Intent();
            // Sent only after save returned without an exception; a failure takes the catch path
            // and sends the error broadcast instead.
            i.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238565.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", filename);
            this.sendBroadcast(i);

        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus value) {
        // The field is set first so a following broadcastError puts this status in its extra.
        status = value;

        SharedPreferences sharedPreferences =
                getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238565.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                // commit writes synchronously, so by the time a broadcast goes out the persisted
                // status seen by readStatus already matches it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id) {
        Intent i = new Intent();
        i.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238565.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is whatever setStatus recorded last, which is why every caller sets the
        // status before calling this.
        i.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.STATUS", status.name());
        // Filename and id extras are added only when non-null; load and save errors pass a
        // filename, expand errors pass the playlist id.
        if (filename != null) {
            i.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            i.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        this.sendBroadcast(i);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
                context.getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238565.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // With no stored value the result stays UNKNOWN; a stored value is a constant name
            // written by setStatus and is turned back into the constant with valueOf.
            if (sharedPreferences.contains("STATUS")) {
                result =
                        PlaylistStatus.valueOf(
                                sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * These checks read the persisted status rather than the field, so any component holding a
     * ContextWrapper can use them without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /////////////////////////////////////////////////////////////////////////////
    // IntentService
    /////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // On shutdown a pending or running load is switched to the CANCEL abort mode, but while
        // the status is SAVING the file job is left untouched; a pending or running expansion is
        // cancelled either way.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
        }

        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238565.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before anything else so isLoadingOrExpanding reports the job
                // while it runs.
                setStatus(PlaylistStatus.LOADING);

                // Playlist should be loaded from this file
                final String filename = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME");

                // Load playlist
                long maxAgeMillisecs = intent.getLongExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // The maximum age defaults to 86400000 ms when the extra is absent; a null or
                // empty filename skips loading and reports ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    Playlist p = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a load cancelled late ends as
                    // CANCELLED_LOADING with an error broadcast even if a playlist came back, and
                    // the current playlist keeps its old value.
                    if (cancelRequested || // user cancelled the request
                            (playlistFile != null && playlistFile.isCancelled()) || // abort request
                            (playlistExpander != null && playlistExpander.isCancelled())) { // abort request

                        // abort load in progress
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (p != null) { // load successful
                        // broadcast playlist loaded
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238565.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is stored before the broadcast goes out, so a receiver
                            // calling getCurrentPlaylist sees the new one.
                            setCurrentPlaylist(p);

                            i.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(i);
                        }
                    } else {
                        // broadcast playlist load failed
                        Intent i = new Intent();
                        i.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist recorded, such as NOT_FOUND, STALE or
                        // ERROR_LOADING, so receivers can tell why no playlist came back.
                        i.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(i);
                    }
                }

            } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238565.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is recorded first so isExpanding and the other checks report the job
                // while it runs.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist p = null;
                Playlist input = getCurrentPlaylist();
                if (input != null) {
                    // The input's id is kept for the error broadcasts, which name the expand job
                    // by id rather than by filename.
                    final String id = input.id;

                    // Each extra names a string-array resource; the four arrays are read together
                    // below and handed to the expander in the same order.
                    final int filesArrayId = intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayId = intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayId = intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesArrayId = intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // Playlist should be saved to this file after expanding
                    final String filename = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME");

                    // Should we save the expanded playlist?
                    boolean saveAfterExpanding =
                            (!"".equals(filename) &&
                                    intent.getBooleanExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A cancel that arrived earlier skips the expansion entirely and falls through
                    // to the cancelled report below.
                    if (cancelRequested) {
                        // reported below as CANCELLED_EXPANDING

                    } else if (input != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(input.id, input.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesArrayId);
                                String[] titles = res.getStringArray(titlesArrayId);
                                String[] descriptions = res.getStringArray(descriptionsArrayId);
                                String[] trackTypes = res.getStringArray(trackTypesArrayId);

                                // The expander gets the input's id and title from its constructor
                                // and these remaining fields from the input before expand runs.
                                playlistExpander.created = input.created;
                                playlistExpander.author = input.author;
                                playlistExpander.title = input.title;
                                playlistExpander.source = input.source;

                                p = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // abort expand in progress
                    if (cancelRequested || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);

                    } else if (p != null) { // expand successful
                        setStatus(PlaylistStatus.EXPANDED);

                        // broadcast playlist expanded
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast so receivers reading getCurrentPlaylist
                            // get the expanded playlist.
                            setCurrentPlaylist(p);

                            i.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            this.sendBroadcast(i);
                        }

                        // If appropriate, save the expanded Playlist.
                        if (saveAfterExpanding) {
                            // Saving follows the broadcast, so the status moves on from EXPANDED
                            // to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(p, filename);
                        }

                    } else { // expand failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else { // nothing to expand
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238565.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is recorded before savePlaylist runs; a missing current playlist or
                // filename then ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Playlist should be saved to this file
                final String filename = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME");

                // Save playlist
                savePlaylist(getCurrentPlaylist(), filename);

            } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238565.PlaylistManager.action.CANCEL".equals(action)) {
                // This action is handled in the onStartCommand() method.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker, which
     * lets CANCEL reach a job that is already running; the volatile fields carry the flag and job
     * references between the two threads. Every intent, CANCEL included, is still passed to super
     * and queued, and onHandleIntent does nothing for CANCEL.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238565.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;

                if (playlistFile != null) { // abort load or save in progress
                    playlistFile.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
                }
                if (playlistExpander != null) { // abort expand in progress
                    playlistExpander.cancel();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
