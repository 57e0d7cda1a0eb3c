/*
 * Loads a playlist file, expands the shared current playlist from string-array resources, and
 * saves it, reporting each outcome by broadcast. Requests are queued by IntentService and run one
 * at a time on its worker thread through onHandleIntent, while onStartCommand sees a CANCEL intent
 * first on the main thread and flags or aborts the work in progress. Each status change goes into
 * a volatile field and is also written to SharedPreferences, so the static readStatus helpers can
 * query it from any context. The playlist produced by a load or an expansion is kept in a static
 * field, and later expand and save requests act on whatever that field holds.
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
 * An {@link IntentService} subclass for loading playlist information in the background.
 */
public class Audio238563_PlaylistManager extends IntentService
{
    /**
     * A LOAD request needs EXTRA_FILENAME and may carry EXTRA_MAX_AGE_MILLISECS.
     */
    public static final String ACTION_LOAD_FILE =
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238563.PlaylistManager.action.LOAD";
    /**
     * An EXPAND request reads the four resource-ID extras, plus EXTRA_FILENAME and
     * EXTRA_SAVE_AFTER_EXPANDING when the result should also be saved.
     */
    public static final String ACTION_EXPAND_FILES =
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238563.PlaylistManager.action.EXPAND";
    /**
     * CANCEL does its work in onStartCommand; its branch in onHandleIntent is empty.
     */
    public static final String ACTION_CANCEL =
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238563.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE =
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238563.PlaylistManager.action.SAVE";

    /**
     * Every broadcast is sent with CATEGORY_DEFAULT. PLAYLIST_LOADED carries EXTRA_FILENAME, and
     * receivers read the playlist through getCurrentPlaylist.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238563.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load returns no playlist without being cancelled, with the reason in
     * EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238563.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238563.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries the status current at send time in EXTRA_STATUS, and also the filename or playlist
     * id when the caller supplies one.
     */
    public static final String BROADCAST_ERROR =
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238563.PlaylistManager.broadcast.ERROR";


    public static final String EXTRA_FILENAME =
        "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME";
    /**
     * Each of the four IDs must name a string array, because getStringArray is called on every one
     * of them. A missing extra reads as 0, and getStringArray throws Resources.NotFoundException
     * for an ID that names no resource.
     */
    public static final String EXTRA_FILES_RES_ID =
        "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds the name() of a PlaylistStatus constant.
     */
    public static final String EXTRA_STATUS =
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.PLAYLIST_ID";


    /**
     * The preferences file and key in which setStatus stores the status and readStatus reads it
     * back.
     */
    private static final String PLAYLIST_MANAGER_PREFS_FILENAME =
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238563.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";

    // Default maximum age (in milliseconds) of a cached playlist file for it to be treated as
    // a "fresh" source of playlist data - 1000(ms)*60(sec)*60(min)*24(hours) = 1 day
    private static final long DEF_PLAYLIST_MAX_AGE_MS = 1000*60*60*24;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, so volatile makes
     * each write visible to the other thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the PlaylistFile for the current load or save. onStartCommand and onDestroy set its
     * abortMode to stop that work.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent. Nothing in this class clears it, so it stays set for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;

    // Holds a reference to the only playlist loaded
    private static Playlist currentPlaylist = null;


