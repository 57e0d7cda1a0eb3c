/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL actions, with each outcome reported as a broadcast. The playlist being
 * worked on lives in a static field that other components share through getCurrentPlaylist and
 * setCurrentPlaylist. LOAD and a successful EXPAND replace that field, and SAVE writes it out.
 * Each step records a PlaylistStatus in a field and in private SharedPreferences, so isLoading,
 * isSaving and isExpanding work from any context. CANCEL is caught in onStartCommand on the main
 * thread, because onHandleIntent runs queued intents one at a time and could not see it until the
 * current work ends.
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

public class Audio238558_PlaylistManager
extends IntentService
{
    /**
     * Static, so it outlives a single service instance within the process. EXPAND and SAVE read
     * it, and a successful LOAD or EXPAND writes it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile. Nothing resets it, so every later LOAD or EXPAND handled by this instance is
     * reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Stored in a field before expansion starts, so CANCEL and onDestroy can reach the running
     * expander.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Holds the running load or save so that CANCEL and onDestroy can set its abortMode.
     */
    private volatile Playlist.PlaylistFile loadSaveTask;
    /**
     * In-memory copy of the status; setStatus keeps it in step with the persisted value.
     */
    private volatile PlaylistStatus status;

    public Audio238558_PlaylistManager()
    {
        super("Audio238558_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Sends the ERROR broadcast with the current status name, so a receiver can tell which
     * operation failed and why. The filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so callers need no reference to the running service.
     */
    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading as well.
     */
    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as saving too, since an expand may end with a save.
     */
    static boolean isSaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a playlist only when the file loads without cancellation or failure and is within
     * maxAge. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. A cancelled
     * load that throws nothing leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Assigned to the field before load starts, so a CANCEL arriving mid-load can set
        // abortMode on this same object.
        loadSaveTask = new Playlist.PlaylistFile();
        if (loadSaveTask != null)
        {
            try
            {
                // The clock is read before loading, so age is measured from the request. Example:
                // with maxAge 86,400,000 and a file timestamp 90,000,000 ms before now, the age
                // exceeds maxAge and the result is STALE. A timestamp in the future gives a
                // negative age and is also STALE unless maxAge is 0 or less.
                long now = System.currentTimeMillis();
                loadSaveTask.load(this, filename);
                if (!loadSaveTask.isCancelled() && !loadSaveTask.hasFailed())
                {
                    long age = now - loadSaveTask.timestamp;
                    // a non-positive max age accepts a saved playlist of any age
                    if (maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis)
                    {
                        playlist = loadSaveTask.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else
                if (!loadSaveTask.isCancelled())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException filenotfoundexception)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it turns the name written by
     * setStatus back into the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        // The preferences name and the STATUS key must match those in setStatus, or the status
        // reads as UNKNOWN.
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            if (sharedpreferences.contains("STATUS"))
            {
                playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playliststatus;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING plus an error
     * broadcast. On success the status becomes SAVED and PLAYLIST_SAVED carries the filename. The
     * return keeps the error path from running, and an IOException falls through to it.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loadSaveTask = new Playlist.PlaylistFile(playlist);
            if (loadSaveTask == null)
            {
                return;
            }
            try
            {
                loadSaveTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit, which writes synchronously, so a readStatus on any thread sees the new value
     * once this returns.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A running save is left to finish. A pending or running load is aborted, and an expansion
        // is cancelled.
        if (status != PlaylistStatus.SAVING && loadSaveTask != null && (loadSaveTask.isPending() || loadSaveTask.isRunning()))
        {
            loadSaveTask.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
        {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Set only on the EXPAND path; it decides whether savePlaylist runs after a successful
        // expansion.
        boolean saveAfterExpanding = false;
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME");
                // The default max age is 86,400,000 ms, one day. Pass 0 or less to accept a file
                // of any age.
                long maxAgeMillis = intent.getLongExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename gives ERROR_LOADING and an error broadcast without
                // touching any file.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The load counts as cancelled if the service flag or either task reports
                    // cancellation. CANCELLED_LOADING then replaces whatever status loadPlaylist
                    // set.
                    if (!cancelled && (loadSaveTask == null || !loadSaveTask.isCancelled()) && (expandTask == null || !expandTask.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent intent1 = new Intent();
                                intent1.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intent1.addCategory("android.intent.category.DEFAULT");
                                // The shared playlist is replaced before the broadcast goes out,
                                // so a receiver calling getCurrentPlaylist gets the new one.
                                setCurrentPlaylist(playlist);
                                intent1.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(intent1);
                            }
                        } else
                        {
                            Intent intent1 = new Intent();
                            intent1.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intent1.addCategory("android.intent.category.DEFAULT");
                            // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            intent1.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.STATUS", status.name());
                            intent1.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intent1);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else
            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.action.EXPAND".equals(action))
            {
                // Set first, so isLoading and isSaving both report true for the whole expansion.
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist;
                // without one it ends in ERROR_EXPANDING with neither filename nor id.
                Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist != null)
                {
                    // Captured now so the error broadcasts below can name the source playlist.
                    String playlistId = sourcePlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    // Resources.getStringArray throws NotFoundException for an id it cannot find,
                    // and nothing here catches it.
                    int filesResId = intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME");
                    // An empty filename forces no save. A missing filename, which is null, still
                    // reads the flag, and savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    if (!"".equals(saveFilename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    } else
                    {
                        saveAfterExpanding = false;
                    }
                    Playlist expandedPlaylist;
                    // A CANCEL that arrived before this point stops the expansion before it
                    // starts.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        expandedPlaylist = null;
                    } else
                    if (sourcePlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before expand runs, so onStartCommand can cancel
                            // it partway.
                            expandTask = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expandTask != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = expandTask;
                                // Copies the source playlist's metadata onto the expander so the
                                // expanded playlist keeps it.
                                expander.description = sourcePlaylist.description;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.author = sourcePlaylist.author;
                                expander.category = sourcePlaylist.category;
                                // The four arrays are passed together as the track data; build
                                // produces the new playlist.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else
                            {
                                expandedPlaylist = null;
                            }
                        } else
                        {
                            expandedPlaylist = null;
                        }
                    } else
                    {
                        expandedPlaylist = null;
                    }
                    // The checks run in order: cancellation already reported, then cancellation
                    // during expansion, then success, and otherwise ERROR_EXPANDING.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // cancellation before expanding has already been reported above
                    } else
                    if (expandTask != null && expandTask.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else
                    if (expandedPlaylist != null)
                    {
                        // The status is set to EXPANDED before the shared playlist is replaced and
                        // PLAYLIST_EXPANDED is sent with the new playlist's id.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null)
                        {
                            Intent intent1 = new Intent();
                            intent1.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent1.addCategory("android.intent.category.DEFAULT");
                            setCurrentPlaylist(expandedPlaylist);
                            intent1.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(intent1);
                        }
                        if (saveAfterExpanding)
                        {
                            // Runs on the same worker thread straight after, so the status moves
                            // on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever playlist is current; if none is set, savePlaylist records
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME"));
            } else
            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent joins the queue, so a CANCEL takes effect while
     * earlier work is still in onHandleIntent. The CANCEL intent is still passed to super and
     * queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loadSaveTask != null)
            {
                // Only sets a mode on the task; the load or save must notice it for the abort to
                // happen.
                loadSaveTask.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
            }
            if (expandTask != null)
            {
                expandTask.cancel();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
