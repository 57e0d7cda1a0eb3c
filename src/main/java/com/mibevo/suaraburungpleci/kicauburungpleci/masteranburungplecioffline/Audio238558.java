/*
 * Runs a playlist screen for an audio player. It binds to AudioService for playback, builds or
 * loads a Playlist, shows it in a RecyclerView, and mirrors the service's state in the seek bar,
 * time labels, play/pause buttons and shuffle/repeat indicators. Commands go to the service as
 * intents. State comes back through the binder in onServiceConnected and through broadcasts
 * handled by AudioServiceReceiver. Audio238558_PlaylistManager loads, expands and saves the
 * playlist and returns its result through a static current-playlist slot, which
 * PlaylistManagerReceiver reads. The field playlist is handed to the service, or swapped for the
 * service's instance, whenever the two are judged the same, so many decisions go through
 * isPlayingCurrentPlaylist. The service binding and the three receivers exist only between onStart
 * and onStop.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click handler for the control bar and both PlaylistAdapter callback interfaces,
 * so the adapter created in refreshPlaylistView reports row taps and builds row context menus
 * through this activity.
 */
public class Audio238558
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean showFirstRun = true;
    /**
     * Static, so every instance shares it; in this class it is read only by isParentReachable,
     * with the argument "material".
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * Last background colour passed to onToolbarSwatchReady that was not -1; it is painted onto
     * the music controls bar.
     */
    private int toolbarColor;
    /**
     * Copy of the text last given to setTrackTitleText. It is saved in the bundle and restored in
     * onCreate. The Stopped and now-playing-text broadcasts compare it with the no_track string.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and set to null only in onDestroy, so it can still
     * be non-null after onStop has unbound and cleared serviceBound. That is why most callers test
     * this reference and not the flag.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Background pass that reconciles cache entries with the playlist; onStop cancels it and drops
     * the reference.
     */
    private Audio238558.CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog(2). onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState reads it from the live view,
     * onPrepareDialog applies it again after layout, and each new info result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These six strings feed the rows of the info dialog. onPrepareDialog hides a row whose string
     * is null or empty. Each is saved in the bundle under its own key.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It survives recreation
     * through the "GettingTrackInfo" key. It is cleared when the result is shown, the asset cannot
     * be opened, the progress dialog is cancelled, or the activity is destroyed.
     */
    AudioItem pendingTrackItem;
    /**
     * Background task of the current info fetch. Cancelling the progress dialog or destroying the
     * activity cancels it with interruption allowed.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared by isNewMetadata against an item uri to decide whether a live stream's status is
     * fetched. It is declared volatile, so a write on one thread is seen by reads on another, and
     * it is saved under the "LastBad7Html" key.
     */
    volatile String lastMetadataHtml;
    /**
     * True when Playlist.isExpandable says the resource arrays need expanding. Such a playlist is
     * loaded from and saved to "Audio238558_playlist.json", reloaded in onRestart, and can be
     * refreshed from the menu.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView call may start playback at
     * index 0 and then clears the flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item whose action view is expanded while a refresh runs. It stays null until
     * onCreateOptionsMenu runs, and also whenever refresh is not offered, so showRefreshAction
     * must defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
     * expand the refresh item later. It is saved across recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it for expandable
     * playlists and restores it from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open or about to open. Its OK button and cancel clear it.
     * onCreate reads it to choose the playlist load's maximum age.
     */
    boolean showingTrackInfo;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    private CacheCallback cacheCallback;
    private SetRingtoneReceiver ringtoneReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate replaces it with ListeningText.getDefaultMode. It is then passed to
     * ListeningText.getText to build the fallback share text.
     */
    int defaultTint = -1;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) for a sound the user asked for. It is
     * always set and reset together with pendingItemIndex, and -1 in both means nothing is
     * pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast that showToast reuses, so a new message replaces the text of the one already
     * shown instead of stacking another toast.
     */
    private Toast toast = null;
    /**
     * Both tints are overwritten by applyToolbarTheme, which onCreate calls. The active tint
     * colours the transport controls and enabled modes; the inactive tint colours shuffle and
     * repeat when they are off.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * serviceStarting marks a bindService call not yet followed by onStop. onStart skips binding
     * again while either flag is set, and onStop unbinds when either is set, so a bind made before
     * the connection arrived is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Each of these four flags gates both whether onCreateItemContextMenu adds its entry and
     * whether onContextItemSelected acts on it.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * True pins the share action to the toolbar with its icon; false removes the share item from
     * the menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Visibility that the blink runnable applies next; the runnable flips it on every tick.
     */
    private boolean blinkOn = false;
    /**
     * Constructed with the no-argument Handler constructor while the activity is built on the main
     * thread, so posted runnables run there. Fetch callbacks use it to reach dialog code.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 when no default display is returned.
     */
    private int displayRotation = -1;
    /**
     * Binding callback for AudioService. On connect it takes the service instance, refreshes the
     * controls, and reconciles the service's playlist with this screen's.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder whose service field holds a reference read with
            // get(); a binder of another kind would throw ClassCastException here.
            Audio238558.this.audioService = (AudioService)((ServiceBinder)iBinder).service.get();
            Audio238558.this.serviceBound = true;
            Audio238558.this.updateSeekBar();
            // If the service is already paused when the connection arrives, the elapsed-time label
            // starts blinking, as it would after a Paused broadcast.
            if (Audio238558.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio238558.this.blinkController != null) {
                    Audio238558.this.blinkController.start();
                }
            }
            // The reconciling only runs when this screen already has a playlist. If the service's
            // list is neither empty nor the same as this one, neither branch applies and the
            // service keeps playing its own list.
            if (Audio238558.this.playlist != null && Audio238558.this.audioService != null) {
                Playlist playlist = Audio238558.this.audioService.getPlaylist();
                // An empty service receives this screen's list from position 0 with autoplay off,
                // so binding alone never starts sound.
                if (playlist == null || playlist.size() == 0) {
                    Audio238558.this.audioService.setPlaylist(Audio238558.this.playlist);
                    Audio238558.this.audioService.startPosition = 0;
                    Audio238558.this.audioService.setAutoPlay(false);
                } else if (Audio238558.this.playlist.isSameAs(playlist)) {
                    Audio238558.this.playlist = playlist;
                    Audio238558.this.audioService.startPosition = 0;
                    Audio238558.this.audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio238558.this.playlistView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
                // A pending refresh starts track 0 only now that the service exists; the flag is
                // cleared so the next connection does not play again.
                if (Audio238558.this.refreshPending) {
                    Audio238558.this.playTrackAt(0);
                    Audio238558.this.refreshPending = false;
                }
            }
            // The indicators are redrawn from the modes stored in preferences once the service is
            // reachable.
            Audio238558.this.updateShuffleIcon(Audio238558.this.getShuffleMode());
            Audio238558.this.updateRepeatIcon(Audio238558.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio238558.this.serviceBound = false;
        }
    };
    /**
     * Binding callback for AudioCacheService. Each connect reloads the cache file; a disconnect
     * also drops cacheCallback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio238558.this.cacheService = (AudioCacheService)((ServiceBinder)iBinder).service.get();
            Audio238558.this.cacheBound = true;
            // Runs on every connect, so the cache state is read again from "Audio238558_cache.dat"
            // whenever the service reconnects.
            Audio238558.this.cacheService.loadCache("Audio238558_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio238558.this.cacheBound = false;
            Audio238558.this.cacheCallback = null;
        }
    };
    // Toggles the elapsed time label on every tick, so it blinks while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable(){

        @Override
        public final void run() {
            if (Audio238558.this.currentTimeView != null) {
                // INVISIBLE keeps the label's space, so the controls do not shift while it
                // blinks.
                if (Audio238558.this.blinkOn) {
                    Audio238558.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio238558.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio238558.this.blinkOn = !Audio238558.this.blinkOn;
            }
        }
    });
    /**
     * Runnable that updates the seek bar and elapsed-time label once a second while the service is
     * playing. It reposts itself through seekBar.postDelayed only when isPlaying is true, so after
     * a pause or stop the loop ends after at most one more tick.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Audio238558.this.audioService != null) {
                if (Audio238558.this.seekBar != null) {
                    int position = Audio238558.this.audioService.getPosition();
                    // A position of -1 still goes to setProgress as -1, but the label shows "0:00"
                    // instead of a formatted time.
                    if (position != -1) {
                        Audio238558.this.seekBar.setProgress(position);
                        Audio238558.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio238558.this.seekBar.setProgress(position);
                        Audio238558.this.setCurrentTimeText("0:00");
                    }
                    if (Audio238558.this.audioService.isPlaying()) {
                        Audio238558.this.seekBar.postDelayed(Audio238558.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for one item. The title goes first, then its present details
     * in parentheses, then the uri when the item is a shareable link, and the result is formatted
     * into R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album and year is
                // non-empty, and only the present fields are joined with ", ". For example, title
                // "Song", artist "A", no album and year "1999" gives "Song (A, 1999)"; only album
                // "B" gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // The link is appended only in this titled branch, after one space. For example,
                // "Song (A)" becomes "Song (A) " followed by the uri.
                if (audioItem.isShareableLink()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                // Without a title, the uri alone becomes the text, with no details; null or empty
                // parts give an empty text.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // Every branch ends here, so even a null item is formatted through R.string.listening_to
        // with an empty argument.
        return this.getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * requestCode is 1 ringtone, 2 notification or 3 alarm; itemIndex is the playlist index. Both
     * are kept in the pending fields so the permission result can finish the job.
     */
    private void requestStoragePermission(int requestCode, final int itemIndex) {
        // The pending fields are stored before anything else, so the rationale dialog's buttons
        // and onRequestPermissionsResult can act on the same code and index.
        this.pendingPermissionRequest = requestCode;
        this.pendingItemIndex = itemIndex;
        // Only when storage write is not yet granted does this ask; otherwise control falls
        // through to the switch below and applies the sound at once.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform advises showing a rationale, the explanation dialog comes first,
            // and the system request is made only from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // The positive button asks again with the stored code. Any other value
                        // drops the pending request.
                        switch (which) {
                            default: {
                                Audio238558.this.pendingPermissionRequest = -1;
                                Audio238558.this.pendingItemIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio238558.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio238558.this.pendingPermissionRequest);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: 
                        }
                        Audio238558.this.pendingPermissionRequest = -1;
                        Audio238558.this.pendingItemIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio238558.this.pendingPermissionRequest = -1;
                        Audio238558.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            // The answer arrives in onRequestPermissionsResult under requestCode.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // The code is mapped to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION,
        // 3 to TYPE_ALARM. Any other code does nothing, and both pending fields are reset
        // afterwards.
        switch (requestCode) {
            case 1: {
                this.setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * maxAgeMillis is the maximum age accepted for the saved file. The outcome comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PLAYLIST_NOT_LOADED falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The FILENAME extra names the same file that savePlaylistFile and expandPlaylist write,
        // so a load reads back what they saved.
        Intent intent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.action.LOAD", null, this, Audio238558_PlaylistManager.class);
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", "Audio238558_playlist.json");
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Shows the info dialog for a live stream item. The fetch state is cleared at once on the
     * calling thread. The dialog work is posted to the handler, where it removes progress dialog
     * 3, fills the fields and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio238558.this.removeDialog(3);
                    // With no metadata, only the item's title shows, and an empty status text
                    // hides the status row in onPrepareDialog.
                    if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
                        Audio238558.this.trackInfoTitle = audioItem.title;
                        Audio238558.this.trackInfoShoutcast = "";
                    } else {
                        // The title gets a blank line and the song title when the stream reports
                        // one. For example, item "Radio" with song "Tune" gives "Radio", an empty
                        // line, then "Tune".
                        String lineSeparator = System.getProperty("line.separator");
                        if (streamMetadata.getSongTitle().length() > 0) {
                            Audio238558.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle();
                        } else {
                            Audio238558.this.trackInfoTitle = audioItem.title;
                        }
                        // A non-zero serverStatus counts as online. The status block has five
                        // lines: status, current and unique listeners, peak, maximum and bitrate,
                        // each formatted from string resources and joined with the platform line
                        // separator.
                        String status = streamMetadata.serverStatus != 0 ? Audio238558.this.getString(R.string.metadata_status_online) : Audio238558.this.getString(R.string.metadata_status_offline);
                        Audio238558.this.trackInfoShoutcast = new StringBuilder().append(status).append(lineSeparator).append(Audio238558.this.getString(R.string.metadata_current_listeners, new Object[]{streamMetadata.currentListeners, streamMetadata.uniqueListeners})).append(lineSeparator).append(Audio238558.this.getString(R.string.metadata_peak_listeners, new Object[]{streamMetadata.peakListeners})).append(lineSeparator).append(Audio238558.this.getString(R.string.metadata_max_listeners, new Object[]{streamMetadata.maxListeners})).append(lineSeparator).append(Audio238558.this.getString(R.string.metadata_bitrate, new Object[]{streamMetadata.bitrate})).toString();
                    }
                    // Artist, album and year are blanked, so only the title, status and
                    // description rows can appear for a stream.
                    Audio238558.this.trackInfoArtist = "";
                    Audio238558.this.trackInfoAlbum = "";
                    Audio238558.this.trackInfoYear = "";
                    Audio238558.this.trackInfoDescription = audioItem.description;
                    Audio238558.this.trackInfoScrollY = 0;
                    Audio238558.this.showingTrackInfo = true;
                    Audio238558.this.showDialog(2);
                    Audio238558.this.isNewMetadata(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a play order to this screen's list and to the service's list, redraws the indicator,
     * stores the order and optionally shows a toast. Choosing SHUFFLE reshuffles this screen's
     * list every time.
     */
    private void setShuffleMode(Playlist.PlayOrder playOrder, String message) {
        if (this.playlist != null) {
            this.playlist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service's list is reshuffled only when it has different tracks from this screen's
        // list, or when this screen has none. A list with the same tracks keeps its current order
        // and only gets the new mode.
        Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE && (this.playlist == null || !playlist.hasSameTracks(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIcon(playOrder);
        // The order is stored as its enum name under "PLAYLIST_MODE" in the named preferences file
        // that getShuffleMode reads. commit writes before returning.
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }
        // A null or empty message shows no toast; the options-menu path passes null.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * SHUFFLE only changes the tint to active and keeps the drawable already set. SEQUENTIAL and
     * any other value reset the plain shuffle drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.PlayOrder playOrder) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playOrder) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SEQUENTIAL: 
            }
            imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat drawable with the inactive tint. ONE_TRACK shows the repeat-one
     * drawable with the active tint. ALL_TRACKS shows the plain drawable with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: 
            }
            imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons share one click listener, so the listener must tell them apart by its which
     * argument. Dismissing with back or outside reaches only the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause ends up visible when both views exist. Pause shows only when
     * playing is true and the service holds this screen's playlist. For example, when another
     * playlist is playing, this screen still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the uri is null or empty. Otherwise it checks
     * the file system at the path the cache service derives for the uri.
     */
    private boolean cachedFileExists(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
    }

    /**
     * True only for a non-null value that differs from lastMetadataHtml. For example, with "x"
     * stored, "x" gives false, "y" gives true and null gives false.
     */
    private boolean isNewMetadata(String html) {
        if (html != null && !html.equals(this.lastMetadataHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Asks the user to allow this app to modify system settings before a sound is set. OK opens
     * the system MANAGE_WRITE_SETTINGS page for this package with request code 50, and
     * onActivityResult picks the flow up again from the pending fields. Any other button or a
     * cancel clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingItemIndex = itemIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        Audio238558.this.pendingPermissionRequest = -1;
                        Audio238558.this.pendingItemIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"));
                        Audio238558.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: 

                }
                Audio238558.this.pendingPermissionRequest = -1;
                Audio238558.this.pendingItemIndex = -1;
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio238558.this.pendingPermissionRequest = -1;
                Audio238558.this.pendingItemIndex = -1;
            }
        });
    }

    // Adopts the service's current track when the service already plays an equivalent playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds a list equal to this screen's, which the
                // receivers have just replaced with the new one, the index step is skipped and
                // only the state is copied.
                if (!servicePlaylist.equals(this.playlist)) {
                    // A list with different content leaves the service untouched: the method
                    // returns before handing the new list over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept only when it still points at the item
                    // the service is playing; otherwise the playing item is searched for in the
                    // new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            // The search tries the item itself first, then its uri. For example,
                            // if the service plays "b.mp3" and the new list holds it at index 1,
                            // the new list's current index becomes 1.
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range is ignored, so the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the new list, so its rows can draw
                // the right state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Does nothing for a null or empty message. The Toast is created once with empty text and then
     * only has its text replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Sets activeTint from the argument, or from the theme's toolbar_theme when the argument is
     * -1. It derives inactiveTint from the active one, then tints every transport control.
     */
    private void applyToolbarTheme(int n) {
        if (n == -1) {
            int n2 = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
            // When the theme has no toolbar_theme, activeTint keeps its previous value.
            if (n2 != 0) {
                this.activeTint = ThemeAttrs.getForegroundColor(ThemeAttrs.createThemeContext(this, n2));
            }
        } else {
            this.activeTint = n;
        }
        // inactiveTint starts equal to activeTint and is changed only when toolbar_theme exists,
        // through ThemeAttrs.getInactiveColor.
        this.inactiveTint = this.activeTint;
        n = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
        if (n != 0) {
            this.inactiveTint = ThemeAttrs.getInactiveColor(ThemeAttrs.createThemeContext(this, n), this.activeTint);
        }
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.pause)) != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeTint);
        }
        if ((textView = (TextView)this.findViewById(R.id.time_current)) != null) {
            textView.setTextColor(this.activeTint);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.prev)) != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.next)) != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to active for enabled modes.
        if ((imageView = (ImageView)this.findViewById(R.id.indicator_shuffle)) != null) {
            imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.indicator_repeat)) != null) {
            imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        if ((textView = (TextView)this.findViewById(R.id.time_total)) != null) {
            textView.setTextColor(this.activeTint);
        }
    }

    /**
     * index is the playlist index and soundType must be 1, 2 or 4. External storage
     * must be mounted, the item must exist and must not be a live stream, and a ringtone
     * additionally needs a phone radio.
     */
    private void setItemAsSound(int index, int soundType) {
        // The checks run in this order: storage mounted, playlist present, item at index, not a
        // live stream, and, for a ringtone only, a phone radio. Each failure shows a long toast
        // and stops. For example, a live stream chosen as alarm shows unable_to_set_live_stream
        // with the alarm sound label.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                    } else if (!this.isGsmPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist's folder and the type.
                        // Its results come back as RINGTONE_SET or ERROR broadcasts, which
                        // SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up once and caches it; onStop does not clear this cache.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Makes the item at index current in this screen's list and asks the service to play it.
     * Nothing is sent unless the adapter returns an item for that index and the service reference
     * exists.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, not from the list, so a null adapter means only the
        // list's current index changes.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.playlistView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            // The service gets this screen's list with autoplay off and position 0; the
            // TRACK_INDEX extra then tells the play action which track to start.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes the next updateSeekBar call reload the
            // now-playing text from the service.
            this.trackTitleView = null;
            // If the service is not bound, binding with the same intent leads to
            // onServiceConnected, which refreshes the controls. If it is bound, they are refreshed
            // here.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases the literal, so it always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Every caller in this class passes one
     * of the three types; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so it can be saved and restored later.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Starts a fresh expansion of the resource playlist in Audio238558_PlaylistManager. An empty
     * playlist with the stored modes and owner class is placed in the manager's static slot. The
     * resource array ids go in the intent, and the result is saved to the playlist file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio238558_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio238558/playlist_720670_613285_238558";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.playOrder = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        // The playlist goes through the static slot, not the intent, so it must be set before
        // startService hands the intent over.
        Audio238558_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238558_track_files);
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238558_track_titles);
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio238558_track_descriptions);
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238558_track_types);
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", "Audio238558_playlist.json");
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The refresh indicator stays expanded until a PLAYLIST_EXPANDED or ERROR_EXPANDING
        // broadcast, or until onStop.
        this.showRefreshAction();
    }

    /**
     * Shows this screen's list: creates the adapter the first time, with this activity as its
     * listeners, or points the existing adapter at the current list. It then scrolls to the saved
     * row and handles a pending refresh.
     */
    private void refreshPlaylistView() {
        if (this.playlistView != null) {
            if (this.playlistView.getAdapter() == null) {
                this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio238558));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.playlistView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // getPreferences is this activity's private file, not the named file holding the
            // modes; "listIndex" is written by savePlaylistPosition.
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                int position = sharedPreferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(position);
                }
            }
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // A pending refresh plays track 0 only when the service is stopped, or paused on a
                // different list. For example, a service paused on this same list is left alone,
                // and the flag is still cleared.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
                this.refreshPending = false;
            }
        }
    }

    /**
     * Returns the repeat mode stored under "REPEAT_MODE", with OFF as default. valueOf never
     * returns null and throws for an unknown name, so the playlist and service fallbacks run only
     * when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same lookup as getRepeatMode for "PLAYLIST_MODE", with SEQUENTIAL as default; valueOf throws
     * IllegalArgumentException if the stored text is not a PlayOrder name.
     */
    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder playOrder = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            playOrder = Playlist.PlayOrder.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
        }
        if (playOrder != null) {
            return playOrder;
        }
        if (this.playlist != null) {
            return this.playlist.playOrder;
        }
        if (this.audioService != null) {
            return this.audioService.getPlayOrder();
        }
        return Playlist.PlayOrder.SEQUENTIAL;
    }

    /**
     * Stores the first fully visible row, and, when a list exists, its player state name and
     * current index, in the activity's private preferences. Nothing is stored before the layout
     * manager exists.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            int savedPosition = position;
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list; 0 is stored then, so the later scroll goes to the top.
            if (position == -1) {
                savedPosition = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", savedPosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list that isSameAs this screen's, whatever the playback
     * state; a paused or stopped service on the same list also counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    /**
     * Settings.System.canWrite exists from API 23; below that this returns true and no settings
     * permission is asked for.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Treats any phone type other than TelephonyManager's PHONE_TYPE_NONE (0) as a phone. A
     * missing TelephonyManager also returns true.
     */
    private boolean isGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise it sets
     * startProgressWhenReady, so onCreateOptionsMenu expands it once the menu is built.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Collapses the item if present and always clears the deferred request, so a later menu build
     * shows no progress.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Finds the seek bar again on each call and fills it from the service. It is enabled only when
     * the service holds this screen's list. Duration becomes the maximum, position the progress,
     * and both labels are set. While playing, progressUpdater is scheduled for one second later.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    int millis;
                    // The title is reloaded only when no title view is cached, which playTrackAt
                    // and onStop arrange by clearing it.
                    if (this.trackTitleView == null) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }
                    // -1 from getPosition or getDuration is shown as "0:00" rather than formatted.
                    if ((millis = this.audioService.getPosition()) != -1) {
                        this.seekBar.setProgress(millis);
                        this.setCurrentTimeText(TimeFormatter.format(millis));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    millis = this.audioService.getDuration();
                    if (millis != -1) {
                        this.setTotalTimeText(TimeFormatter.format(millis));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    // With no track, only the progress resets; the labels and title keep their
                    // previous text.
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. A drag moves playback only
                // when the service still holds this list, but the label follows the drag either
                // way; for example, dragging to 90000 calls seekTo(90000) and formats 90000 for
                // the label.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio238558.this.audioService != null) {
                            if (Audio238558.this.isPlayingCurrentPlaylist()) {
                                Audio238558.this.audioService.seekTo(progress);
                            }
                            Audio238558.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play and pause buttons are refreshed only on this enabled path; the disabled
                // path leaves them as they were.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
        }
    }

    /**
     * Writes this screen's list to "Audio238558_playlist.json" through the manager. The list is
     * placed in the manager's static slot first, since the intent carries only the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.action.SAVE", null, this, Audio238558_PlaylistManager.class);
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", "Audio238558_playlist.json");
        Audio238558_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Plays the tapped row; negative positions are ignored. The two calls after playTrackAt
     * compute analytics strings and discard them.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            Audio238558.getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action and its item id carries
     * the row position, which onContextItemSelected reads back. For example, choosing the alarm
     * entry on row 4 arrives as group 3 with item id 4.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; a null item also puts a
                // generic header on the menu.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and a phone radio, matching the check
            // setItemAsSound repeats later.
            if (this.ringtoneAllowed && this.isGsmPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio238558_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared themeHelper with "material".
     */
    @Override
    protected boolean isParentReachable() {
        return Audio238558.themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the MANAGE_WRITE_SETTINGS page opened with code 50. The result code
     * is ignored and the permission is checked again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            default: {
                break;
            }
            case 50: {
                if (this.canWriteSettings()) {
                    // When the user granted it, the flow continues with the storage check, using
                    // the stored code and index, which requestStoragePermission stores again.
                    if (this.pendingPermissionRequest != -1 && this.pendingItemIndex != -1) {
                        this.requestStoragePermission(this.pendingPermissionRequest, this.pendingItemIndex);
                    }
                    break;
                }
                // When still refused, the pending request is dropped.
                this.pendingPermissionRequest = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this screen's list to the service from position 0 and starts its play
            // action on the list's current index, or 0 with no list, with PLAYER_TYPE 0. It does
            // nothing before the service is connected.
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio238558.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list, prev and next go to the service. Otherwise
                // only this screen's current index moves and the rows are redrawn, without sound.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any order other than SEQUENTIAL
                // counts as on, so it turns off.
                if (this.getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast naming
                // the new mode.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Carries out a context menu choice. The item id is the row position and the group id is the
     * action. An id of -1 or an unknown group goes to the superclass. Every listed group returns
     * true, even when a guard stops it early.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            case 1: {
                // Groups 1 to 3 set a sound. The settings-write permission must be granted first.
                // Then the storage permission flow in requestStoragePermission ends in
                // setItemAsSound.
                if (!this.ringtoneAllowed) break;
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(1, position);
                    break;
                }
                this.requestWriteSettingsPermission(1, position);
                break;
            }
            case 2: {
                if (!this.notificationAllowed) break;
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(2, position);
                    break;
                }
                this.requestWriteSettingsPermission(2, position);
                break;
            }
            case 3: {
                if (!this.alarmAllowed) break;
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(3, position);
                    break;
                }
                this.requestWriteSettingsPermission(3, position);
                break;
            }
            // Share sends plain text through ACTION_SEND with the text from buildNowPlayingText,
            // or the ListeningText fallback when that text is empty; a missing list or item only
            // shows a toast.
            case 4: {
                if (!this.shareAllowed) break;
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        String nowPlaying = this.buildNowPlayingText(audioItem);
                        String shareText = nowPlaying.length() == 0 ? this.getString(R.string.listening_to, new Object[]{ListeningText.getText(this, this.defaultTint)}) : nowPlaying;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent == null) break;
                this.startActivity(intent);
                break;
            }
            // Removes the item's cached copy, directly when the cache service is bound, or through
            // a DELETE intent to AudioCacheService otherwise.
            case 19: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem == null) break;
                if (this.cacheService != null) {
                    this.cacheService.delete(audioItem.uri);
                    break;
                }
                Intent intent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI", audioItem.uri);
                this.startService(intent);
                break;
            }
            case 18: {
                // When the service holds this playlist and the item at position is playable, the
                // track the service is on is rewound to 0; this is not necessarily that item. It
                // only decides whether the action applies and whose cache priority is set. When the
                // service holds another playlist, only the cache priority changes, and only if the
                // cache service is bound.
                if (this.audioService == null || this.playlist == null) break;
                boolean changed = false;
                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.setPlaybackPosition(this.playlist.getUri(position), 0);
                    }
                    changed = true;
                } else if (this.cacheService != null) {
                    this.cacheService.setPlaybackPosition(this.playlist.getUri(position), 0);
                    changed = true;
                }
                if (!changed) break;
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter == null) break;
                adapter.notifyDataSetChanged();
                break;
            }
            case 17: {
                // Stop acts on the whole service. The item at position only has to be playable in
                // the playlist the service shares with this screen.
                if (this.audioService == null || this.playlist == null) break;
                if (!this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position)) break;
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                break;
            }
            // Pause applies only when the service holds this list and the chosen row is its
            // current index. Start position and autoplay are reset before the pause action is
            // sent.
            case 16: {
                if (this.audioService == null || this.playlist == null) break;
                if (!this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position)) break;
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                break;
            }
            // Groups 15 and 14 both just play the row, as a tap does.
            case 15: {
                this.playTrackAt(position);
                Audio238558.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 14: {
                this.playTrackAt(position);
                Audio238558.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Download is skipped for missing, non-downloadable or live stream items. It goes to
            // the bound cache service, or through a DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                if (this.cacheService != null) {
                    this.cacheService.download(audioItem.uri, false, false);
                    break;
                }
                Intent intent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.AUTOPLAY", false);
                this.startService(intent);
                break;
            }
            // Same as group 12, but the bound call passes true as its third argument and the
            // intent carries AUTOPLAY true.
            case 11: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                if (this.cacheService != null) {
                    this.cacheService.download(audioItem.uri, false, true);
                } else {
                    Intent intent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.AUTOPLAY", true);
                    this.startService(intent);
                }
                Audio238558.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Cancelling a download works only while the cache service is bound; there is no
            // intent fallback.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Track info stores the item and shows progress dialog 3; onPrepareDialog then starts
            // the fetch for pendingTrackItem.
            case 6: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem == null) break;
                audioItem.type.isLiveStream();
                this.pendingTrackItem = audioItem;
                this.showDialog(3);
                break;
            }
        }
        return true;
    }

    /**
     * Builds the screen. It inflates the controls, wires the buttons, sets up the list, restores
     * the saved fields, then starts loading or building the playlist, and finally applies the
     * theme tints.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio238558_activity_title);
        // setInflatedId(NO_ID) lets the inflated root keep the id from its own layout, which
        // onToolbarSwatchReady looks up as R.id.music_controls.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener)this);
        }
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener((View.OnClickListener)this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.next)) != null) {
            imageButton.setOnClickListener((View.OnClickListener)this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle)) != null) {
            imageButton.setOnClickListener((View.OnClickListener)this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat)) != null) {
            imageButton.setOnClickListener((View.OnClickListener)this);
        }
        // The RecyclerView is dereferenced without a null check, so the layout must contain
        // R.id.recycler.
        this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        // Only the -1 value is replaced, so a tint already set is kept.
        if (this.defaultTint == -1) {
            this.defaultTint = ListeningText.getDefaultMode(this);
        }
        boolean restoringTrackInfo = false;
        // Restores the dialog, status and menu fields written by onSaveInstanceState; without a
        // bundle they keep their defaults.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastMetadataHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // restoringTrackInfo is true when the info dialog was showing or a fetch was pending at
            // save time.
            restoringTrackInfo = this.showingTrackInfo;
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Restored status text is shown at once, before the service connects.
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.refreshPending = false;
        // Expandable playlists come from the saved playlist file, the others are built from the resource arrays.
        if (!Audio238558_PlaylistManager.isLoading(this)) {
            // A fresh load starts only when the manager is not already loading, for example after
            // the screen was rotated mid-load.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio238558_track_types, R.array.Audio238558_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis = 0L;
                // The saved file may be at most 86,400,000 ms (24 hours) old on a normal start.
                // When an info dialog is showing or being restored, 0 is passed instead.
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAgeMillis = 86400000L;
                }
                this.loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays with
                // the stored modes and shown, without any manager round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio238558/playlist_720670_613285_238558";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio238558_track_files, R.array.Audio238558_track_titles, R.array.Audio238558_track_descriptions, R.array.Audio238558_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.playOrder = this.getShuffleMode();
                playlistExpander.repeatMode = this.getRepeatMode();
                playlistExpander.ownerClassName = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // While a load is already running, the expandable flag is recomputed only on a fresh
            // start, since a restore already brought it back. The refresh indicator is shown if
            // the manager is expanding.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio238558_track_types, R.array.Audio238558_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio238558_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Reads the rotation from the window manager's default display.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        this.applyToolbarTheme(-1);
    }

    /**
     * Creates managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while
     * info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its rows and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio238558.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio238558.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: 
        }
        // Id 3 builds an indeterminate progress dialog. Cancelling it stops the fetch only when a
        // task exists, and removeDialog makes the next show build a new one.
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(this.getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                if (Audio238558.this.trackInfoTask != null) {
                    Audio238558.this.trackInfoTask.cancel(true);
                    Audio238558.this.trackInfoTask = null;
                    Audio238558.this.pendingTrackItem = null;
                    Audio238558.this.removeDialog(3);
                }
            }
        });
        return dialog;
    }

    /**
     * Inflates the options menu, then shows or removes share and refresh according to the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set. A refresh started before
        // the menu existed is shown now through the deferred flag.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running info fetch and drops the service reference; the binding itself was already
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    /**
     * Handles the toolbar and overflow items. A false result lets the superclass also see the
     * item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String text = "";
                // With a loaded track, the service's now-playing text is used unless it is empty
                // or equals no_track, and a shareable link's uri is appended. For example, "Song"
                // with a link gives the formatted listening_to text, one space and the uri.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareableLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, new Object[]{ListeningText.getText(this, this.defaultTint)}) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Refresh saves the list position first, so the rebuilt list can scroll back to it,
            // then starts a new expansion.
            case R.id.refresh: {
                this.savePlaylistPosition();
                this.expandPlaylist();
                Audio238558.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The shuffle entries set the mode without a toast and return false, so the superclass
            // also handles them.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // The repeat entries apply only when a playlist exists; otherwise they count as not
            // handled.
            case R.id.repeat_mode_off: {
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position and player state on every pause and clears retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills a managed dialog before it appears. For dialog 2 it writes the stored texts into the
     * rows. For dialog 3 it starts the fetch that will replace the progress dialog with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Rows are filled only while showingTrackInfo is set and the view was inflated.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title string instead of hiding
                    // the row.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                // Each row (heading, divider line and text) is shown only when its field is
                // non-empty. Otherwise it is hidden with GONE, so empty fields take no space.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll position is restored by a posted runnable, so it runs after
                        // the new text has been laid out.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio238558.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the info fetch for pendingTrackItem. Live streams use MetadataFetchTask,
            // assets use AssetInfoTask, and other items use FileInfoTask. The callbacks post back
            // through the handler.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream whose uri matches lastMetadataHtml skips the network and shows only
                    // the title at once, through the empty metadata.
                    if (this.isNewMetadata(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        MetadataFetchTask.DownloadCallback metadataCallback = new MetadataFetchTask.DownloadCallback(){

                            @Override
                            public final void onError(final String message, int code) {
                                // -1 and -3 mean the uri has no status page, so it is recorded
                                // and not fetched again.
                                if (code == -1 || code == -3) {
                                    Audio238558.this.lastMetadataHtml = message;
                                }
                                if (Audio238558.this.handler != null) {
                                    Audio238558.this.handler.post(new Runnable(){

                                        @Override
                                        public final void run() {
                                            Audio238558.this.removeDialog(3);
                                        }
                                    });
                                }
                            }

                            @Override
                            public final void onMetadata(final StreamMetadata streamMetadata) {
                                if (Audio238558.this.handler != null) {
                                    Audio238558.this.handler.post(new Runnable(){

                                        @Override
                                        public final void run() {
                                            // showTrackInfo posts its own runnable to build the
                                            // dialog.
                                            Audio238558.this.showTrackInfo(audioItem, streamMetadata);
                                        }
                                    });
                                }
                            }
                        };
                        // The task is kept in trackInfoTask before it runs, so cancelling the
                        // progress dialog or onDestroy can stop it.
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataCallback);
                        this.trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{audioItem.uri});
                    } else {
                        this.showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    // For non-stream items the tag callback fills artist, album and year; title
                    // and description come from the item.
                    this.pendingTrackItem = audioItem;
                    MetadataCallback trackInfoCallback = new MetadataCallback(){

                        @Override
                        public final void onTrackInfo(final TrackInfo trackInfo) {
                            if (Audio238558.this.handler != null) {
                                Audio238558.this.handler.post(new Runnable(){

                                    @Override
                                    public final void run() {
                                        Audio238558.this.trackInfoTask = null;
                                        Audio238558.this.pendingTrackItem = null;
                                        Audio238558.this.removeDialog(3);
                                        Audio238558.this.trackInfoTitle = audioItem.title;
                                        Audio238558.this.trackInfoShoutcast = "";
                                        // Without tags, artist, album and year are blank.
                                        Audio238558.this.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                        Audio238558.this.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                        Audio238558.this.trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                        Audio238558.this.trackInfoDescription = audioItem.description;
                                        Audio238558.this.trackInfoScrollY = 0;
                                        Audio238558.this.showingTrackInfo = true;
                                        Audio238558.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened from the app's asset manager as a file descriptor for
                    // AssetInfoTask.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTrackInfoLoader = new AssetInfoTask(trackInfoCallback);
                        this.trackInfoTask = assetTrackInfoLoader;
                        try {
                            String uri = audioItem.uri;
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            // The asset path joins the folder and the uri. For example, folder
                            // "sounds" and uri "a.mp3" give "sounds/a.mp3". A null or empty folder
                            // uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTrackInfoLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        }
                        catch (IOException iOException) {
                            iOException.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable(){

                                    @Override
                                    public final void run() {
                                        Audio238558.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items pass their uri straight to FileInfoTask.
                        FileInfoTask fileInfoTask = new FileInfoTask(trackInfoCallback);
                        this.trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Audio238558.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int id;
                switch (this.getRepeatMode()) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request. Codes 1 to 3 set the pending item as ringtone,
     * notification or alarm only when the first result is granted. The pending fields are reset in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length <= 0) break;
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length <= 0) break;
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length <= 0) break;
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * On return to an expandable screen the ad is refreshed and the manager's last status decides
     * the next step. EXPANDED expands again; SAVED reloads the file with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio238558_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog texts, status, flags and metadata marker for onCreate to restore; the
     * pending item is saved only when non-null.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastMetadataHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Connects to the service, registers the three receivers and refreshes the seek bar. onStop
     * undoes each step, so the receivers and the binding exist only while the screen is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayMode(this);
        // The START intent is used only to bind, not to start the service; playback intents later
        // go through startService.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running.
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and sets the field back to null, so a second onStart cannot register it twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver((BroadcastReceiver)this.playlistManagerReceiver, intentFilter);
            }
        }
        // Called once here; if the service is not yet connected, onServiceConnected calls it
        // again.
        this.updateSeekBar();
    }

    /**
     * Releases what onStart took and saves the expandable list unless a save is already running.
     * It also cancels the cache pass, stops blinking with the label left visible, and clears
     * cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio238558_PlaylistManager.isSaving(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        // Unbinds even when only a bind request was made, because bindService was already called
        // for it.
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Clearing the cached title view makes the next updateSeekBar reload the title from the
        // service.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * A backgroundColor of -1 means no swatch colour, and the controls' background is left as it
     * is. A foregroundColor of -1 makes applyToolbarTheme fall back to the theme tint.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that brings cache entries in line with the playlist and the service. It
     * returns true when any entry changed, so onPostExecute can redraw the rows. The activity
     * field must be set before the task runs.
     */
    final class CacheSyncTask
    extends AsyncTask {
        Audio238558 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // A downloaded entry is marked not saved unless both the storage check passes and
                // the cached file exists. For example, with storage available but the file
                // deleted, setSaved(uri, false) runs and changed becomes true.
                boolean autoDelete = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service holds another list, currentTrack is AudioItem.empty(), and
                    // the isCurrentPlaylist checks below keep every item from counting as current.
                    AudioItem currentTrack = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
                        if (this.activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded && !(autoDelete && this.activity.cachedFileExists(uri))) {
                                this.activity.cacheService.setSaved(uri, false);
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With automatic download on, a QUEUED entry is downloaded without
                            // autoplay, unless the item is not downloadable or is a live stream.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    this.activity.cacheService.download(audioItem.uri, false, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Only the service's current track in this list gets its live state
                        // written: STREAMING or PLAYING while playing, PAUSED while paused. A
                        // stopped service writes nothing.
                        if (!isCurrentPlaylist || !isCurrentTrack) continue;
                        if (this.activity.audioService.isPlaying()) {
                            if (this.activity.audioService.isStreaming()) {
                                this.activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                changed = true;
                            } else {
                                this.activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (this.activity.audioService.isPaused()) {
                            this.activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service, only the saved-flag check runs for each item.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (this.activity.cacheService.contains(uri) && this.activity.cacheService.getItem(uri).downloaded && !(autoDelete && this.activity.cachedFileExists(uri))) {
                            this.activity.cacheService.setSaved(uri, false);
                            changed = true;
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws every row only when the pass finished uncancelled, changed something and the
         * list view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.playlistView != null) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reflects the service's broadcasts in the controls. Every broadcast is ignored unless the
     * service holds this screen's list.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio238558.this.isPlayingCurrentPlaylist()) return;
            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.STATE");
                intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf needs the extra to hold an exact state name; states
                // without a case change nothing before the rows are redrawn.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    default: {
                        break;
                    }
                    // Paused shows play and starts blinking the elapsed time.
                    case Paused: {
                        Audio238558.this.updatePlayPauseButtons(false);
                        if (Audio238558.this.blinkController == null) break;
                        Audio238558.this.blinkController.start();
                        break;
                    }
                    // Playing reloads the seek bar, which also schedules progressUpdater, shows
                    // pause and stops blinking with the label visible.
                    case Playing: {
                        Audio238558.this.updateSeekBar();
                        Audio238558.this.updatePlayPauseButtons(true);
                        if (Audio238558.this.blinkController == null || Audio238558.this.currentTimeView == null) break;
                        Audio238558.this.blinkController.stop();
                        Audio238558.this.currentTimeView.setVisibility(View.VISIBLE);
                        break;
                    }
                    // Stopped resets the bar and label to zero, shows play and stops blinking. The
                    // title is blanked unless it is empty or already shows no_track.
                    case Stopped: {
                        if (Audio238558.this.seekBar == null) {
                            Audio238558.this.seekBar = (SeekBar)Audio238558.this.findViewById(R.id.seekbar);
                        }
                        if (Audio238558.this.seekBar != null) {
                            Audio238558.this.seekBar.setProgress(0);
                        }
                        Audio238558.this.setCurrentTimeText("0:00");
                        Audio238558.this.updatePlayPauseButtons(false);
                        if (Audio238558.this.blinkController != null && Audio238558.this.currentTimeView != null) {
                            Audio238558.this.blinkController.stop();
                            Audio238558.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio238558.this.statusText == null || Audio238558.this.statusText.equals(Audio238558.this.getString(R.string.no_track))) break;
                        Audio238558.this.setTrackTitleText("");
                        break;
                    }
                    // Preparing shows the new now-playing text, shows pause and resets progress,
                    // so the old track's time does not linger.
                    case Preparing: {
                        if (Audio238558.this.audioService != null) {
                            Audio238558.this.setTrackTitleText(Audio238558.this.audioService.getNowPlayingText());
                        }
                        Audio238558.this.updatePlayPauseButtons(true);
                        if (Audio238558.this.blinkController != null && Audio238558.this.currentTimeView != null) {
                            Audio238558.this.blinkController.stop();
                            Audio238558.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio238558.this.seekBar != null) {
                            Audio238558.this.seekBar.setProgress(0);
                        }
                        Audio238558.this.setCurrentTimeText("0:00");
                    }
                }
                // After any state change every row is redrawn, so per-row state follows the
                // service.
                RecyclerView.Adapter adapter = Audio238558.this.playlistView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            // A position update moves the bar and label only while a seek bar is cached.
            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio238558.this.seekBar == null) return;
                int position = intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.SEEK_POSITION", 0);
                Audio238558.this.seekBar.setProgress(position);
                Audio238558.this.setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Text arriving while the service is
                // stopped is blanked unless the status already shows no_track. For example, text
                // "Song" after a stop with status "Song" becomes "".
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio238558.this.audioService != null && Audio238558.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio238558.this.statusText != null && !Audio238558.this.statusText.equals(Audio238558.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio238558.this.getString(R.string.no_track);
                }
                Audio238558.this.setTrackTitleText(nowPlaying);
                return;
            }
            // TRACK_CHANGED needs no handling here; ERROR shows its message in the title, and a
            // null message is ignored.
            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.TRACK_CHANGED".equals(action)) return;
            if (!"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.ERROR".equals(action)) return;
            String errorMessage = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.ERROR_MESSAGE");
            if (errorMessage == null) return;
            Audio238558.this.setTrackTitleText(errorMessage);
        }
    }

    /**
     * Receives the manager's results. A loaded or expanded list replaces this screen's list and is
     * offered to the service. A failed load falls back to expansion, and an expansion error hides
     * the refresh indicator.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean giveToService = true;
            String action = intent.getAction();
            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This check runs before this.playlist is replaced, so it compares the service's
                // playlist with the previous local playlist. giveToService stays true only when the service
                // is bound and holds either no playlist or one equivalent to what this screen
                // showed before the load. Moving the check below the assignment would compare
                // against the newly loaded list instead.
                if (Audio238558.this.audioService == null || Audio238558.this.audioService.getPlaylist() != null && !Audio238558.this.audioService.getPlaylist().isSameAs(Audio238558.this.playlist)) {
                    giveToService = false;
                }
                // The stored modes are read first and written onto the new list, so it always
                // follows the preferences and not the modes it arrived with.
                Playlist.RepeatMode repeatMode = Audio238558.this.getRepeatMode();
                Playlist.PlayOrder playOrder = Audio238558.this.getShuffleMode();
                Playlist loadedPlaylist = Audio238558_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio238558.this.playlist = loadedPlaylist;
                    Audio238558.this.playlist.repeatMode = repeatMode;
                    Audio238558.this.playlist.playOrder = playOrder;
                    Audio238558.this.syncServicePlaylist(Audio238558.this.playlist);
                    Audio238558.this.refreshPlaylistView();
                    Audio238558.this.updateShuffleIcon(Audio238558.this.getShuffleMode());
                    Audio238558.this.updateRepeatIcon(Audio238558.this.getRepeatMode());
                    // The loaded list is written back to the file right after loading.
                    Audio238558.this.savePlaylistFile();
                    if (giveToService) {
                        Audio238558.this.audioService.setPlaylist(Audio238558.this.playlist);
                        Audio238558.this.audioService.startPosition = 0;
                    }
                    // The controls are refreshed for the new list, and blinking starts when the
                    // service is paused on it.
                    Audio238558.this.updateSeekBar();
                    if (Audio238558.this.audioService != null && Audio238558.this.isPlayingCurrentPlaylist() && Audio238558.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio238558.this.blinkController != null) {
                        Audio238558.this.blinkController.start();
                    }
                }
            } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed or outdated load falls back to expanding from the resource arrays.
                Audio238558.this.expandPlaylist();
            } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As for a load, the check runs against the list this screen showed before the
                // expansion replaced it.
                if (Audio238558.this.audioService == null || Audio238558.this.audioService.getPlaylist() != null && !Audio238558.this.audioService.getPlaylist().isSameAs(Audio238558.this.playlist)) {
                    giveToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio238558.this.getRepeatMode();
                Playlist.PlayOrder playOrder = Audio238558.this.getShuffleMode();
                Playlist expandedPlaylist = Audio238558_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio238558.this.playlist = expandedPlaylist;
                    Audio238558.this.playlist.repeatMode = repeatMode;
                    Audio238558.this.playlist.playOrder = playOrder;
                    Audio238558.this.syncServicePlaylist(Audio238558.this.playlist);
                    Audio238558.this.refreshPlaylistView();
                    Audio238558.this.updateShuffleIcon(Audio238558.this.getShuffleMode());
                    Audio238558.this.updateRepeatIcon(Audio238558.this.getRepeatMode());
                    if (giveToService) {
                        Audio238558.this.audioService.setPlaylist(Audio238558.this.playlist);
                        Audio238558.this.audioService.startPosition = 0;
                    }
                }
                // The refresh indicator is hidden even when the manager's slot held no list.
                Audio238558.this.hideRefreshAction();
            } else if (!"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238558.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status hides the refresh indicator; other statuses are
                // ignored. valueOf throws for a status that is not a PlaylistStatus name.
                String status = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audio238558.this.hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
