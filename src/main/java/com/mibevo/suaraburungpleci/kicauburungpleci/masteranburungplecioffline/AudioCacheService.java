/*
 * Keeps a store of cache entries keyed by source URI and drives three helper services:
 * FileDownloader fetches files, AudioCacheSaver writes the whole map to a named file, and
 * AudioCacheLoader reads one back. Each helper is started with an intent and reports back by
 * broadcast, which one of three inner receivers handles; they are registered in onCreate and
 * unregistered in onDestroy. The receivers update the store and re-broadcast AudioCache.* actions.
 * A cache switch is two steps: the loaded file is saved, and the saver receiver then loads the
 * pending file. State changes in the store reach storeListener, which broadcasts STATUS_CHANGE and
 * then notifies the outside listener.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore by passing each call to the current store, so bound clients can use
 * the service itself as a store.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    private final Handler handler = new Handler();
    /**
     * Outside listener set through setListener. The store's own listener stays storeListener,
     * which calls this one after broadcasting.
     */
    private StoreListener listener;
    /**
     * Replaced wholesale when a load finishes and set to null in onDestroy, which is why every
     * delegating method checks for null first.
     */
    private AudioCacheStore store = new AudioCacheMap();

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file the current store was loaded from; empty until a load succeeds. switchCache
     * compares against it and onDestroy saves back to it.
     */
    private String loadedFile = "";

    @Override
    public IBinder onBind(Intent intent) {
        // The binder wraps this service, so bound clients call its public methods directly rather
        // than through intents.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Sent by the loader and saver receivers when their helper reports a cancel for the file in
     * progress.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message; it is used wherever the failing helper gave no
     * usable detail.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The state goes out as its enum name string, so receivers can turn it back into a CacheState
     * by name. It is called from storeListener.
     */
    final void broadcastStatus(String url, CacheState status)
    {
        Intent intent = new Intent();
        intent.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.STATUS", status.name());
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FILE", url);
        sendBroadcast(intent);
    }

    /**
     * Acts only on results whose filename equals loadingFile, so a late result from a load that
     * was superseded by a newer loadCache call is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FILENAME");
                // Example: loading "a" is started, then loadCache("b") sets loadingFile to "b"; a
                // LOADED for "a" arriving afterwards fails this test and changes nothing.
                if(filename != null && filename.equals(loadingFile))
                {
                    loadedFile = filename;
                    // The map parceled by the loader becomes the store outright, so entries not in
                    // the file are dropped. The new object has no listener until the next lines
                    // attach storeListener, and without that step no STATUS_CHANGE broadcasts
                    // would follow.
                    store = (AudioCacheMap) intent.getParcelableExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.AUDIO_CACHE");
                    // A finished load of the pending file clears it, so a later save completion
                    // does not load the same file again.
                    if(filename.equals(pendingFile))
                        pendingFile = "";
                    store.setListener(storeListener);
                    Intent loaded = new Intent();
                    loaded.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.broadcast.LOADED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    loaded.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FILENAME", filename);
                    sendBroadcast(loaded);
                    // Clearing loadingFile lets the same file be loaded again later, since
                    // loadCache ignores a name equal to loadingFile.
                    loadingFile = "";
                    loading = false;
                }
            } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FILENAME");
                if(filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                    loading = false;
                }
            } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FILENAME");
                if(filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                    loading = false;
                }
            }
        }
    }

    /**
     * A save that succeeds, is cancelled or fails all clear savingFile and then start any pending
     * load. A cache switch therefore goes ahead even when saving the old cache did not succeed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FILENAME");
                if(filename != null && filename.equals(savingFile))
                {
                    Intent saved = new Intent();
                    saved.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FILENAME", filename);
                    sendBroadcast(saved);
                    savingFile = "";
                    saving = false;
                    // pendingFile is set by switchCache; loading it here is the second half of
                    // that switch.
                    if(pendingFile != null && pendingFile.length() > 0)
                    {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FILENAME");
                if(filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    savingFile = "";
                    saving = false;
                    if(pendingFile != null && pendingFile.length() > 0)
                    {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FILENAME");
                if(filename != null && filename.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    saving = false;
                    if(pendingFile != null && pendingFile.length() > 0)
                    {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * URIs missing from the store are ignored, since the store may have been replaced by a load
     * while a download was running.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0 && store.contains(fromURI)) {
                    String path = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.TO_PATH");
                    // DOWNLOADING is set only here, on the downloader's report; download() itself
                    // leaves the entry at QUEUED.
                    store.setState(fromURI, CacheState.DOWNLOADING);
                    Intent downloading = new Intent();
                    downloading.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI", fromURI);
                    downloading.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.TO_PATH", path);
                    sendBroadcast(downloading);
                }
            }
            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0 && store.contains(fromURI)) {
                    String path = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.TO_PATH");
                    // The entry is marked saved before its state changes, so anything reacting to
                    // the DOWNLOADED state reads the saved flag already set.
                    store.setSaved(fromURI, true);
                    store.setState(fromURI, CacheState.DOWNLOADED);
                    // The AUTOPLAY flag that download() gave the downloader is relayed as
                    // received, defaulting to false when absent.
                    boolean autoPlay = intent.getBooleanExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.AUTOPLAY", false);
                    Intent downloaded = new Intent();
                    downloaded.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.broadcast.DOWNLOADED");
                    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                    downloaded.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI", fromURI);
                    downloaded.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.TO_PATH", path);
                    downloaded.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(downloaded);
                }
            } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0 && store.contains(fromURI)) {
                    // Only the entry's state changes here; this branch sends no AudioCache
                    // broadcast of its own.
                    store.setState(fromURI, CacheState.CANCELLED);
                }
            } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0 && store.contains(fromURI)) {
                    store.setState(fromURI, CacheState.ERROR);

                    // The downloader's error message text is placed in the FILE extra of the
                    // re-broadcast; when it is missing or empty, broadcastError sends an empty
                    // FILE instead.
                    String file = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.ERROR_MESSAGE");
                    if(file != null && file.length() > 0) {
                        Intent i = new Intent();
                        i.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FILE", file);
                        sendBroadcast(i);
                    }
                    else
                        broadcastError();
                }
            }
        }
    }

    @Override
    public final String getDirectory() {
        // Like the delegating methods below, it returns an empty or neutral value (empty string,
        // false, NONE, an empty item) when store is null after onDestroy.
        return (store != null) ? store.getDirectory() : "";
    }

    @Override
    public final void setListener(StoreListener listener) {
        // Only the outside listener changes; the store keeps storeListener, so STATUS_CHANGE
        // broadcasts continue whatever is passed here, null included.
        this.listener = listener;
    }

    @Override
    public final boolean contains(String fromURI) {
        return (store != null) ? store.contains(fromURI) : false;
    }

    @Override
    public final boolean isCached(String fromURI) {
        return (store != null) ? store.isCached(fromURI) : false;
    }

    @Override
    public final CacheState getState(String fromURI) {
        return (store != null) ? store.getState(fromURI) : CacheState.NONE;
    }

    @Override
    public final void setState(String fromURI, CacheState state) {
        if(store != null)
            store.setState(fromURI, state);
    }

    @Override
    public final String getPath(String fromURI) {
        return (store != null) ? store.getPath(fromURI) : "";
    }

    @Override
    public final String getName(String fromURI) {
        return (store != null) ? store.getName(fromURI) : "";
    }

    @Override
    public final void setPath(String fromURI, String path) {
        if(store != null)
            store.setPath(fromURI, path);
    }

    @Override
    public final void setSaved(String fromURI, boolean saved) {
        if(store != null)
            store.setSaved(fromURI, saved);
    }

    @Override
    public final String generatePath(String fromURI) {
        return (store != null) ? store.generatePath(fromURI) : "";
    }

    @Override
    public final CacheItem getItem(String fromURI) {
        // CacheItem.empty() stands in for a missing store so callers need no null check on the
        // item.
        return (store != null) ? store.getItem(fromURI) : CacheItem.empty();
    }

    /**
     * savingFile names the save in progress and is empty when there is none; onCreate and
     * onDestroy reset it together with saving.
     */
    private boolean saving;
    private String savingFile;
    private void saveCache(String filename) {
        // A second request for the file already being saved is dropped. A request for a different
        // file replaces savingFile, so the receiver then ignores the earlier save's result.
        if(filename == null || filename.length() == 0 || store == null || filename.equals(savingFile))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The whole map is parceled into the intent; the cast requires the store to be an
        // AudioCacheMap.
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.AUDIO_CACHE", (AudioCacheMap)store);
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FILENAME", filename);
        saving = true;
        savingFile = filename;
        startService(intent);
    }

    private boolean loading;
    private String loadingFile;
    private String pendingFile = "";
    /**
     * loadingFile works like savingFile, and pendingFile holds the target of a switch that is
     * waiting for its save. Not private, so the saver receiver can start the pending load.
     */
    final void loadCache(String filename) {
        if(filename == null || filename.length() == 0 || store == null || filename.equals(loadingFile))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FILENAME", filename);
        loading = true;
        loadingFile = filename;
        startService(intent);
        // A direct load of the pending file settles the switch, so pending is cleared to keep the
        // saver receiver from loading it a second time.
        if(filename.equals(pendingFile))
            pendingFile = "";
    }

    // The current cache is saved first; the new one is loaded once saving has finished.
    public final void switchCache(String filename) {
        // Example: with loadedFile empty, "b" loads at once. With "a" loaded, "b" becomes pending
        // and "a" is saved, and the saver receiver then loads "b". Asking for "a" again clears any
        // pending switch.
        if(filename.length() > 0) {
            if (loadedFile == null || loadedFile.length() == 0)
                loadCache(filename);
            else if (!filename.equals(loadedFile)) {
                pendingFile = filename;
                saveCache(loadedFile);
            }
            else
                pendingFile = "";
        }
    }

    /**
     * Only entries currently DOWNLOADING are cancelled; QUEUED or other states are left unchanged.
     */
    public final void cancelDownload(String url) {
        if(store == null || url == null || url.length() <= 0)
            return;

        CacheState state = store.getState(url);
        if (state == CacheState.DOWNLOADING) {
            Intent i = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            i.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI", url);
            startService(i);

            // the cancelled state is set through the receiver once FileDownloader reports it
        }
    }

    @Override
    public final void setSize(String fromURI, int size) {
        if(store != null)
            store.setSize(fromURI, size);
    }

    @Override
    public final void setSizeAndState(String fromURI, int size, CacheState state) {
        if(store != null)
            store.setSizeAndState(fromURI, size, state);
    }

    // The screens' "restart track" menu item sets the item's resume position back to 0.
    @Override
    public final void setPlaybackPosition(String fromURI, int position) {
        // Forwards to the store and does nothing once the store is null.
        if(store != null)
            store.setPlaybackPosition(fromURI, position);
    }

    /**
     * Returns true when the file is already cached and present, or when a download has been
     * started. It returns false for a null or empty URL, a null store or unavailable storage.
     */
    public final boolean download(final String url, boolean overwrite, boolean autoplay) {
        if (store == null || url == null || url.length() <= 0)
            return false;

        // Setting overwrite skips this check. A cached entry whose file is gone also falls
        // through, and is downloaded again to a newly generated path.
        if(!overwrite && store.isCached(url)) {
            String path = store.getPath(url);
            if (new File(path).exists()) {
                // A hit sets the state to READY and answers with ALREADY_IN_CACHE carrying the
                // existing path, without contacting the downloader.
                store.setState(url, CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI", url);
                intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.TO_PATH", path);
                intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }

        // When storage is unavailable, nothing is changed and the method returns false.
        if (CacheSettings.isStorageAvailable()) {
            // QUEUED marks the request before the downloader starts; the receiver moves the entry
            // to DOWNLOADING once the downloader reports it.
            store.setState(url, CacheState.QUEUED);

            // Create cache directory
            new File(store.getDirectory()).mkdirs();

            // Generate download to path
            String path = store.generatePath(url);
            // The path is stored before the download starts, so the store already holds where the
            // file will land; TO_PATH below is read back from the store.
            store.setPath(url, path);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI", url);
            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.TO_PATH", store.getPath(url));
            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.AUTOPLAY", autoplay);
            // The downloader is always told OVERWRITE false; the overwrite argument only decides
            // whether the cache check above is skipped.
            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.OVERWRITE", false);

            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            startService(intent);

            return true;
        }

        return false;
    }

    /**
     * Returns false for bad input, unavailable storage or an entry not cached. Otherwise it
     * returns true, even though the actual deletion runs later and may fail.
     */
    public final boolean delete(String url) {
        if (store == null || url == null || url.length() <= 0)
            return false;

        if(!CacheSettings.isStorageAvailable() || !store.isCached(url))
            return false;

        final String path = store.getPath(url);
        // With an empty or null stored path, nothing is changed, yet true is still returned.
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // A local copy of url for the callback to capture.
                final String item = url;

                DeleteFileTask deleteFileTask = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                    @Override
                    public final void onResult(boolean success) {
                        // On success the entry stays in the store, marked unsaved and READY, and
                        // DELETED reports the URI and the former path.
                        if (success) {
                            AudioCacheService.this.setSaved(item, false);
                            AudioCacheService.this.setState(item, CacheState.READY);
                            Intent intent = new Intent();
                            intent.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.broadcast.DELETED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI", item);
                            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.TO_PATH", path);
                            sendBroadcast(intent);
                        }
                        else {
                            // On failure the formatted message and the URI go out in an ERROR
                            // broadcast, and the entry is left unchanged.
                            String message = getString(R.string.unable_to_delete_file, path);
                            Intent intent = new Intent();
                            intent.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.broadcast.ERROR");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.ERROR_MESSAGE", message);
                            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FILE", item);
                            sendBroadcast(intent);
                        }
                    }
                });

                // The deletion runs in DeleteFileTask, and onResult above handles the outcome.
                deleteFileTask.execute(path);
            } else {
                // The file is already gone, so only the store is updated and no broadcast is sent.
                store.setSaved(url, false);
                store.setState(url, CacheState.READY);
            }
        }

        return true;
    }

    @Override
    public void onCreate() {
        // The initial map, or the EMPTY sentinel, is replaced with a fresh map so the service
        // never works on the shared sentinel.
        if(store == null || store == AudioCacheMap.EMPTY)
            store = new AudioCacheMap();

        // Attaching storeListener here is what makes state changes broadcast before any load
        // replaces the store.
        store.setListener(storeListener);

        // The null checks keep a receiver from being registered twice.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Progress flags start cleared, so no stale savingFile or loadingFile blocks the
                // first request.
                saving = false;
                savingFile = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the receivers are registered as not exported, so broadcasts from other apps
        // do not reach them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so results of the final save started below never reach this service.
        // Clearing savingFile also keeps saveCache from dropping a save of the same name.
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // The store must still be set here, since saveCache parcels it. With loadedFile empty,
        // nothing is saved.
        saveCache(loadedFile);
        if(store != null)
            store.setListener(null);
        // From here on every delegating method returns its empty value.
        store = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM are accepted but do nothing; SAVE_CACHE and LOAD_CACHE fall back to a
        // fixed default filename when none is given.
        String action = intent.getAction();
        if (action.equals("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.START")) {

        } else if (action.equals("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FILENAME");
            if(filename == null || filename.length() == 0)
                filename = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline_cache.dat";
            saveCache(filename);
        } else if (action.equals("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FILENAME");
            if(filename == null || filename.length() == 0)
                filename = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline_cache.dat";
            loadCache(filename);
        } else if (action.equals("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.DOWNLOAD")) {
            final String url = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.AUTOPLAY", false);
            download(url, overwrite, autoplay);
        } else if (action.equals("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.DELETE")) {
            final String url = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI");
            delete(url);
        }

        // START_NOT_STICKY: Android does not recreate the service after killing it unless new
        // intents arrive.
        return START_NOT_STICKY;
    }

    /**
     * Broadcasts each state change first, then notifies the outside listener if one is set.
     */
    final StoreListener storeListener = new StoreListener() {
        @Override
        public final void onStateChanged(String key, CacheState state) {
            broadcastStatus(key, state);
            if(listener != null)
                listener.onStateChanged(key, state);
        }
    };

}
