/*
 * Runs playlist jobs in the background as an IntentService: each LOAD, EXPAND or SAVE intent is
 * handled in turn on its worker thread, and the outcome is announced by a broadcast in the default
 * category. Loading reads a playlist file and keeps it only if it passes an age check. Expanding
 * builds a new playlist from four string-array resources plus the current playlist's metadata, and
 * saving writes a playlist to a file. The result is held in a static field that callers read and
 * set directly. Each job records a PlaylistStatus in a field and in private shared preferences,
 * which the static is* helpers query, and a CANCEL intent is caught in onStartCommand, before
 * queuing, so it can reach a job already running.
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

public class Audio238564_PlaylistManager extends IntentService {


    private static final String PKGNAME = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline";
    private static final String COMPNAME = "Audio238564";

    /**
     * Name of the private preferences file that holds the last written status under the key
     * STATUS_PREFS_NAME; writeStatus and readStatus must use the same pair.
     */
    static final String PREFS_NAME = PKGNAME + "." + COMPNAME + ".PlaylistManager";
    static final String STATUS_PREFS_NAME = "STATUS";

    /**
     * Every broadcast sent here carries this category, so receivers' intent filters need to
     * include it.
     */
    public static final String BCAST_DFLINT_CATEGORY =  "android.intent.category.DEFAULT";

    public static final String EXTRA_PREFIX = PKGNAME + ".PlaylistManager.extra.";
    public static final String BCAST_PREFIX = PKGNAME + "." + COMPNAME + ".PlaylistManager.broadcast.";
    public static final String INT_PREFIX = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.";

    private static final String INT_ACTION_PREFIX = INT_PREFIX + COMPNAME + ".PlaylistManager.action.";
    public static final String BCAST_ERROR = BCAST_PREFIX + "ERROR";
    public static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String INT_ACTION_EXPAND = INT_ACTION_PREFIX + "EXPAND";
    public static final String INT_ACTION_CANCEL = INT_ACTION_PREFIX + "CANCEL";
    public static final String INT_ACTION_SAVE = INT_ACTION_PREFIX + "SAVE";
    public static final String INT_ACTION_LOAD = INT_ACTION_PREFIX + "LOAD";

    public static final String INT_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String INT_EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String INT_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String INT_EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String INT_EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String INT_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String INT_EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only for EXPAND; the file to save to comes from INT_EXTRA_FILENAME.
     */
    public static final String INT_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * A long in milliseconds; zero or a negative value turns off the age check in loadPlaylist.
     */
    public static final String INT_EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
     * also fills the status extra of broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the file job of the latest load or save, kept so onStartCommand and onDestroy can
     * reach it from the main thread while it runs.
     */
    private volatile Playlist.PlaylistFile loader = null;
    /**
     * Holds the expander of the latest expansion so a CANCEL can call cancel on it mid-run.
     */
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Set by a CANCEL intent; onHandleIntent checks it before announcing a load and before
     * starting an expansion.
     */
    private volatile boolean cancelled = false;
    /**
     * Static, so the playlist outlives this service instance, which IntentService ends once its
     * queue is empty; load and expand replace it, save reads it.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist)
    {
        currentPlaylist = newPlaylist;
    }

    /**
     * Returns UNKNOWN when no status was ever written; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper currContext) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = currContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if(prefs != null && prefs.contains(STATUS_PREFS_NAME))
        {
            readStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_NAME, PlaylistStatus.UNKNOWN.name()));
        }

        return readStatus;
    }

    /**
     * Reads the persisted status, so it reflects the last status written by any instance rather
     * than a live check of a running job.
     */
    static boolean isLoading(ContextWrapper currContext)
    {
        boolean pmLoading = false;
        PlaylistStatus status = readStatus(currContext);

        // Because && binds tighter than ||, the result is true for LOADING or for EXPANDING.
        if(status != null && status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            pmLoading = true;

        return pmLoading;
    }

    static boolean isExpanding(ContextWrapper currContext)
    {
        boolean pmExpanding = false;

        if(readStatus(currContext) == PlaylistStatus.EXPANDING)
            pmExpanding = true;

        return pmExpanding;
    }

    static boolean isSaving(ContextWrapper currContext)
    {
        boolean pmSaving = false;
        PlaylistStatus status = readStatus(currContext);

        // As in isLoading, precedence makes this true for SAVING or for EXPANDING.
        if(status != null && status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            pmSaving = true;

        return pmSaving;
    }

    public Audio238564_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio238564_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time, so the load, expand
     * and save jobs of one instance never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent != null)
        {
            String action = intent.getAction();

            if(INT_ACTION_LOAD.equals(action))
            {
                // Persisted first so isLoading reports true while the file is being read.
                writeStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(INT_EXTRA_FILENAME);
                // default maximum age: one day
                long maxAgeMilliSeconds = intent.getLongExtra(INT_EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty name skips loading and reports ERROR_LOADING with an error
                // broadcast.
                if(filename != null && (!"".equals(filename)))
                {
                    // By the time this returns, loadPlaylist has written FRESH, STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);

                    // A cancel can arrive mid-load through onStartCommand; any of the three flags
                    // turns the outcome into CANCELLED_LOADING, discarding even a playlist that
                    // loaded.
                    if(!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled()))
                    {
                        if(playlist == null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(BCAST_DFLINT_CATEGORY);
                            // Carries the status loadPlaylist wrote, for example STALE: with the
                            // default one-day limit, a file stamped 90,000,000 ms ago exceeds
                            // 86,400,000 ms and yields null here.
                            broadcastIntent.putExtra(INT_EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(INT_EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                        else
                        {
                            if(playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(BCAST_DFLINT_CATEGORY);
                                // Published before the broadcast so a receiver calling
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(INT_EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                    else
                    {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(INT_ACTION_EXPAND.equals(action))
            {
                writeStatus(PlaylistStatus.EXPANDING);

                Playlist resPlaylist = null;
                // Expansion needs a current playlist, normally one made by a prior LOAD; without
                // it the job fails with ERROR_EXPANDING and no id.
                Playlist sourcePlaylist = currentPlaylist;

                if(sourcePlaylist != null)
                {
                    String playlistId = sourcePlaylist.id;
                    // All four resource ids must be passed: a missing one stays 0, and
                    // getStringArray(0) throws Resources.NotFoundException.
                    int resId_files = intent.getIntExtra(INT_EXTRA_FILES_RES_ID, 0);
                    int resId_titles = intent.getIntExtra(INT_EXTRA_TITLES_RES_ID, 0);
                    int resId_descriptions = intent.getIntExtra(INT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resId_types = intent.getIntExtra(INT_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(INT_EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(INT_EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else
                    {
                        if(sourcePlaylist != null)
                        {
                            Resources resources = getResources();
                            if(resources != null)
                            {
                                // Stored in the field before expanding so a CANCEL arriving
                                // meanwhile can call cancel on it; id and title come from the
                                // source, and the lines below copy its type, source, description
                                // and version.
                                if((expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title)) != null)
                                {
                                    String[] files = resources.getStringArray(resId_files);
                                    String[] titles = resources.getStringArray(resId_titles);
                                    String[] descriptions = resources.getStringArray(resId_descriptions);
                                    String[] types = resources.getStringArray(resId_types);

                                    Playlist.PlaylistExpander builder = expander;
                                    builder.type = sourcePlaylist.type;
                                    builder.source = sourcePlaylist.source;
                                    builder.description = sourcePlaylist.description;
                                    builder.version = sourcePlaylist.version;
                                    resPlaylist = builder.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }

                    // Checked after building, so a cancel during expand discards any result and
                    // reports CANCELLED_EXPANDING.
                    if((expander != null) && (expander.isCancelled()))
                    {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(resPlaylist != null)
                    {
                        // The new playlist then replaces currentPlaylist, so a later SAVE or
                        // EXPAND works on the expanded one.
                        writeStatus(PlaylistStatus.EXPANDED);

                        if(resPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(BCAST_DFLINT_CATEGORY);
                            currentPlaylist = resPlaylist;
                            broadcastIntent.putExtra(INT_EXTRA_PLAYLIST_ID, resPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        if(saveAfterExpanding)
                        {
                            // Runs after the EXPANDED broadcast, so receivers hear of the
                            // expansion before the save result; the status moves on to SAVING and
                            // then SAVED or ERROR_SAVING.
                            savePlaylist(resPlaylist, filename);
                        }
                    }
                    else
                    {

                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,  null);
                }
            }
            else if(INT_ACTION_SAVE.equals(action))
            {
                writeStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(INT_EXTRA_FILENAME));
            }
            else if(INT_ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }


    }

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows
     * and readStatus sees it.
     */
    private void writeStatus(PlaylistStatus newStatus) {

        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString(STATUS_PREFS_NAME, newStatus.name());
                editor.commit();
            }
        }

    }

    /**
     * The status extra carries the latest written status, so callers write the failure status
     * first; receivers use it to tell which failure happened.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_ERROR);
        broadcastIntent.addCategory(BCAST_DFLINT_CATEGORY);
        broadcastIntent.putExtra(INT_EXTRA_STATUS, status.name());

        if(filename != null)
            broadcastIntent.putExtra(INT_EXTRA_FILENAME, filename);

        if(playlistId != null)
            broadcastIntent.putExtra(INT_EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(broadcastIntent);

    }

    /**
     * Returns a playlist only when the file loads, is neither cancelled nor failed, and passes the
     * age check; every other path returns null after recording why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist ret = null;

            loader = new Playlist.PlaylistFile();

            if(loader != null) {
                try {
                    // Taken before load, so time spent reading does not count towards the file's
                    // age.
                    long currentTime = System.currentTimeMillis();
                    loader.load(this, filename);

                    if (loader.isCancelled() || loader.hasFailed()) {
                        // cancelled or failed: nothing is returned
                        writeStatus(PlaylistStatus.ERROR_LOADING);
                    } else {
                        long ageMilliSecs = currentTime - loader.timestamp;

                        // With a limit of 86,400,000 and a timestamp 3,600,000 ms old the playlist
                        // is FRESH; a negative age, from a timestamp later than now, counts as
                        // stale too.
                        if ((maxAgeMillisecs > 0) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMillisecs))) {
                            writeStatus(PlaylistStatus.STALE);
                        } else {
                            ret = loader.createPlaylist(this);
                            writeStatus(PlaylistStatus.FRESH);
                        }
                    }
                } catch (FileNotFoundException fe) {
                    // FileNotFoundException extends IOException, so it has to be caught first to
                    // be reported as NOT_FOUND.
                    writeStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

        return ret;
    }

    /**
     * Succeeds only with a playlist and a non-empty filename: success writes SAVED, broadcasts
     * PLAYLIST_SAVED and returns early, while every other path falls through to ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && (!"".equals(filename)))
        {
            writeStatus(PlaylistStatus.SAVING);
            // Replaces the field so a CANCEL reaches this save's file job instead of an earlier
            // load's.
            loader = new Playlist.PlaylistFile(playlist);

            if(loader != null) {
                try {
                    loader.save(this, filename);
                    writeStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(BCAST_DFLINT_CATEGORY);
                    broadcastIntent.putExtra(INT_EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);

                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }

        }

        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }


    /**
     * Runs on the main thread as each start intent arrives, before it is queued, so a CANCEL
     * reaches a job the worker thread is still running; the CANCEL itself is then queued and does
     * nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // We check for intents to cancel:
        String action;

        if((intent != null) && (INT_ACTION_CANCEL.equals((action = intent.getAction()))))
        {
            cancelled = true;

            if(loader != null)
            {
                loader.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
            }

            if(expander != null)
            {
                expander.cancel();
            }
        }

        // Passing every intent on keeps IntentService's queueing and self-stopping behaviour.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * IntentService ends the service once its queue is empty; unfinished jobs are told to cancel
     * here, except the file job while the status is SAVING, so a save in progress is not aborted.
     */
    @Override
    public void onDestroy() {

        if(status != PlaylistStatus.SAVING)
        {
            if(loader != null && (loader.isPending() || loader.isRunning()))
                loader.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
        }

        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

}
