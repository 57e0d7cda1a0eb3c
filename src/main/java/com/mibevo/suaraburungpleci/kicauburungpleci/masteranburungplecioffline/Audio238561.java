/*
 * Runs a playlist screen for audio tracks: a list of rows, a control bar with play, pause,
 * previous, next, shuffle and repeat, and per-row context actions. Playback is handed to
 * AudioService, which the activity binds in onStart and unbinds in onStop. The playlist is either
 * built at once from resource arrays or loaded and expanded by Audio238561_PlaylistManager, which
 * reports back through broadcasts and passes playlists through its static current-playlist slot.
 * Shuffle and repeat choices are kept in SharedPreferences and copied to both the local playlist
 * and the service's playlist. Setting a track as a ringtone, notification or alarm sound walks a
 * permission chain, write settings and then storage, before SetRingtoneService is started. Track
 * details are fetched by tasks behind a progress dialog and shown in a second dialog whose fields
 * survive recreation through the saved-instance bundle.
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
 * Serves as the click listener for the control buttons and as both the item-click and the
 * context-menu listener of PlaylistAdapter; refreshList passes this instance three times to the
 * adapter's constructor when it first creates it.
 */
public class Audio238561 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean debugEnabled = true;
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Preference key under PREFS_NAME that holds a Playlist.RepeatMode name. getRepeatMode reads
     * it back with valueOf, so a stored string that is not one of the enum names makes that call
     * throw IllegalArgumentException.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Preference key under PREFS_NAME that holds a Playlist.PlayOrder name, written by
     * setPlaylistMode and read back with valueOf by getShuffleMode.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Name of the preferences file for the repeat and shuffle modes. The scroll position saved by
     * savePlaybackState goes to getPreferences instead, which is a separate file tied to this
     * activity's class.
     */
    private static final String PREFS_NAME = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity";
    private final static String KEY_FROM_URI = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI";
    /**
     * Extra that carries the playlist index on the intents sent with the service's play action,
     * from playTrack and from the play button.
     */
    private final static String KEY_TRACK_INDEX = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.TRACK_INDEX";
    private static final String KEY_PLAYER_TYPE = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.PLAYER_TYPE";
    private static final String KEY_AUTOPLAY = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.AUTOPLAY";
    /**
     * Context-menu group ids for the three sound targets. They double as request codes for the
     * WRITE_EXTERNAL_STORAGE request, so onRequestPermissionsResult switches on the same
     * constants, and they are the values held in pendingRequestCode while the write-settings
     * screen is open.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    /**
     * Extras on the SetRingtoneService intent built by setAsSound: the AudioItem itself, the
     * playlist folder, and the RingtoneManager sound type.
     */
    private static final String KEY_AUDIO_ITEM = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.AUDIO_ITEM";
    private static final String KEY_AUDIO_FOLDER = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.AUDIO_FOLDER";
    private static final String KEY_RINGTONE_TYPE = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Cache-related group ids handled in onContextItemSelected: download with autoplay, download
     * only, cancel a running download, and delete from the cache.
     */
    private final static int MENU_GROUP_DOWNLOAD = 11;
    private final static int MENU_GROUP_DOWNLOAD_ONLY = 12;
    private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private final static int MENU_GROUP_DELETE_FROM_CACHE = 19;
    /**
     * Playback group ids handled in onContextItemSelected; pause, stop and restart act on the
     * service only for the row that is the current track of the service's playlist.
     */
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART_TRACK = 18;
    private static final String KEY_ERROR_MESSAGE = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.ERROR_MESSAGE";
    /**
     * Handled exactly like MENU_GROUP_PLAY: both call playTrack with the row index taken from the
     * menu item id.
     */
    private static final int MENU_GROUP_PLAY_MODE = 15;
    /**
     * Group of the track info entry. The share entry uses the literal group 4 both where the menu
     * is built and where the choice is handled.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Ids for the showDialog API: TRACK_INFO_DIALOG_ID is the dialog with the details,
     * SHOWING_TRACK_INFO_DIALOG_ID the indeterminate progress dialog whose onPrepareDialog starts
     * the fetch.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int SHOWING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult recognises the return by
     * it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Background color from the toolbar swatch, applied to the control bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it and the service receiver can compare it with the no_track
     * string.
     */
    private String statusText;
    /**
     * Connected AudioService, null until onServiceConnected and again after onDestroy; most
     * control paths check it before use.
     */
    private AudioService audioService;
    /**
     * Each receiver is held so onStart registers it only once and onStop can unregister it and
     * reset the field to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Bound AudioCacheService, null until its connection arrives. Cache menu actions fall back to
     * starting the service with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Reconciliation task for cache states, cancelled and dropped in onStop.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Root view of the details dialog, set in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the details text. It is saved across recreation and reapplied by a posted
     * scrollTo in onPrepareDialog, and showTrackInfo resets it to 0 for a freshly fetched dialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the details dialog, written by onTrackInfoLoaded, restored from the bundle in
     * onCreate and read in onPrepareDialog, where a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before the progress dialog opens, saved
     * under GettingTrackInfo, and cleared when showTrackInfo runs, when the progress dialog is
     * cancelled, or when the asset cannot be opened.
     */
    AudioItem pendingTrackItem;
    /**
     * Running detail fetch, cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared by isNewHtml with a track uri; when a live stream's uri equals it, onPrepareDialog
     * shows the details with empty metadata instead of fetching. Saved and restored under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resources need expanding by the playlist manager. It selects between the
     * manager path and the immediate resource build in onCreate, and gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 and then clears it.
     */
    private boolean playlistRefreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the options menu, kept by onCreateOptionsMenu only when refreshNeeded is
     * set and null otherwise.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh action view should be expanded while no menu existed yet;
     * onCreateOptionsMenu replays the expansion and the flag is saved across recreation.
     */
    private boolean progressPending;
    private boolean refreshNeeded;
    /**
     * True while the details dialog is meant to be up. onPrepareDialog fills the dialog only when
     * it is set, and both the OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Local playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist, after which both sides share one Playlist
     * object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheCallback cacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Mode index for ListeningText.getText, which supplies the fallback share text; -1 means
     * unset, and onCreate fills it from ListeningText.getDefaultMode.
     */
    int themeIndex = -1;
    /**
     * The sound action that waits for a permission: a MENU_GROUP constant and a playlist row. Both
     * are -1 when nothing waits; the dialogs, the permission result and a refused write-settings
     * return reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Play mode read from PodcastPreferences at each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each new message replaces the text of the same toast
     * instead of creating another.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and the dimmed tint for inactive indicators; applyControlColors
     * replaces both from the toolbar theme or from the swatch color.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceStarted turns true as soon as bindService is called, serviceBound only when the
     * connection arrives. onStart checks both to avoid a second bind, and onStop unbinds when
     * either is set, so a bind that has not connected yet is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Visibility the blink runnable applies next to the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity and used to post dialog work from showTrackInfo and
     * onPrepareDialog onto the thread the activity was created on.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Connection to AudioService. On connect it reconciles the service's playlist with the local
     * one before it updates the seek bar and the indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder
                binder) {
            // The binder carries a reference to the service instance; from here on the controls
            // read state from the service directly.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            bindSeekBar();
            // A paused service makes the elapsed time blink, the same cue the receiver gives on a
            // Paused broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (((playlist!=null) && (audioService!=null))) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (((servicePlaylist!=null) && (servicePlaylist.size()!=0))) {
                    // When both playlists describe the same tracks, the local field takes the
                    // service's instance and the adapter is switched to it, so the list shows the
                    // service's current track and state.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition=0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
                        if ((adapter!=null)) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is given the local playlist.
                    // startPosition is reset to 0 and setAutoPlay(false) is called, the same
                    // pair playTrack uses before its own play intent.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition=0;
                    audioService.setAutoPlay(false);
                }
                if (playlistRefreshPending) {
                    playTrack(0);
                    playlistRefreshPending=false;
                }
            }
            // The shuffle and repeat icons are refreshed from the stored preferences once the
            // service is available.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; on connect it asks the service to load
     * Audio238561_cache.dat, and on disconnect it drops the cache callback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            audioCacheService.loadCache("Audio238561_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheTask = null;
        }
    };
    /**
     * The runnable flips the current-time label each time BlinkController calls it: with
     * blinkVisible false the label is hidden and the flag becomes true, so the next call shows it
     * again. stopBlinking leaves the label visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            if ((currentTimeView!=null)) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and the elapsed time from the service position, then reposts itself after
     * 1000 ms only while the service plays, so the chain ends by itself once playback stops or
     * pauses. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if ((audioService!=null)) {
                if (seekBar!=null) {
                    int position = audioService.getPosition();
                    if ((position!=-1)) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. Title "T", album "A" and artist "B" give "T (A, B)". Title "T" with
     * only artist "B" gives "T (B)", and a title alone gives "T". When isShareableLink() is true, the uri
     * follows after a space. Without a title, the uri alone is used. The result always passes
     * through listening_to, even when the text is empty.
     */
    private String describeTrack(AudioItem paramAudioItem) {
        String listeningText = "";
        if (paramAudioItem != null) {
            String title = paramAudioItem.title;
            if ((title != null) && (title.length() > 0)) {
                listeningText = title;
                String album = paramAudioItem.album;
                String artist = paramAudioItem.artist;
                String year = paramAudioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The year follows the same pattern: title "T" with album "A" and year "Y" gives
                // "T (A, Y)", and a title with only year "Y" gives "T (Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    listeningText = title + " (";
                    if (hasAlbum) {
                        listeningText += album;
                        if (hasArtist) {
                            listeningText += ", " + artist;
                        }
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else if (hasArtist) {
                        listeningText += artist;
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningText += year;
                    }
                    listeningText += ")";
                }
                if (paramAudioItem.isShareableLink()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += paramAudioItem.uri;
                }
            } else {
                String uri = paramAudioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    listeningText = paramAudioItem.uri;
                }
            }

        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * requestCode is a menu group (MENU_GROUP_RINGTONE, NOTIFICATION_SOUND or ALARM_SOUND) and
     * doubles as the permission request code, so onRequestPermissionsResult switches on the same
     * constants. trackIndex is the track index. Both are kept in pendingRequestCode and
     * pendingTrackIndex, where -1 means nothing is pending.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Three outcomes: an existing grant runs the sound action at once and clears the pending
        // pair; a needed rationale shows a dialog first; otherwise the system prompt opens, and
        // onRequestPermissionsResult finishes the work using pendingTrackIndex.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // The positive button asks the system for the permission. Negative, any
                        // other button and cancel all clear the pending pair.
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRequestCode, the value
                                // stored on entry, so the result arrives under the same MENU_GROUP
                                // constant.
                                ActivityCompat.requestPermissions(Audio238561.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            // Any code other than the three sound groups does nothing here but still clears the
            // pending pair.
            switch (requestCode) {
                case MENU_GROUP_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load Audio238561_playlist.json, with paramLong in the
     * MAX_AGE_MILLISECS extra; callers pass 86400000, which is 24 × 60 × 60 × 1000 ms or one day,
     * or 0. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second makes
     * the receiver expand the playlist from resources.
     */
    private void startPlaylistLoad(long paramLong) {
        Intent localIntent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238561.PlaylistManager.action.LOAD", null, this, Audio238561_PlaylistManager.class);
        localIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", "Audio238561_playlist.json");
        localIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
        startService(localIntent);
    }

    /**
     * Fills the details fields from a track and optional stream metadata. Metadata counts as
     * present only when it is non-null and not the instance StreamMetadata.empty() returns, since
     * the check uses !=. Item title "Radio" with song "Hit" gives "Radio", a blank line, then
     * "Hit". The status text lists online or offline, current and unique listeners, peak, maximum
     * and bitrate, one per line. Artist, album and year are always emptied, so those sections stay
     * hidden.
     */
    private void onTrackInfoLoaded(AudioItem item, StreamMetadata metadata) {
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String sep = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            StringBuilder sb;
            if (metadata.serverStatus != 0) {
                sb = new StringBuilder(getString(R.string.metadata_status_online));
            } else {
                sb = new StringBuilder(getString(R.string.metadata_status_offline));
            }
            trackInfoShoutcast = sb.append(sep).append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(sep).append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(sep).append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(sep).append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Runs when a fetch finishes or cannot start. The pending fields are cleared at once, and the
     * dialog steps are posted to handler instead of running in the caller.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if ((handler != null)) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // Order matters: the progress dialog is removed, the fields are filled, and
                    // showingTrackInfo is set before showDialog, because onPrepareDialog fills the
                    // details only while that flag is true.
                    removeDialog(Audio238561.SHOWING_TRACK_INFO_DIALOG_ID);
                    onTrackInfoLoaded(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Audio238561.TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sequential and any other order draw the shuffle icon in inactiveColor; shuffle tints it with
     * accentColor.
     */
    private void updateShuffleIndicator(Playlist.PlayOrder paramPlayOrder) {
        ImageButton localImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (localImageButton != null) {
            switch (paramPlayOrder) {
                case SEQUENTIAL:
                    localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    localImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    localImageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    localImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the order to the local playlist and to the service's playlist, updates the icon,
     * stores the enum name and shows the message unless it is null or empty. Shuffle reshuffles
     * the local playlist, and the service playlist only when there is no local one or the two hold
     * different tracks.
     */
    private void setPlaylistMode(Playlist.PlayOrder order, String message) {
        if ((playlist != null)) {
            playlist.playOrder = order;
            if ((order == Playlist.PlayOrder.SHUFFLE)) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if ((audioService != null)) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if ((servicePlaylist != null)) {
            servicePlaylist.playOrder = order;
            if ((order == Playlist.PlayOrder.SHUFFLE) && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(order);
        // commit writes to disk before returning, so the stored mode is in place when
        // getShuffleMode or onPrepareOptionsMenu next reads it.
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences!=null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, order.name());
                editor.commit();
            }
        }
        if ((message!=null && message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF draws the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
     * accentColor, and ALL_TRACKS the plain icon in accentColor; any other value falls back to the
     * OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode paramRepeatMode) {
        ImageView localImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (localImageView != null) {
            switch (paramRepeatMode) {
                case OFF:
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    localImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    localImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    localImageView.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
                    localImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    localImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service, the local playlist, the icon and the preferences in that
     * order. A null or empty message shows no toast, which keeps the options-menu path silent
     * while the button path announces the change.
     */
    private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(paramRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = paramRepeatMode;
        }
        updateRepeatIndicator(paramRepeatMode);
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, paramRepeatMode.name());
                editor.commit();
            }
        }
        if ((message!=null && message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; cancelling
     * the dialog goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playback is reported and the
     * service plays this playlist, play otherwise, so a service busy with another playlist still
     * shows play here. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean paramBoolean) {
        boolean bool = false;
        if ((paramBoolean) && (isPlayingCurrentPlaylist())) {
            bool = true;
        }
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (bool) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (bool) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * False without a cache service or for a null or empty uri; otherwise the file at the cache
     * service's path for that uri must exist.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * True for any non-null value that differs from lastBadHtml; with lastBadHtml null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Reached only on API 23 and up, since canWriteSettings is true below that. The positive
     * button opens the system write-settings screen for this app's package, and the return arrives
     * in onActivityResult with REQUEST_WRITE_SETTINGS, which continues with the storage permission
     * once writing is allowed.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i1 = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        i1.setData(Uri.parse("package:com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"));
                        startActivityForResult(i1,
                                REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, listener, onCancelListener);
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without a playlist skips the matching below and simply receives the new
            // one.
            if (servicePlaylist != null) {
                // Both callers assign the new playlist to the field first, so this compares the
                // service playlist with the new one; when they are equal, only the player state is
                // copied over.
                if (!servicePlaylist.equals(playlist)) {
                    // A service holding unrelated tracks keeps its own playlist, and nothing is
                    // handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service index is trusted only while it still points at the item the
                    // service plays; otherwise the item is searched in the new playlist by item,
                    // then by uri. With the service at index 3 while its item now sits at 5,
                    // indexOf finds 5; with no match either way the index stays -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached from every branch except the unrelated-tracks return; the start position is
            // reset with the handover.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        if ((message!=null && message.length() > 0)) {
            if ((toast==null)) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ((toast!=null)) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means no swatch color: the accent then comes from the toolbar theme's
     * foreground, and keeps its old value when no toolbar theme is set. inactiveColor starts equal
     * to the accent and is dimmed through the theme when there is one. onCreate passes -1;
     * onToolbarSwatchReady passes the swatch foreground.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeResId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeAttrs.getForegroundColor(ThemeAttrs.createThemeContext(this, themeResId));
            }
        } else {
            accentColor = color;
        }
        inactiveColor = accentColor;
        int themeResId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.createThemeContext(this, themeResId), accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream, and for ringtones that the device has a phone radio; each failure
     * ends in a long toast. Only then is SetRingtoneService started with the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(KEY_AUDIO_ITEM, item);
                        intent.putExtra(KEY_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(KEY_RINGTONE_TYPE, soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the local current index, then takes the item from the adapter rather than from the
     * playlist, so nothing plays when the adapter has no row there or the service is not
     * connected. The service gets the local playlist and a play intent with the index.
     * trackTitleView is cleared so the next bindSeekBar takes the title from the service; without
     * a binding a bind starts, and the connection callback binds the seek bar.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem localAudioItem = null;
        if (localPlaylistAdapter != null) {
            localAudioItem = (AudioItem) localPlaylistAdapter.getItem(index);
        }
        if ((localAudioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            localIntent.putExtra(KEY_TRACK_INDEX, index);
            startService(localIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(localIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types have names here; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * statusText is updated before the view lookup, so the text reaches the saved state even when
     * the view does not exist.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the manager. A base playlist
     * with the stored shuffle and repeat modes goes into the manager's static slot, and the EXPAND
     * intent names the four arrays and asks for the result to be saved to the JSON file. The
     * refresh action view stays expanded until PLAYLIST_EXPANDED, or an ERROR with status
     * ERROR_EXPANDING, collapses it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238561.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio238561_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio238561/playlist_720670_613285_238561";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.playOrder = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio238561_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio238561_track_files);
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio238561_track_titles);
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio238561_track_descriptions);
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio238561_track_types);
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", "Audio238561_playlist.json");
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. The list then
     * scrolls back to the listIndex stored by savePlaybackState, or to 0 when none is stored.
     */
    private void refreshList() {
        if ((recyclerView!=null)) {
            if ((recyclerView.getAdapter()==null)) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio238561));
            } else {
                PlaylistAdapter localPlaylistAdapter = ((PlaylistAdapter)recyclerView.getAdapter());
                if (localPlaylistAdapter!=null) {
                    localPlaylistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if ((localSharedPreferences!=null)) {
                int i = localSharedPreferences.getInt("listIndex", 0);
                if ((layoutManager!=null)) {
                    layoutManager.scrollToPosition(i);
                }
            }
            // A pending refresh plays track 0 only when the service is stopped or is paused on a
            // different playlist. The flag is cleared either way.
            if (playlistRefreshPending && (playlist!=null) && (audioService!=null)) {
                boolean bool = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !bool)) {
                    playTrack(0);
                }
                playlistRefreshPending=false;
            }
        }
    }

    /**
     * The stored name wins, with OFF as the default when none is stored; the playlist, service and
     * OFF fallbacks are reached only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode returnRepeatMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            returnRepeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        if ((returnRepeatMode==null)) {
            if ((playlist!=null)) {
                returnRepeatMode = playlist.repeatMode;
            } else if ((audioService!=null)) {
                returnRepeatMode = audioService.getRepeatMode();
            } else {
                returnRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return returnRepeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default when nothing is stored.
     */
    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder returnPlayOrder = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            returnPlayOrder = Playlist.PlayOrder.valueOf(preferences.getString(KEY_PLAYLIST_MODE, Playlist.PlayOrder.SEQUENTIAL.name()));
        }
        if ((returnPlayOrder==null)) {
            if ((playlist!=null)) {
                returnPlayOrder = playlist.playOrder;
            } else if ((audioService!=null)) {
                returnPlayOrder = audioService.getPlayOrder();
            } else {
                returnPlayOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return returnPlayOrder;
    }

    /**
     * Stores the first fully visible row, mapping -1 (no row fully visible) to 0, plus the
     * playlist's player state name and current index. Called from onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager!=null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ((listIndex==-1)) {
                listIndex = 0;
            }
            SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
            if ((localSharedPreferences!=null)) {
                SharedPreferences.Editor editor = localSharedPreferences.edit();
                if ((editor!=null)) {
                    editor.putInt("listIndex", listIndex);
                    if ((playlist!=null)) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is connected and its playlist isSameAs the local one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no write-settings grant to check, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Leaves the label visible, so stopping during the hidden phase does not keep the elapsed time
     * hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, a device
     * without a phone radio, returns false, which drops the ringtone menu entry and blocks setting
     * a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without the menu item yet, progressPending records the request, and onCreateOptionsMenu
     * expands the action once the refresh item exists.
     */
    private void expandRefreshAction() {
        if ((refreshMenuItem!=null)) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending even without a menu item, so a later menu creation does not expand
     * the action again.
     */
    private void collapseRefreshAction() {
        if ((refreshMenuItem!=null)) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = ((SeekBar) findViewById(R.id.seekbar));
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up on every call, because onStop drops the cached reference. The bar is
     * enabled only while the service plays this playlist; with a track it takes the duration as
     * maximum, shows 0:00 for a position or duration of -1, and starts progressUpdater during
     * playback. The title is refreshed from the service only when trackTitleView is null, which
     * playTrack and onStop arrange.
     */
    private void bindSeekBar() {
        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar != null) {
            if (audioService != null && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if ((trackTitleView==null)) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int i = audioService.getPosition();
                    if ((i!=-1)) {
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormatter.format(i));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int localDuration = audioService.getDuration();
                    if ((localDuration!=-1)) {
                        setTotalTimeText(TimeFormatter.format(localDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags reach the service, and only when it plays this playlist; the
                // elapsed-time text follows the drag either way. Programmatic setProgress calls
                // pass fromUser as false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar paramAnonymousSeekBar,
                                                        int paramAnonymousInt, boolean paramAnonymousBoolean) {
                        if ((paramAnonymousBoolean && audioService!=null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(paramAnonymousInt);
                            }
                            setCurrentTimeText(TimeFormatter.format(paramAnonymousInt));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar paramAnonymousSeekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar paramAnonymousSeekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts the local playlist in the manager's static slot, then asks the manager to save it to
     * the same JSON file that loads and expansions use.
     */
    private void savePlaylist() {
        Intent localIntent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238561.PlaylistManager.action.SAVE", null, this, Audio238561_PlaylistManager.class);
        localIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", "Audio238561_playlist.json");
        Audio238561_PlaylistManager.setCurrentPlaylist(playlist);
        startService(localIntent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio238561_activity_title);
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
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of a parent screen is decided by the static ParentChecker with the "material"
     * argument.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen: resultCode is not consulted, the grant is checked
     * directly. An allowed grant with a pending pair continues with requestStoragePermission; a
     * refusal clears the pair.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop send the service's actions. Previous and next go to the service when it
     * plays this playlist; otherwise only the local cursor moves and the list is redrawn to show
     * the new current row, and without a playlist a toast appears.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The start index is the local playlist's current index, or 0 without a
                    // playlist; the player type extra is 0.
                    intent.putExtra(KEY_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(KEY_PLAYER_TYPE, 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two orders; repeat cycles OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, each step announced with a toast.
                if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row index set when the menu was built. An id of -1 and unknown groups go
     * to the superclass; every known group reports handled even when its checks stop it from doing
     * anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    // Each sound group needs the write-settings grant first and the storage
                    // permission second; with writing already allowed, the storage step runs at
                    // once.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(MENU_GROUP_RINGTONE, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, itemId);
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(MENU_GROUP_NOTIFICATION_SOUND, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, itemId);
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(MENU_GROUP_ALARM_SOUND, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, itemId);
                    }
                    break;
                // Share: describeTrack builds the text, and the themed listening text from
                // ListeningText replaces it when empty; a missing playlist or item shows an error
                // toast and starts nothing.
                case 4:
                    if (shareTrackEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String description = describeTrack(audioItem);
                                String shareText = description.length() == 0
                                        ? getString(R.string.listening_to, ListeningText.getText(this, themeIndex))
                                        : description;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is parked in pendingTrackItem and the progress dialog
                            // opened; onPrepareDialog picks the item up and starts the fetch.
                            pendingTrackItem = audioItem;
                            showDialog(SHOWING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                // Only downloadable, non-live items are downloaded. With the cache service bound
                // its download method is called with true as the third argument; otherwise an
                // intent starts the service with the uri and KEY_AUTOPLAY true. The download-only
                // group passes false in both places.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(KEY_FROM_URI, audioItem.uri);
                                intent.putExtra(KEY_AUTOPLAY, true);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(KEY_FROM_URI, audioItem.uri);
                            intent.putExtra(KEY_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY:
                    playTrack(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PLAY_MODE:
                    playTrack(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE:
                    // Pause and stop act only when the row is the current track of the service's
                    // playlist; other rows are ignored.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // For the service's current track, playback seeks to 0 and the cached position is
                // reset; for another row only the cached position is reset, which needs the cache
                // service. The list is redrawn when either happened.
                case MENU_GROUP_RESTART_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // With the cache service bound, the entry is deleted directly;
                            // otherwise a DELETE intent starts the service with the uri.
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(KEY_FROM_URI, audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the control bar from its ViewStub, wires the buttons and the list, restores the
     * saved fields, builds or requests the playlist, and finally applies colors with -1 so they
     * come from the toolbar theme.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio238561_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = ListeningText.getDefaultMode(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            // trackInfoPending is true when a fetch item was saved or the details dialog was open
            // at save time.
            boolean wasShowingTrackInfo = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Refresh-action state comes back too, so a running expansion keeps its action view
            // expanded after recreation.
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        playlistRefreshPending = false;
        // Only when the manager is not loading is a playlist built or loaded. Otherwise nothing is
        // reloaded. Expandability is recomputed only when there is no saved state, and an
        // expanding manager gets its spinner back.
        if (!Audio238561_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio238561_track_types, R.array.Audio238561_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Reuse a saved playlist for up to a day unless track info is being restored.
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Non-expandable tracks become a playlist right away, built from the four resource
                // arrays with the stored modes, and are shown without a round trip through the
                // manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio238561/playlist_720670_613285_238561";
                Playlist.PlaylistExpander loaded = playlistExpander.fromResources(this,
                        R.array.Audio238561_track_files,
                        R.array.Audio238561_track_titles,
                        R.array.Audio238561_track_descriptions,
                        R.array.Audio238561_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.playOrder = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            if (bundle == null) {
                // With no saved state, expandability is recomputed even while the manager is
                // loading, so the refresh item is offered.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio238561_track_types, R.array.Audio238561_track_files);
            }
            if (Audio238561_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyControlColors(-1);
    }

    /**
     * The details dialog keeps its root view in trackInfoView, and both OK and cancel clear
     * showingTrackInfo so it is not restored after recreation. Cancelling the progress dialog
     * cancels a running fetch and removes the dialog, so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case SHOWING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(SHOWING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshNeeded; a refresh requested before the menu
        // existed is expanded now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The menu goes on with the inflater and false to the base class's three-argument variant.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running fetch and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Prefers the service's current title, skipped when it reads no_track, plus the uri when
     * isShareableLink() is true. Without a service track it describes the local current item. Empty text
     * falls back to the app label.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ListeningText.getText(this, themeIndex))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Saves the scroll position first, then rebuilds the playlist from resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle entries set the order silently and return false, so the superclass sees
            // them too; the repeat entries report handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here keeps the scroll position for refreshList when the screen comes back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // Each section, artist, album, year, stream status and description, has a heading, a
            // divider line and a text; a null or empty value hides all three, otherwise they show
            // with the text. A missing title shows track_has_no_title instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out,
                        // restoring trackInfoScrollY.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == SHOWING_TRACK_INFO_DIALOG_ID) {
            // The progress dialog starts the fetch that fits the item: stream metadata for live
            // streams with a new uri, asset details for asset items, and FileInfoTask for the
            // rest. A live stream whose uri matches lastBadHtml goes straight to the details with
            // empty metadata.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new MetadataDownloadCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(new TrackInfoCallback(this, item));
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // The asset path joins the playlist folder and the uri: folder "songs"
                            // and uri "a.mp3" give "songs/a.mp3", while a null or empty folder
                            // leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // An unreadable asset still shows the info dialog, with the item's
                            // title and description only, through the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(new TrackInfoCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(SHOWING_TRACK_INFO_DIALOG_ID);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, with repeat
     * falling back to the off entry for any other value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The track comes from pendingTrackIndex, not from the result. A denied or empty result does
     * nothing, and the pair is cleared in every case, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to the screen, an expandable playlist follows the manager's status: EXPANDED
     * re-expands, SAVED reloads with a one-day maximum age, and any other status leaves the
     * playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio238561_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
     * Marks that the activity is handing over state for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match those read in onCreate. The scroll offset is read from the dialog
     * only while it is showing; otherwise no offset is stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService only when neither a binding nor a pending bind exists. Each receiver
     * is registered once, paired with its unregister in onStop. bindSeekBar serves a service that
     * is already connected; otherwise it disables the bar until onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra(KEY_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.STATE_CHANGED");
            filter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238561.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238561.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238561.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        bindSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * stops blinking, unbinds and unregisters what onStart set up, drops cached views so the next
     * onStart looks them up again, and collapses the refresh action.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio238561_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        stopBlinking();
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        collapseRefreshAction();
    }

    /**
     * A background of -1 leaves the bar's background alone; the foreground is always forwarded, so
     * -1 there makes applyControlColors use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.ERROR"
                        .equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist
     * with the stored repeat and shuffle modes, sync it to the service, and redraw the list and
     * indicators. updateService is decided before the local playlist is replaced: it stays true
     * only when a service exists and has no playlist or holds one that isSameAs the old local
     * playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238561.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();
                Playlist loaded = Audio238561_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    // A loaded playlist is written back so the file carries the current modes;
                    // expansions already ask the manager to save.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    bindSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no stored playlist could be loaded, it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238561.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();
                Playlist expanded = Audio238561_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh action view collapses here whether or not a playlist came back.
                collapseRefreshAction();
            } else if (!"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238561.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238561.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only an ERROR broadcast whose STATUS is ERROR_EXPANDING collapses the refresh
                // action; valueOf throws on a status name that is not a PlaylistStatus.
                String status = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist, so updates about another
     * playlist never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    String state = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.STATE");
                    intent.getIntExtra(KEY_PLAYER_TYPE, 0);
                    // Preparing and Playing show pause, Stopped and Paused show play. Preparing
                    // and Stopped reset the time to 0:00, Playing rebinds the seek bar and so
                    // restarts progressUpdater, and Paused starts the blink. Stopped blanks the
                    // title unless it already reads no_track, and the list is redrawn after every
                    // state.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            bindSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track; a text that arrives while the
                    // service is stopped is blanked unless the title already reads no_track.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.TRACK_CHANGED"
                        .equals(action)
                        && "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.ERROR"
                        .equals(action)) {
                    // A playback error replaces the title with its message when one is present.
                    String errorMessage = intent.getStringExtra(KEY_ERROR_MESSAGE);
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheStatusTask extends AsyncTask {
        /**
         * Owning activity; it must be set before the task runs, since every step reads the
         * playlist and services through it.
         */
        Audio238561 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageReadable = CacheSettings.isStorageAvailable();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of a real item, so the current-item steps below do not run.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each row, so cancel(true) from onStop ends the
                    // loop early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A row marked downloaded is marked not saved when storage is
                                // unavailable or its cached file is gone.
                                if (cacheItem.downloaded && !(storageReadable && activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.setSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows start downloading when auto download is on and the
                                // item is downloadable and not live; rows still in PLAYING or
                                // STREAMING that are not the service's current track go back to
                                // STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row mirrors the service: STREAMING or PLAYING while it
                            // plays, PAUSED while paused; a stopped service leaves the row's state
                            // alone.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the downloaded-but-missing check runs.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded
                                    && !(storageReadable && activity.cachedFileExists(uri))) {
                                activity.audioCacheService.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            // The flag is boxed as the task result for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread once doInBackground returns, and redraws the list only when
         * something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
