package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves a single shared playlist on its worker thread. Each
 * outcome goes out as a broadcast, and the state is copied to SharedPreferences so other
 * components can poll it through readStatus.
 */
public class Audio238558_PlaylistManager
extends IntentService
{
    /**
     * Static, so the playlist outlives any one service instance. LOAD and EXPAND replace it, and
     * SAVE reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a CANCEL intent in onStartCommand on the main thread and read by onHandleIntent on
     * the worker thread, hence volatile. Nothing here resets it, so every later LOAD or EXPAND in
     * this instance reports cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile Playlist.PlaylistFile loadSaveTask;
    private volatile PlaylistStatus status;

    public Audio238558_PlaylistManager()
    {
        super("Audio238558_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Every error broadcast carries the current status name so receivers can tell which step
     * failed. The filename and playlist id are added only when non-null.
     */
    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.STATUS", status.name());
        if (s != null)
        {
            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", s);
        }
        if (s1 != null)
        {
            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.PLAYLIST_ID", s1);
        }
        sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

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
    private Playlist loadPlaylist(String s, long l)
    {
        Playlist playlist = null;
        loadSaveTask = new Playlist.PlaylistFile();
        if (loadSaveTask != null)
        {
            try
            {
                long l1 = System.currentTimeMillis();
                loadSaveTask.load(this, s);
                if (!loadSaveTask.isCancelled() && !loadSaveTask.hasFailed())
                {
                    // Age is now minus the saved timestamp. For example, a file saved 1,000 ms ago
                    // with a limit of 86,400,000 ms is accepted. A timestamp in the future gives a
                    // negative age, which counts as stale unless the limit is 0 or less.
                    long l2 = l1 - loadSaveTask.timestamp;
                    // a non-positive max age accepts a saved playlist of any age
                    if (l <= 0L || l2 >= 0L && l2 <= l)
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
     * Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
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
     * A null playlist or a null or empty filename skips the save and reports ERROR_SAVING. Success
     * sets SAVED, broadcasts PLAYLIST_SAVED and returns. An IOException falls through to
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String s)
    {
        if (playlist != null && s != null && !"".equals(s))
        {
            setStatus(PlaylistStatus.SAVING);
            loadSaveTask = new Playlist.PlaylistFile(playlist);
            if (loadSaveTask == null)
            {
                return;
            }
            try
            {
                // keeps the IOException handler below reachable
                if (false)
                {
                    throw (IOException) null;
                }
                loadSaveTask.save(this, s);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", s);
                sendBroadcast(intent);
                return;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    /**
     * Keeps the in-memory status and the stored copy in step. commit() writes synchronously, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        android.content.SharedPreferences sharedpreferences = getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager", Context.MODE_PRIVATE);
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
        // Running reads and writes are aborted, except while SAVING, so a save in progress is not
        // cut off when the service is destroyed.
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
        boolean flag = false;
        if (intent != null)
        {
            String s7 = intent.getAction();
            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.action.LOAD".equals(s7))
            {
                setStatus(PlaylistStatus.LOADING);
                String s = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME");
                // The default max age is 0x5265c00 ms, which is 86,400,000 ms or one day. Pass 0
                // or less to accept a file of any age.
                long l = intent.getLongExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if (s != null && !"".equals(s))
                {
                    Playlist playlist = loadPlaylist(s, l);
                    // Cancellation is checked only after the load returns. A cancelled load is
                    // reported as CANCELLED_LOADING even if a playlist was read, and the current
                    // playlist stays unchanged.
                    if (!cancelled && (loadSaveTask == null || !loadSaveTask.isCancelled()) && (expandTask == null || !expandTask.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent intent1 = new Intent();
                                intent1.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intent1.addCategory("android.intent.category.DEFAULT");
                                // The current playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist get the new one.
                                setCurrentPlaylist(playlist);
                                intent1.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", s);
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
                            intent1.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", s);
                            sendBroadcast(intent1);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(s, null);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(s, null);
                }
            } else
            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.action.EXPAND".equals(s7))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist1 = getCurrentPlaylist();
                // EXPAND needs a current playlist from an earlier LOAD or from setCurrentPlaylist.
                // Without one it reports ERROR_EXPANDING with no id.
                if (playlist1 != null)
                {
                    String s1 = playlist1.id;
                    // All four array ids are required. They default to 0, which is never a valid
                    // resource id, so getStringArray would throw Resources.NotFoundException.
                    int i = intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int j = intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int k = intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int i1 = intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String s2 = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off save-after-expand. A missing filename does not,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(s2))
                    {
                        flag = intent.getBooleanExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    } else
                    {
                        flag = false;
                    }
                    Playlist playlist2;
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist1.id);
                        playlist2 = null;
                    } else
                    if (playlist1 != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expandTask = new Playlist.PlaylistExpander(playlist1.id, playlist1.title);
                            if (expandTask != null)
                            {
                                String[] as = resources.getStringArray(i);
                                String[] as1 = resources.getStringArray(j);
                                String[] as2 = resources.getStringArray(k);
                                String[] as3 = resources.getStringArray(i1);
                                // The expanded playlist takes its metadata from the source
                                // playlist; only the tracks come from the four arrays.
                                Playlist.PlaylistExpander expander = expandTask;
                                expander.description = playlist1.description;
                                expander.imageUrl = playlist1.imageUrl;
                                expander.author = playlist1.author;
                                expander.category = playlist1.category;
                                playlist2 = expander.expand(as, as1, as2, as3).build();
                            } else
                            {
                                playlist2 = null;
                            }
                        } else
                        {
                            playlist2 = null;
                        }
                    } else
                    {
                        playlist2 = null;
                    }
                    // Cancellation of the expander is checked after expand() returns and wins over
                    // any result it produced.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // cancellation before expanding has already been reported above
                    } else
                    if (expandTask != null && expandTask.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, s1);
                    } else
                    if (playlist2 != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist2 != null)
                        {
                            Intent intent1 = new Intent();
                            intent1.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent1.addCategory("android.intent.category.DEFAULT");
                            setCurrentPlaylist(playlist2);
                            intent1.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                            sendBroadcast(intent1);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then SAVING and SAVED.
                        if (flag)
                        {
                            savePlaylist(playlist2, s2);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, s1);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.action.SAVE".equals(s7))
            {
                // Saves whatever playlist is current; savePlaylist sets SAVING again itself.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME"));
            } else
            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.action.CANCEL".equals(s7))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread as each intent arrives, while onHandleIntent runs queued
     * intents one at a time. Handling CANCEL here lets it reach a job already in progress instead
     * of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        if (intent != null && "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loadSaveTask != null)
            {
                loadSaveTask.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
            }
            if (expandTask != null)
            {
                expandTask.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, i, j);
    }
}