    public Audio238563_PlaylistManager()
    {
        // Names the worker thread that IntentService runs onHandleIntent on.
        super("Audio238563_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Skipped while the status is SAVING, so a save that is still writing is not aborted. A
        // pending or running load is told to cancel.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD_FILE.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the one-day default. Zero or a negative value turns off
                // the staleness check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEF_PLAYLIST_MAX_AGE_MS);

                if (filename == null || "".equals(filename))
                {
                    // With a null filename, broadcastError leaves EXTRA_FILENAME off the
                    // broadcast.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }

                // Attempt to load the given file
                Playlist result = loadPlaylist(filename, maxAge);
                // Checked after the load returns. An expander left over from an earlier EXPAND in
                // the same instance also counts here if it was cancelled.
                if (this.cancelled ||
                        (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status stays FRESH as loadPlaylist set it; only currentPlaylist and the
                // broadcast change here.
                if (result != null)
                {
                    if (result != null)
                    {
                        // Broadcast the result so others are aware
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // This object holds the loaded playlist
                        currentPlaylist = result;

                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(resultIntent);
                    }
                }
                else
                {
                    // Broadcast the error so others are aware
                    Intent resultIntent = new Intent();
                    // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(resultIntent);
                }
            }
            else if (ACTION_EXPAND_FILES.equals(action))
            {
                Playlist result = null;

                setStatus(PlaylistStatus.EXPANDING);

                // currentPlaylist holds a reference to the only playlist loaded
                if (currentPlaylist != null)
                {
                    // The id is captured before currentPlaylist can be replaced, so the error
                    // broadcasts below name the playlist that was expanded.
                    final String playlistId = currentPlaylist.id;
                    int fileNamesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string is tested. A null filename with the flag set still
                    // asks for a save, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAferExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // This check comes before any resources are read, so a cancel that arrived
                    // earlier skips the expansion entirely.
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        // Expand the currentPlaylist using these files
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Stored in the field rather than a local, so onStartCommand and
                            // onDestroy can cancel it while it runs.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.title);
                            if (expander != null)
                            {
                                String[] fileNames = res.getStringArray(fileNamesResID);
                                String[] titlesArray = res.getStringArray(titlesResID);
                                String[] descriptionsArray= res.getStringArray(descriptionsResID);
                                String[] trackTypeArray = res.getStringArray(trackTypesResID);

                                // These copy the header fields, so the expanded playlist keeps the
                                // loaded playlist's description, version, author and timestamp.
                                expander.description = currentPlaylist.description;
                                expander.version = currentPlaylist.version;
                                expander.author = currentPlaylist.author;
                                expander.timestamp = currentPlaylist.timestamp;

                                // The local named loader is a different variable from the loader
                                // field. expand returns a PlaylistExpander, and build turns that
                                // into the new Playlist.
                                Playlist.PlaylistExpander loader = expander.expand(fileNames, titlesArray,
                                                                                    descriptionsArray, trackTypeArray);
                                result = loader.build();
                            }
                        }
                    }

                    // If this was cancelled, report it and return immediately
                    if ((expander != null && expander.isCancelled()))
                    {
                        // The status here is CANCELLED_EXPANDING even when the cancel came from
                        // onStartCommand during expand or build.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (result != null)
                    {
                        // The status is set before the broadcast. If a save follows, it moves on
                        // to SAVING and then to SAVED or ERROR_SAVING, each of which sends its own
                        // broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (result != null)
                        {
                            // Broadcast the result so others are aware
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // This object holds the loaded playlist
                            currentPlaylist = result;

                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            sendBroadcast(resultIntent);
                        }

                        if (saveAferExpanding)
                            savePlaylist(result, filename);
                    }
                    else
                    {
                        // Broadcast the error so others are aware
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // This is reached when build returned null or the resources could not be
                        // obtained.
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                else
                {
                    // Broadcast the error so others are aware
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist is loaded, so the error broadcast carries neither a filename nor
                    // a playlist id.
                    broadcastError(null, null);
                    return;
                }
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Already handled in onStartCommand()
            }
            else if (ACTION_SAVE.equals(action))
            {
                // A null currentPlaylist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // currentPlaylist holds a reference to the playlist being managed and shared
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Returns null and leaves the reason in status: STALE, NOT_FOUND or ERROR_LOADING. A cancelled
     * load also returns null but leaves status unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist result = null;
        long timeStamp = 0;
        long lastLoadTime = 0;

        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null)
        {
            try
            {
                // The time is read before loading starts, so the file's age is measured from the
                // moment of the request.
                timeStamp = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled load leaves the status at LOADING; the caller sees the cancel
                // through loader.isCancelled.
                if (this.loader.isCancelled() || this.loader.hasFailed())
                {
                    // Loading was cancelled or failed
                    if (!this.loader.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }

                // Calculate the age of the file - if it's more than the maximum age (in milliseconds), then it's "stale"
                lastLoadTime = timeStamp - this.loader.timestamp;

                // Treat the file as stale if it's older than the maximum age
                if (maxAgeMillis > 0 && (lastLoadTime < 0 || lastLoadTime > maxAgeMillis))
                {
                    // Example: with maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms
                    // before timeStamp, lastLoadTime is 90,000,000, which is greater than the
                    // maximum, so the file is STALE. A timestamp later than now gives a negative
                    // age, which is also stale.
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }

                // Get the playlist
                result = this.loader.createPlaylist(this);
                // FRESH is set only after createPlaylist has returned without throwing.
                setStatus(PlaylistStatus.FRESH);
            }
            catch (FileNotFoundException e) {
                // This catch has to come before the IOException one because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes the given playlist to filename and broadcasts PLAYLIST_SAVED, or ERROR_SAVING on bad
     * input or an I/O failure. A failure is broadcast, never thrown.
     */
    private void savePlaylist(Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            // Broadcast the error so others are aware
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader field is replaced by a PlaylistFile that wraps the playlist, so a CANCEL that
        // arrives during the save sets the abortMode of this object.
        this.loader = new Playlist.PlaylistFile(playlist);
        if (this.loader != null)
        {
            try
            {
                loader.save(this, filename);
                // SAVED is set only after save has returned without an IOException.
                setStatus(PlaylistStatus.SAVED);

                // Broadcast the result so others are aware
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(resultIntent);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                // Broadcast the error so others are aware
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Runs on the main thread before super queues the intent, so a CANCEL reaches work already
     * running instead of waiting behind it. The CANCEL intent is still queued and later reaches
     * the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Set flag to avoid starting new actions
                this.cancelled = true;

                // Cancel any running load, save or expansion
                if (this.loader != null)
                    loader.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
                if (this.expander != null)
                    this.expander.cancel();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field is set first so the in-memory value is current even if the preferences cannot
        // be obtained.
        this.status = status;

        // Save the status notice so other instances know about it
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(PLAYLIST_MANAGER_PREFS_STATUS, status.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows and a receiver calling readStatus sees it.
                edit.commit();
            }
        }
    }

    /**
     * The broadcast carries the status field as it stands, so each caller calls setStatus before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Broadcast the error so others are aware
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(resultIntent);
    }

            /**
             * Returns UNKNOWN when no status has been stored. valueOf throws
             * IllegalArgumentException if the stored string is not the name of a PlaylistStatus
             * constant.
             */
            static PlaylistStatus readStatus(ContextWrapper context)
            {
                PlaylistStatus result = PlaylistStatus.UNKNOWN;

                // Read the status saved by other instances
                SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILENAME, MODE_PRIVATE);
                if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS))
                    result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREFS_STATUS,
                                                                    PlaylistStatus.UNKNOWN.name()));
                return result;
            }

            /**
             * This reflects the last stored status, which stays in the preferences file until the
             * next setStatus, including after the service has stopped.
             */
            static boolean isExpanding(ContextWrapper context)
            {
                return readStatus(context) == PlaylistStatus.EXPANDING;
            }

            static boolean isLoadingOrExpanding(ContextWrapper context)
            {
                PlaylistStatus status = readStatus(context);
                return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
            }

            static boolean isSavingOrExpanding(ContextWrapper context)
            {
                PlaylistStatus status = readStatus(context);
                return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
            }

    /**
     * Replaces the playlist that later EXPAND and SAVE requests act on. The field is static and
     * not synchronized.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    /**
     * Returns null until a load, an expansion or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
}
