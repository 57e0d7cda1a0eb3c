/*
 * Shows a playlist of audio tracks in a RecyclerView above a bottom control bar, and drives
 * playback by sending intents to a bound AudioService. The playlist is built one of two ways. In
 * the first, it is built directly from string-array resources in onCreate. In the second, when
 * those arrays are expandable, a separate playlist manager service loads, expands and saves it as
 * a JSON file, and PlaylistManagerReceiver picks up the result from broadcasts. onStart binds the
 * audio service and registers three receivers, and onStop undoes both, so service broadcasts only
 * reach the UI between those two calls. Shuffle and repeat choices live in one shared-preferences
 * file and are read again whenever a playlist is built, synced or shown in a menu. Row
 * context-menu actions can play, pause, cache, share or show track metadata in managed dialogs, or
 * hand a track to SetRingtoneService after a chain of write-settings and storage permission
 * prompts.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.Manifest;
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

public class Audio238570
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean autoPlayEnabled = true;
    /**
     * Shared by every instance of the activity. isParentReachable passes this activity and the key
     * "material" to it to decide whether up-navigation to a parent screen is possible.
     */
    private static ParentChecker navigationHelper = new ParentChecker();

    /**
     * -1 means no mode has been chosen yet. onCreate replaces it with
     * ListeningText.getDefaultMode, and the share paths pass it to ListeningText.getText to build
     * the fallback "listening to" text when a track gives no text of its own.
     */
    int themeId = -1;

    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Together with pendingTrackIndex, this records which sound type and which playlist row a
     * ringtone, notification or alarm request is for. They must survive while the user is away on
     * the system write-settings screen or answering the storage permission prompt. A value of -1
     * in both means nothing is pending. The cancel, denial and completion paths all put both back
     * to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex  = -1;

    /**
     * Read again from PodcastPreferences every time onStart runs, so a change made elsewhere takes
     * effect on the next return to this screen.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Created lazily by showToast and then reused. Each new feedback message replaces the text of
     * this single toast instead of queueing another toast behind it.
     */
    private Toast toast = null;

    /**
     * The last status or now-playing text pushed into the title view. It is saved in
     * onSaveInstanceState and restored in onCreate. The Stopped handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;

    private int toolbarColor;
    /**
     * accentColor colours the play, pause, prev and next buttons, the title and the time labels,
     * and an active shuffle or repeat icon. tintColor colours an inactive shuffle or repeat icon.
     * Both start from the same constant, and applyThemeColors overwrites them from the toolbar
     * theme or the swatch text colour.
     */
    private int accentColor  = -536870913;
    private int tintColor    = -536870913;

    /**
     * serviceBound becomes true only when onServiceConnected actually runs. serviceStartRequested
     * is set as soon as bindService is called, so that onStart does not bind a second time while
     * the connection is still pending. onStop unbinds if either flag is set and then clears both.
     */
    private boolean serviceBound        = false;
    private boolean serviceStartRequested = false;

    /**
     * Cancelled and dropped in onStop, so a background pass never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    //region Track info dialog fields
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState captures it, onCreate
     * restores it, and onPrepareDialog scrolls back to it after filling the description.
     * showTrackInfo resets it to 0 for a newly fetched track.
     */
    int  trackInfoScrollY;
    /**
     * The texts shown in the track-info dialog, kept as fields so they survive recreation through
     * the saved-state bundle. onPrepareDialog hides the heading, divider line and text of any
     * section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose metadata is being fetched while the progress dialog is up. It is parcelled
     * into the saved state, and a non-null value on restore makes onCreate load the playlist with
     * a zero max age.
     */
    AudioItem   pendingTrackInfoItem;
    /**
     * The running metadata task, of whichever kind. It is cancelled and cleared when the progress
     * dialog is cancelled or the activity is destroyed. showTrackInfo clears it when results
     * arrive.
     */
    MetadataTask trackInfoTask;
    /**
     * A live-stream URI equal to this value is not fetched again: isNewHtml returns false for it,
     * and the dialog opens with empty stream metadata instead. The value is stored in the saved
     * state under the "LastBad7Html" key, which onCreate and onSaveInstanceState must both spell
     * the same way.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog should be showing. The OK button and cancelling the dialog
     * clear it. onPrepareDialog fills the dialog's views only while it is true.
     */
    boolean     showingTrackInfo;
    //endregion

    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts track 0 and then clears
     * the flag. onCreate always sets it to false.
     */
    private boolean refreshPending;
    /**
     * Set when a configuration-change instance is retained, and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * These switches gate both the rows that onCreateItemContextMenu adds and the handlers in
     * onContextItemSelected. shareActionEnabled controls the toolbar share item instead.
     */
    private boolean ringtoneMenuEnabled      = true;
    private boolean notificationMenuEnabled  = true;
    private boolean alarmMenuEnabled         = true;
    private boolean shareMenuEnabled         = true;
    private boolean shareActionEnabled       = true;

    /**
     * recyclerView is set in onCreate and is assumed to be non-null by playTrack, the receivers
     * and the click handlers, which call getAdapter on it without checking.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Kept only while refreshActionNeeded is true. showRefreshAction and hideRefreshAction expand
     * and collapse its action view to show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh progress display was requested before the options menu existed.
     * onCreateOptionsMenu honours it once refreshMenuItem is found.
     */
    private boolean  actionProgressPending;
    /**
     * Decides whether the options menu keeps its refresh item at all. It is true when the playlist
     * is loaded through the playlist manager.
     */
    private boolean  refreshActionNeeded;

    /**
     * The playlist this screen shows. It may be the very same object the service holds after
     * onServiceConnected adopts the service's copy, so index and state changes are then shared.
     */
    private Playlist playlist;
    private CacheCallback playlistLoadTask;

    private SeekBar seekBar;

    /**
     * Both references stay null until their ServiceConnection callbacks arrive. Every use checks
     * for null first.
     */
    private AudioService   audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Created and registered in onStart, then unregistered and set to null in onStop. A null field
     * therefore means the receiver is not registered.
     */
    private AudioServiceReceiver     audioServiceReceiver;
    private SetRingtoneReceiver      ringtoneReceiver;
    private PlaylistManagerReceiver  playlistManagerReceiver;

    /**
     * Toggled by the blink runnable to flash the current-time label while playback is paused.
     */
    private boolean blinkVisible   = false;

    /**
     * Created when the activity is constructed, so it posts onto the main thread's queue. The
     * dialog work posted here therefore runs on the UI thread, even when a metadata callback calls
     * in.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Reconciles this screen's playlist with the service's playlist as soon as the binding
     * completes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Takes the AudioService instance out of the binder's service holder. The connection
            // only works with binders that are ServiceBinder instances.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            // Called only after audioService is set, so that the seek bar, time labels and
            // play/pause buttons reflect the service's current state.
            bindPlayerControls();

            // A service that is already paused when we connect makes the current-time label start
            // blinking, matching what the Paused broadcast does.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkController != null) { blinkController.start(); }
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // If the service has no tracks, it takes our playlist from the beginning, without
                // autoplay, so nothing starts sounding just because the screen opened.
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(serviceList))
                {
                    // When both lists describe the same playlist, the service's instance is
                    // adopted, so that its current index and player state show in the list. The
                    // adapter is pointed at it as well.
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A pending refresh request begins playback at track 0 once the service is
                // available, and is then consumed.
                if (refreshPending) { playTrack(0); refreshPending = false; }
            }
            // The indicators are drawn from the stored preferences, not from the service's modes.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Holds the AudioCacheService reference that isFileCached, the cache-sync pass and the
     * download and delete context actions rely on.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            // Loads the cache index from this activity's own cache file as soon as the service is
            // reachable.
            cacheService.loadCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Drops the pending playlist load callback along with the binding.
            playlistLoadTask = null;
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible. The flag starts false, so the
     * first run hides the label, the second shows it, and so on. Stopping the controller is always
     * followed by forcing the label visible again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible) { currentTimeView.setVisibility(View.VISIBLE); }
                else              { currentTimeView.setVisibility(View.INVISIBLE); }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the playback position and writes it into the seek bar and the time
     * label. It reposts itself after 1000 ms only while the service reports that it is playing, so
     * the loop ends by itself on pause or stop. bindPlayerControls starts it again. A position of
     * -1 resets the label to 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * File name that the cache service loads its index from when it connects.
     */
    private static final String CACHE_FILENAME = "Audio238570_cache.dat";

    /**
     * File name the playlist manager loads from, saves to and expands into. The load, save and
     * expand intents all send this same name.
     */
    private static final String PLAYLIST_FILENAME = "Audio238570_playlist.json";

    /**
     * Name of the shared-preferences file that holds the shuffle order (under PLAYLIST) and the
     * repeat mode (under REPEAT_MODE) as enum names. It is separate from the activity-private
     * getPreferences file, which holds SAVED_POSITION_KEY, PLAYER_STATE and CURRENT_TRACK.
     */
    private static final String MODE_PREFERENCES =
        "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity";

    private static final String SAVED_POSITION_KEY  = "listIndex";
    private static final String PLAYER_STATE        = "playerState";
    private static final String CURRENT_TRACK       = "currentTrack";

    private static final String PLAYLIST            = "PLAYLIST_MODE";

    private static final String REPEAT_MODE         = "REPEAT_MODE";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO    = 2;
    private static final int DIALOG_PROGRESS      = 3;

    /**
     * These request codes are used as the runtime-permission request code.
     * onRequestPermissionsResult maps them to sound types: 1 goes to ringtone type 1, 2 to
     * notification type 2, and 3 to alarm type 4.
     */
    private static final int REQUEST_WRITE_STORAGE_RINGTONE     = 1;
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM        = 3;

    /**
     * Sound types passed to SetRingtoneService and getSoundTypeName. Any other value makes
     * getSoundTypeName throw.
     */
    private static final int RINGTONE_TYPE_RINGTONE     = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM        = 4;

    /**
     * Request code for the system write-settings screen. onActivityResult checks it to continue a
     * pending ringtone request.
     */
    private static final int GRANT_WRITE_SETTINGS = 50;

    /**
     * Always returns "audio_event".
     */
    private static String getEventKey()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * True only when the service is bound and holds a playlist that isSameAs ours. The transport
     * buttons, broadcast handlers and seek bar use this to decide whether to talk to the service
     * or act on the local list.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * True only if the cache service is known, the URI is non-empty, and the path the cache
     * service maps it to exists on disk.
     */
    private boolean isFileCached(String uri)
    {
        return (cacheService != null
            && uri != null
            && uri.length() > 0
            && new File(cacheService.getPath(uri)).exists());
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string-array resource.
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ParentChecker with this activity and the "material" key.
        return (navigationHelper.isReachable(this, "material"));
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return (getString(R.string.Audio238570_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ("Audio");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return (false);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return (true);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return (false);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        // A bgColor of -1 leaves the control bar's background as it is. Any other colour becomes
        // the bar's background. textColor goes to applyThemeColors, where -1 means falling back to
        // the toolbar theme's foreground colour.
        if (bgColor != -1)
        {
            toolbarColor = bgColor;
            LinearLayout musicLayout =
                (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) { musicLayout.setBackgroundColor(toolbarColor); }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class is expected to set the content view, so the stub, buttons and
        // RecyclerView below can be found.
        super.onCreate(savedInstanceState);

        //region Set up toolbar title
        setToolbarTitle(R.string.Audio238570_activity_title);
        //endregion

        //region Inflate bottom music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The control bar is inflated into the stub. NO_ID keeps the id that the inflated
            // layout gives itself, instead of overriding it with the stub's inflated id. The stub
            // is hidden if inflation returns nothing.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null) { stub.setVisibility(View.GONE); }
        }

        // Every transport and indicator button below routes to this activity's onClick, which
        // switches on the view id. Buttons missing from the layout are skipped.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) { playButton.setOnClickListener(this); }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) { prevButton.setOnClickListener(this); }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) { nextButton.setOnClickListener(this); }

        ImageButton shuffleButton =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) { shuffleButton.setOnClickListener(this); }

        ImageButton repeatButton =
            (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) { repeatButton.setOnClickListener(this); }
        //endregion

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only assigned if nothing else has set a mode yet.
        if (themeId == -1)
        {
            themeId = ListeningText.getDefaultMode(this);
        }

        //region Retrieve saved instance data
        boolean restoringTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState exactly. A key that is
            // missing yields null, false or the 0 default.
            lastBadHtml      = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) { restoringTrackInfo = true; }

            trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText           = savedInstanceState.getString("StatusText");
            // Pushes the restored status text back into the title view right away.
            if (statusText != null) { setStatusText(statusText); }

            //region Restore action progress states
            actionProgressPending =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
            //endregion
        }
        // Cleared whether or not state was restored, so playback never starts automatically from a
        // recreated screen.
        refreshPending = false;
        //endregion

        //region Load existing playlist, or request one that does not exist
        if (!Audio238570_PlaylistManager.isLoading(this))
        {
            // The arrays decide which path builds the playlist. An expandable set goes through the
            // playlist manager service and arrives later by broadcast. Otherwise the playlist is
            // built synchronously here.
            playlistExpandable =
                (Playlist.isExpandable(
                    this,
                    R.array.Audio238570_track_types,
                    R.array.Audio238570_track_files));

            //region Expandable playlists are loaded by the playlist manager
            if (playlistExpandable)
            {
                //region Use playlist manager to load playlist
                refreshActionNeeded = true;
                // The max age is 0 when the track-info dialog is showing or being restored, which
                // forces a fresh load. Otherwise it is 1000·60·60·24 = 86,400,000, sent as the
                // file-age limit in the load intent.
                loadPlaylist(
                    (showingTrackInfo || restoringTrackInfo)
                        ? 0
                        : 1000 * 60 * 60 * 24);
                //endregion
            }
            else
            {
                //region Expand playlist here (not using playlist manager)
                Playlist.PlaylistExpander playlistExpander =
                    new Playlist.PlaylistExpander(this);

                // The same path is used in expandPlaylist. The base folder name, then
                // "/playlist_", then three id segments joined by underscores.
                playlistExpander.path =
                    "Audio238570" + "/playlist_" +
                    "720670" + "_" + "613285" + "_" + "238570";

                // The four parallel arrays give each track its file, title, description and type.
                Playlist.PlaylistExpander arrayExpander = playlistExpander.fromResources(
                    this,
                    R.array.Audio238570_track_files,
                    R.array.Audio238570_track_titles,
                    R.array.Audio238570_track_descriptions,
                    R.array.Audio238570_track_types);
                // Shuffle and repeat come from the preferences file, so the built playlist starts
                // in the user's last chosen modes.
                arrayExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                arrayExpander.playOrder = loadShuffleMode();
                arrayExpander.repeatMode = loadRepeatMode();
                arrayExpander.ownerClassName = getClass().getName();
                // The list is displayed right away. refreshPending is false at this point, so
                // refreshPlaylistView does not start playback.
                playlist = arrayExpander.build();

                refreshPlaylistView();
                //endregion
            }
            //endregion
        }
        else
        {
            //region Playlist manager is loading/expanding another playlist
            if (savedInstanceState == null)
            {
                // With no saved state, the refresh flags are taken from the arrays, as in the
                // branch above. After recreation, the restored values are kept instead.
                refreshActionNeeded = Playlist.isExpandable(this,
                    R.array.Audio238570_track_types, R.array.Audio238570_track_files);

                playlistExpandable = refreshActionNeeded;
            }

            // If the manager is expanding this playlist right now, its progress indicator is
            // shown, or deferred until the menu exists.
            if (Audio238570_PlaylistManager.isExpanding(this))
            {
                //region Playlist manager is loading/expanding this playlist
                showRefreshAction();
                //endregion
            }
            //endregion
        }
        //endregion

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //region Content ads and display rotation
        LinearLayout adLayout =
            (LinearLayout)findViewById(R.id.contentAdLayout);
        // Attaches content ads to the layout slot, which may be absent from the layout.
        AdHelper.attach(this, adLayout);
        Display display =
            ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Records the rotation only if a default display is available.
        if (display != null) { lastRotation = display.getRotation(); }
        //endregion

        applyThemeColors(-1);
    }

    /**
     * Works out the accent and inactive colours and applies them to the control bar's views. A
     * textColor of -1 takes the accent from the toolbar theme's foreground colour. If the theme
     * attribute resolves to 0, accentColor keeps its previous value. Any other value is used as
     * the accent directly.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1)
        {
            int tId =
                ThemeAttrs.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (tId != 0)
            {
                accentColor = ThemeAttrs.getForegroundColor(ThemeAttrs.createThemeContext(this, tId));
            }
        }
        else { accentColor = textColor; }

        // tintColor defaults to the accent. When a toolbar theme exists, it becomes that theme's
        // inactive variant derived from the accent.
        tintColor = accentColor;
        int themeId2 =
            ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId2 != 0)
        {
            tintColor = ThemeAttrs.getInactiveColor(ThemeAttrs.createThemeContext(this, themeId2), accentColor);
        }

        // SRC_IN keeps each icon's shape and replaces its pixels with the chosen colour. Views
        // absent from the layout are skipped.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) { titleText.setTextColor(accentColor); }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(accentColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null)
        {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null)
        {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
        {
            // The shuffle and repeat icons start with the inactive tint. updateShuffleIndicator
            // and updateRepeatIndicator switch them to the accent when a mode is on.
            shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) { totalTimeText.setTextColor(accentColor); }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // These are legacy managed dialogs. showDialog calls this method once per id and calls
        // onPrepareDialog on every show. removeDialog throws the instance away, so the next
        // showDialog builds it again.
        Dialog dialog;

        switch(id)
        {
            case DIALOG_PROGRESS:
            {
                //region Progress dialog shown while track info is retrieved
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the metadata task and forgets the pending
                // track. The dialog is removed, so the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask        = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                //endregion
                break;
            }

            case DIALOG_TRACK_INFO:
            {
                //region Inflate the track info view and create the dialog around it
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog owns the view. The reference
                // is kept so onPrepareDialog and onSaveInstanceState can find its children.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                dialog =
                    (new AlertDialog.Builder(this))
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both dismissing paths clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                //endregion
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return (dialog);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs every time a managed dialog is about to be shown, including after recreation. It
        // refills the track-info views and starts the metadata fetch for the progress dialog.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                //region Fill track info dialog views with data
                if (showingTrackInfo && trackInfoView != null)
                {
                    //region Track title
                    TextView trackTitleTextView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty or missing title shows the track_has_no_title string instead.
                    if (trackTitleTextView != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            trackTitleTextView.setText(trackInfoTitle);
                        }
                        else
                        {
                            trackTitleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    //endregion

                    //region Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // The artist, album, year, shoutcast and description sections follow one
                    // pattern. A non-empty value shows the heading, divider line and text. A null
                    // or empty value sets all three to GONE, so no blank section takes up space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        // Make artist views visible
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Make artist views invisible
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    //endregion

                    //region Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        // Make album views visible
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Make album views invisible
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    //endregion

                    //region Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        // Make year views visible
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Make year views invisible
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    //endregion

                    //region Shoutcast information
                    View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        // Make shoutcast views visible
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Make shoutcast views invisible
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    //endregion

                    //region Description
                    View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0)
                    {
                        // Make description views visible
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            //region Scroll dialog to saved y-position
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text. Scrolling earlier would be limited by the old content
                            // height.
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            //endregion
                        }
                    }
                    else
                    {
                        // Make description views invisible
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                    //endregion
                }
                //endregion
                break;
            }

            // Starts the fetch that belongs to the progress dialog. Live streams, assets and plain
            // files each use a different task. All results come back through showTrackInfo.
            case DIALOG_PROGRESS:
            {
                final AudioItem theAudioItem = pendingTrackInfoItem;
                if (theAudioItem != null)
                {
                    // For live streams, the item's URI is the address that is queried for stream
                    // metadata.
                    if (theAudioItem.type.isLiveStream())
                    {
                        String html = theAudioItem.uri;
                        // A URI equal to lastBadHtml is not queried again. The dialog opens right
                        // away with empty metadata.
                        if (isNewHtml(html))
                        {
                            pendingTrackInfoItem = theAudioItem;
                            //region Create trackInfoTask based on content URL (HTML)
                            MetadataFetchTask task = new MetadataFetchTask(new Audio238570_DownloadListener(this, theAudioItem));
                            trackInfoTask = task;
                            String[] trackInfoURIArray = new String[]
                            {
                                html,
                            };
                            task.execute(trackInfoURIArray);
                            //endregion
                        }
                        else
                        {
                            showTrackInfo(theAudioItem, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        // Non-stream tracks read their metadata from the audio file itself.
                        pendingTrackInfoItem = theAudioItem;

                        if (theAudioItem.isAsset())
                        {
                            //region Create trackInfoTask based on the asset file
                            AssetInfoTask task = new AssetInfoTask(new Audio238570_MetadataCallbackImpl(this, theAudioItem));
                            trackInfoTask = task;

                            try
                            {
                                //region Assemble file path for the asset FileDescriptor
                                String fileName = theAudioItem.uri;
                                // The asset path is the playlist folder plus the file name. For
                                // example, folder "audio" and URI "a.mp3" give "audio/a.mp3". A
                                // null or empty folder uses "a.mp3" alone.
                                String folderName = (playlist != null) ? playlist.folder : null;
                                String filePath = ((folderName != null) && (!"".equals(folderName)))
                                    ? (folderName + "/" + fileName)
                                    : fileName;
                                //endregion

                                AssetFileDescriptor[] fileArray =
                                    new AssetFileDescriptor[]{getAssets().openFd(filePath),};
                                // openFd throws IOException before execute is reached when the
                                // asset cannot be opened, and that falls into the catch below.
                                task.execute(fileArray);
                            }
                            catch(IOException e)
                            {
                                e.printStackTrace();
                                // On a failed open, the pending state is cleared and a runnable is
                                // posted for this item so the user still gets a result.
                                trackInfoTask        = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    Runnable barfRunnable =
                                        new Audio238570_ShowTrackInfoTask(this, theAudioItem);
                                    handler.post(barfRunnable);
                                }
                            }
                            //endregion
                        }
                        else
                        {
                            //region Create trackInfoTask based on file name
                            FileInfoTask task = new FileInfoTask(new Audio238570_MetadataCallbackImpl(this, theAudioItem));
                            // Plain files are handed over by URI, and the task reads tags from
                            // that location.
                            trackInfoTask = task;
                            String[] trackInfoURIArray = new String[]
                            {
                                theAudioItem.uri,
                            };
                            task.execute(trackInfoURIArray);
                            //endregion
                        }
                    }
                }
                else
                {
                    // With no pending item, there is nothing to fetch. The removal is posted so it
                    // happens after the current show call returns, instead of inside it.
                    if (handler != null)
                    {
                        Runnable barfRunnable =
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            };
                        handler.post(barfRunnable);
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When share is enabled, it is forced onto the toolbar with a share icon. Otherwise it is
        // removed from the menu.
        if (shareActionEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded)
        {
            // The refresh item is kept so its action view can show progress. A progress request
            // deferred before the menu existed is honoured here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (actionProgressPending) { showRefreshAction(); }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument variant with the inflater.
        return(super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // region share
            case R.id.share:
            {
                String listeningText = "";

                // The share text is built from the best source available. The first is the
                // service's now-playing text plus a shareable link. Next is the local playlist's
                // current item. Last is the generic listening text for themeId.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // The service's placeholder no_track text never ends up in a share message.
                    if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track)))
                    {
                        listeningText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableLink())
                    {
                        if (listeningText.length() > 0)
                        {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem item1 = playlist.getCurrentItem();
                    listeningText = buildListeningText(item1);
                }

                if (listeningText.length() == 0)
                {
                    listeningText =
                        getString(
                            R.string.listening_to, ListeningText.getText(this, themeId));
                }

                // ACTION_SEND with text/plain lets any app that accepts plain text receive the
                // share.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                startActivity(emailIntent);

                handled = true;
                break;
            }
            // endregion share

            case R.id.stop:
            {
                // Stop is requested by starting the service with its own stop action. The
                // service's class is used so the intent is explicit.
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position and player state are saved first. Then the playlist is
                // expanded again through the manager, which shows the refresh progress.
                savePlaylistState();
                expandPlaylist();

                // Analytics event
                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // Menu choices pass no feedback text, so no toast is shown, unlike the indicator
            // buttons.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat changes from the menu are applied only when a playlist exists. Shuffle
                // changes are applied even without one.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track:
            {
                // Always shows the no_current_track toast, whatever is playing.
                Toast.makeText(
                    this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
                handled = true;
                break;
            }
        }

        // Unhandled items fall through to the base class, for example home or up navigation.
        return(handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry that matches the stored shuffle order. Anything other than
        // SEQUENTIAL checks "on".
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null)
        {
            SubMenu shuffleModeSubMenu = shuffleMode.getSubMenu();
            if (shuffleModeSubMenu != null)
            {
                Playlist.PlayOrder playOrder = loadShuffleMode();

                int selectedId = R.id.shuffle_mode_on;
                if (playOrder == Playlist.PlayOrder.SEQUENTIAL)
                {
                    selectedId = R.id.shuffle_mode_off;
                }

                MenuItem selectedSubMenuItem =
                    shuffleModeSubMenu.findItem(selectedId);
                if (selectedSubMenuItem != null)
                {
                    selectedSubMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null)
        {
            SubMenu repeatModeSubMenu =
                repeatMode.getSubMenu();
            if (repeatModeSubMenu != null)
            {
                Playlist.RepeatMode repeatSettingMode = loadRepeatMode();

                int selectedId;
                // Any unexpected repeat value checks "off", the same as the default used when
                // building playlists.
                switch (repeatSettingMode)
                {
                    case OFF:        { selectedId = R.id.repeat_mode_off; break; }
                    case ONE_TRACK:  { selectedId = R.id.repeat_mode_single; break; }
                    case ALL_TRACKS: { selectedId = R.id.repeat_mode_all; break; }
                    default:         { selectedId = R.id.repeat_mode_off; break; }
                }

                MenuItem selectedSubMenuItem =
                    repeatModeSubMenu.findItem(selectedId);
                if (selectedSubMenuItem != null)
                {
                    selectedSubMenuItem.setChecked(true);
                }
            }
        }
        return(super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // A cancelled permission request arrives with empty result arrays. The length check
            // guards the index into the first element.
            case REQUEST_WRITE_STORAGE_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_WRITE_STORAGE_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_WRITE_STORAGE_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after any permission result, granted or not.
        pendingRequestType = -1;
        pendingTrackIndex  = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case GRANT_WRITE_SETTINGS:
            {
                // The user may come back from the write-settings screen without granting. Only a
                // granted request continues to the storage step with the remembered type and row.
                if (canWriteSettings())
                {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    {
                        requestStorageThenSet(pendingRequestType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestType = -1;
                    pendingTrackIndex  = -1;
                }
                break;
            }
        }

        // The base class still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and current track are saved on every pause, because the activity may
        // be killed after this point.
        savePlaylistState();
        // A pause following a retained configuration change clears the retained flag.
        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved through the manager, unless the manager is already
        // saving one.
        if (playlistExpandable && !Audio238570_PlaylistManager.isSaving(this))
        {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) { cacheSyncTask.cancel(true); cacheSyncTask = null; }

        // The blinking is started again by onServiceConnected after the next bind.
        if (blinkController != null && currentTimeView != null) { blinkController.stop(); currentTimeView.setVisibility(View.VISIBLE); }

        // One unbind covers both the established and the pending binding. Leaving a bind in place
        // after stop would keep the service bound to a hidden activity.
        if (serviceBound || serviceStartRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        // Receivers registered in onStart are unregistered here. The fields are set to null so
        // onStart registers fresh ones.
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these cached views makes bindPlayerControls and setStatusText look them up
        // again after restart.
        titleView  = null;
        seekBar    = null;

        hideRefreshAction();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to the screen, an expandable playlist is refreshed from the manager's last
        // status. EXPANDED triggers another expansion. SAVED reloads the file with the one-day age
        // limit. Any other status does nothing.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus playlistStatus =
                Audio238570_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A still-running metadata task is cancelled, so its callback does not target a destroyed
        // activity.
        if (trackInfoTask != null) { trackInfoTask.cancel(true); trackInfoTask = null; }
        pendingTrackInfoItem = null;
        audioService         = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending track is saved only when one exists. On restore, its presence changes how
        // the playlist is loaded.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's live scroll offset is captured only while it is showing.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null)
                {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", actionProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is set just before the framework keeps an instance across a configuration
        // change.
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayMode(this);

        // Binds only when no binding exists or is pending. The START action and the player type 0
        // extra travel with the bind intent, and BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !serviceStartRequested)
        {
            serviceStartRequested = true;

            Intent playerIntent = new Intent(
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.audio.action.START",
                null,
                this, AudioService.class);
            playerIntent.putExtra(
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.PLAYER_TYPE",
                0);
            bindService(playerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for the service's state, now-playing text, position, track and error broadcasts.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter =
                new IntentFilter("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) { registerReceiver(audioServiceReceiver, intentFilter); }
        }

        // Listens for SetRingtoneService's success and error broadcasts.
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter =
                new IntentFilter("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) { registerReceiver(ringtoneReceiver, intentFilter); }
        }

        // Listens for the playlist manager's loaded, not-loaded, saved, expanded and error
        // broadcasts for this playlist.
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter =
                new IntentFilter("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238570.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238570.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238570.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // If the service is already connected, the controls update at once. Otherwise
        // onServiceConnected does it later.
        bindPlayerControls();
    }

    /**
     * A device counts as having telephony unless a TelephonyManager exists and reports
     * PHONE_TYPE_NONE. A missing manager therefore counts as a phone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return(telephonyManager == null
            || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so the method returns true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            result = Settings.System.canWrite(this);
        }
        return (result);
    }

    /**
     * Maps a sound type to its display name for error toasts. A type other than 1, 2 or 4 throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        String result;
        switch (ringtoneType)
        {
            case RINGTONE_TYPE_RINGTONE:
            {
                result = getString(R.string.ringtone);
                break;
            }
            case RINGTONE_TYPE_NOTIFICATION:
            {
                result = getString(R.string.notification_sound);
                break;
            }
            case RINGTONE_TYPE_ALARM:
            {
                result = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw (new IllegalArgumentException("Invalid type: " + ringtoneType));
            }
        }
        return (result);
    }

    /**
     * First link of the permission chain on API 23 and later. It asks the user, then opens the
     * system write-settings screen for this package. onActivityResult picks the request up again
     * from the pending fields.
     */
    private void requestWriteSettingsThenSet(final int requestType, final int position)
    {
        pendingRequestType = requestType;
        pendingTrackIndex  = position;

        //region Prompt the user for permission to write settings
        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener yesNoListener =
            new DialogInterface.OnClickListener()
            {
                @Override
                public  void onClick(DialogInterface dialog, int whichButton)
                {
                    switch(whichButton)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The "package:" URI scopes the settings screen to this app.
                            intent.setData(Uri.parse(
                                "package:com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"));

                            startActivityForResult(intent, GRANT_WRITE_SETTINGS);

                            break;
                        }

                        // Any button other than positive abandons the request.
                        default:
                        {
                            pendingRequestType = -1;
                            pendingTrackIndex  = -1;
                            break;
                        }
                    }
                }
            };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener()
            {
                @Override
                public  void onCancel(DialogInterface dialog)
                {
                    pendingRequestType = -1;
                    pendingTrackIndex  = -1;
                }
            };
        showConfirmDialog(prompt, yesNoListener, cancelListener);
        //endregion
    }

    /**
     * Second link of the chain. If storage permission is already granted, the sound is set at
     * once. Otherwise the system prompt is requested, preceded by an explanation dialog when the
     * platform says one is due. The results arrive in onRequestPermissionsResult.
     */
    private void requestStorageThenSet(final int requestType, final int position)
    {
        pendingRequestType = requestType;
        pendingTrackIndex  = position;

        if(ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                //region Prompt the user for permission to write to the shared folder
                String myMusicPolicy = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener permissionListener =
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public  void onClick(DialogInterface dialog, int whichButton)
                        {
                            switch(whichButton)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // pendingRequestType was set to requestType at the top of the
                                    // method, so this is the same request code.
                                    ActivityCompat.requestPermissions(Audio238570.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                    break;
                                }

                                default:
                                {
                                    pendingRequestType = -1;
                                    pendingTrackIndex  = -1;
                                    break;
                                }
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public  void onCancel(DialogInterface dialog)
                        {
                            pendingRequestType = -1;
                            pendingTrackIndex  = -1;
                        }
                    };
                showConfirmDialog(myMusicPolicy, permissionListener, cancelListener);
                //endregion
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else
        {
            // Already granted: the request code is mapped straight to its sound type and the
            // pending fields are cleared.
            switch (requestType)
            {
                case REQUEST_WRITE_STORAGE_RINGTONE:
                {
                    setTrackAsSound(position, RINGTONE_TYPE_RINGTONE);
                    break;
                }

                case REQUEST_WRITE_STORAGE_NOTIFICATION:
                {
                    setTrackAsSound(position, RINGTONE_TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_WRITE_STORAGE_ALARM:
                {
                    setTrackAsSound(position, RINGTONE_TYPE_ALARM);
                    break;
                }
            }

            pendingRequestType = -1;
            pendingTrackIndex  = -1;
        }
    }

    /**
     * Both buttons share one listener, which switches on the button id. Dismissing by back or
     * outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener
    )
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Sends a track to SetRingtoneService only if external storage is mounted, a playlist exists
     * and the row index is valid. Live streams, and ringtones on devices without telephony, are
     * refused with a toast.
     */
    private void setTrackAsSound(int position, int ringtoneType)
    {
        // Check external storage
        String state = Environment.getExternalStorageState();
        final boolean writeExternalStorage = Environment.MEDIA_MOUNTED.equals(state);

        if(writeExternalStorage)
        {
            if (playlist != null)
            {
                // An invalid index gives a null item and the "could not get selected item" toast.
                AudioItem ringtoneItem =
                    (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;

                if (ringtoneItem != null)
                {
                    if (ringtoneItem.type.isLiveStream())
                    {
                        // Unable to set live audio to a ringtone
                        String message =
                            getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType));

                        Toast.makeText(this, message, Toast.LENGTH_LONG)
                            .show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RINGTONE_TYPE_RINGTONE)
                    {
                        // Unable to set ringtone on Wifi-only device
                        String message =
                            getString(R.string.unable_to_set_ringtone_on_wifi);

                        Toast.makeText(this, message, Toast.LENGTH_LONG)
                            .show();
                    }
                    else
                    {
                        // The service receives the item, the playlist folder so it can resolve the
                        // file, and the sound type.
                        Intent intent =
                            new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.AUDIO_ITEM",
                            ringtoneItem);
                        intent.putExtra(
                            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra(
                            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);

                        startService(intent);
                    }
                }
                else
                {
                    // Invalid track position in playlist
                    String message =
                        getString(
                            R.string.error_could_not_get_selected_item);

                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // No playlist
                String message = getString(R.string.error_no_playlist);

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Unable to set ringtone - No external storage
            String message =
                getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false for null and for the URI last recorded as bad. Any other URI is fetched.
     */
    private boolean isNewHtml(String html)
    {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Plays the track at a row position. It sets the local current index, hands the whole playlist
     * to the service from the start without autoplay, and sends the play action with the track
     * index. A service that was not bound yet is bound with the same intent.
     */
    private void playTrack(int position)
    {
        if (playlist != null) { playlist.setCurrentIndex(position); }

        AudioItem ringtoneItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter's item only confirms that the row exists. Nothing plays when the adapter or
        // the service is missing.
        if (adapter != null) { ringtoneItem = (AudioItem) adapter.getItem(position); }

        if (ringtoneItem != null && audioService != null)
        {
            //region Always start stream from the beginning
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            //endregion

            Intent playIntent = new Intent(
                audioService.getPlayAction(), null, this,
                audioService.getClass());
            playIntent.putExtra(
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.TRACK_INDEX",
                position);
            startService(playIntent);

            // The cached title view is cleared, so bindPlayerControls refreshes the status from
            // the service's now-playing text.
            titleView = null;

            if (!serviceBound)
            {
                //region Bind to Audio Service
                serviceStartRequested = true;
                bindService(playIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
                //endregion
            }
            else
            {
                bindPlayerControls();
            }
        }
    }

    /**
     * Stores the text even when no title view is found, so it can still be saved and restored.
     */
    private void setStatusText(String status)
    {
        statusText = status;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) { titleView.setText(status); }
    }

    /**
     * The label is looked up once and cached, until onStop clears the view references.
     */
    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) { currentTimeView.setText(currentTime); }
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) { totalTimeView.setText(totalTime); }
    }

    /**
     * Null or empty messages are ignored. Otherwise the one toast instance gets the new text and
     * is shown again.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. freshnessLimit is sent as
     * the maximum file age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long freshnessLimit)
    {
        Intent loadIntent = new Intent(
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238570.PlaylistManager.action.LOAD",
            null,
            this,
            Audio238570_PlaylistManager.class);

        //region Specify the filename
        loadIntent.putExtra(
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        //endregion

        //region Limit file age
        loadIntent.putExtra(
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
            freshnessLimit);
        //endregion

        startService(loadIntent);
    }

    /**
     * The playlist travels to the manager through its static current-playlist slot, which must be
     * set before the save intent is started.
     */
    private void savePlaylistToFile()
    {
        //region Start service to save playlist
        Intent saveIntent = new Intent(
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238570.PlaylistManager.action.SAVE",
            null,
            this,
            Audio238570_PlaylistManager.class);

        //region Specify the filename
        saveIntent.putExtra(
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        //endregion

        Audio238570_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
        //endregion
    }

    /**
     * The refresh action can be expanded only once the menu exists. Before that, the request is
     * remembered in actionProgressPending for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            actionProgressPending = false;
        }
        else
        {
            actionProgressPending = true;
        }
    }

    /**
     * The pending request is cleared even when there is no menu item to collapse.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) { MenuItemCompat.collapseActionView(refreshMenuItem); }
        actionProgressPending = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. It passes an empty playlist with the current modes and path as a template, and
     * shows the refresh progress until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent(
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238570.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio238570_PlaylistManager.class);

        //region Base folder where media files reside
        Playlist.PlaylistExpander playlistExpander =
            new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio238570"
            + "/playlist_"
            + "720670"
            + "_" + "613285"
            + "_" + "238570";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.playOrder = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        // The template goes into the manager's static slot before the expand intent is started.
        Audio238570_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        //endregion

        //region Array identifiers for files, titles, descriptions and types
        expandIntent.putExtra(
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio238570_track_files);
        expandIntent.putExtra(
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio238570_track_titles);
        expandIntent.putExtra(
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio238570_track_descriptions);
        expandIntent.putExtra(
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio238570_track_types);
        //endregion

        //region Filename to save playlist to
        expandIntent.putExtra(
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        //endregion

        //region Save the playlist after expanding it
        expandIntent.putExtra(
            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        //endregion

        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Shows the current playlist and scrolls to the last saved position. When a refresh is pending
     * and the service is stopped, or paused on another playlist, it starts track 0.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                // The activity itself is the adapter's click and context-menu listener.
                recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio238570));
            }
            else
            {
                PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) { adapter.setPlaylist(playlist); }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                // The first visible row saved by savePlaylistState is restored. It defaults to 0.
                int listIndex = preferences.getInt(SAVED_POSITION_KEY, 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null)
            {
                boolean isSamePlaylist =
                    playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on a different list. A
                // paused session of this same playlist is never restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads the repeat mode from the preferences file, defaulting to OFF. A stored name that is
     * not a RepeatMode constant makes valueOf throw IllegalArgumentException. Without a
     * preferences object, it falls back to the playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences =
            getSharedPreferences(MODE_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(
                preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return(repeatMode);
    }

    /**
     * Same scheme as loadRepeatMode, for the play order, defaulting to SEQUENTIAL. An unknown
     * stored name makes valueOf throw.
     */
    private Playlist.PlayOrder loadShuffleMode()
    {
        Playlist.PlayOrder playListMode = null;
        SharedPreferences preferences =
            getSharedPreferences(MODE_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            playListMode =
                Playlist.PlayOrder.valueOf(
                preferences.getString(PLAYLIST, Playlist.PlayOrder.SEQUENTIAL.name()));
        }

        if (playListMode == null)
        {
            if (playlist != null)
            {
                playListMode = playlist.playOrder;
            }
            else if (audioService != null)
            {
                playListMode = audioService.getPlayOrder();
            }
            else
            {
                playListMode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return(playListMode);
    }

    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            //region Save current index position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example on an empty or very short list,
            // and is stored as 0.
            if (listIndex == -1) { listIndex = 0; }
            //endregion

            //region Save index, player state and current track to preferences
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(SAVED_POSITION_KEY, listIndex);

                    if (playlist != null)
                    {
                        // The player state and current index are written only when a playlist
                        // exists. commit writes synchronously before onPause returns.
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
            //endregion
        }
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service. The
     * controls are enabled only while the service is on this playlist. Otherwise the seek bar is
     * disabled and the buttons are left unchanged.
     */
    private void bindPlayerControls()
    {
        //region Find views
        seekBar    = (SeekBar) findViewById(R.id.seekbar);
        //endregion

        if (seekBar != null)
        {
            //region Set up seek bar
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The bar's range is the service's duration, and progress uses the same units
                    // as getPosition, so 0..max maps straight onto seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // A null title view means the status has not been drawn since the last reset,
                    // so the now-playing text is pulled from the service.
                    if (titleView == null)
                    {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    //region Schedule seek bar updates
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second polling loop only while the service is playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    //endregion
                }
                else
                {
                    seekBar.setProgress(0);
                }

                //region Seek to user-selected absolute position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(
                        SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek. Programmatic setProgress calls also reach this
                        // method but are ignored. The label follows the drag even when the service
                        // is on another playlist.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                //endregion

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
            //endregion
        }
    }

    /**
     * The pause button shows only if the service is playing this playlist. For example,
     * isPlaying=true while the service is on another list shows the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = (isPlaying && isPlayingPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying) { playButton.setVisibility(View.GONE); }
            else { playButton.setVisibility(View.VISIBLE); }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying) { pauseButton.setVisibility(View.VISIBLE); }
            else { pauseButton.setVisibility(View.GONE); }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a row that is no longer in the adapter, are ignored.
        if (position >= 0)
        {
            playTrack(position);

            // Analytics event
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row's long-press menu. The group id of each entry selects the action in
     * onContextItemSelected, and the item id carries the row position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 opens track info. It is only added when the row has an item, and that
                // item's title becomes the menu header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Set Ringtone menu item
            if (ringtoneMenuEnabled && hasPhoneService())
            {
                // The ringtone entry is offered only on devices with telephony.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = false;
        // The menu item id carries the track position (see menu.add in onCreateItemContextMenu),
        // and the group id selects the action. So a position of 0 is valid and only -1 goes to the
        // superclass.
        int position = item.getItemId();

        if (position != -1)
        {
            result = true;

            // A local copy of the playlist, so every branch below works on the same list even if
            // the field is replaced meanwhile.
            final Playlist playlistRef = playlist;

            switch (item.getGroupId())
            {
                //region Playback
                case 14:
                {
                    // Groups 14 and 15 both play the selected row.
                    playTrack(position);

                    // Analytics event
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                //endregion

                case 15:
                {
                    playTrack(position);

                    // Analytics event
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause applies only when the service is on this playlist and the selected row is
                // its current track.
                case 16:
                {
                    //region Pause playback
                    if (audioService != null)
                    {
                        boolean isPlaylistPlaying =
                            playlistRef != null
                                && playlistRef.isSameAs(audioService.getPlaylist());

                        if (isPlaylistPlaying && playlistRef.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(
                                audioService.getPauseAction(), null,
                                this,
                                audioService.getClass()));
                        }
                    }
                    break;
                    //endregion
                }

                // Stop has the same guard as pause: the same playlist and the current row.
                case 17:
                {
                    //region Stop playback
                    if (audioService != null)
                    {
                        boolean isPlaylistPlaying =
                            playlistRef != null
                                && playlistRef.isSameAs(audioService.getPlaylist());

                        if (isPlaylistPlaying && playlistRef.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(
                                audioService.getStopAction(), null,
                                this,
                                audioService.getClass()));
                        }
                    }
                    break;
                    //endregion
                }

                // Resets the remembered playback position to 0. For the current track of the
                // playing list, the service also seeks to 0. Otherwise only the cache entry is
                // reset, and only when the cache service is bound. The list is redrawn whenever
                // something changed.
                case 18:
                {
                    //region Reset stored playback position
                    if (audioService != null && playlistRef != null)
                    {
                        boolean updateAdapter;

                        if (playlistRef.isSameAs(audioService.getPlaylist())
                            && playlistRef.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setPlaybackPosition(playlistRef.getUri(position), 0);
                            }
                            updateAdapter = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setPlaybackPosition(playlistRef.getUri(position), 0);
                            updateAdapter = true;
                        }
                        else
                        {
                            updateAdapter = false;
                        }

                        //region Update adapter
                        if (updateAdapter)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) { adapter.notifyDataSetChanged(); }
                        }
                        //endregion
                    }
                    break;
                    //endregion
                }

                // Entry point of the permission chain. If settings can already be written, it goes
                // straight to the storage check. Otherwise it asks for the write-settings grant
                // first. Groups 2 and 3 do the same for notification and alarm sounds.
                case 1:
                {
                    //region Set Ringtone
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageThenSet(REQUEST_WRITE_STORAGE_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(REQUEST_WRITE_STORAGE_RINGTONE, position);
                        }
                    }
                    break;
                    //endregion
                }

                case 2:
                {
                    //region Set Notification Sound
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageThenSet(REQUEST_WRITE_STORAGE_NOTIFICATION, position);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(REQUEST_WRITE_STORAGE_NOTIFICATION, position);
                        }
                    }
                    break;
                    //endregion
                }

                case 3:
                {
                    //region Set Alarm Sound
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageThenSet(REQUEST_WRITE_STORAGE_ALARM, position);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(REQUEST_WRITE_STORAGE_ALARM, position);
                        }
                    }
                    break;
                    //endregion
                }

                // Shares one row. The text comes from buildListeningText, with the generic
                // listening text as a fallback. An invalid row or a missing playlist gives an
                // error toast instead.
                case 4:
                {
                    //region Share
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem shareItem = playlist.getItem(position);

                            if (shareItem != null)
                            {
                                String listeningText =
                                    buildListeningText(shareItem);
                                //region If listening text is empty, use the default listening text
                                if (listeningText.length() == 0)
                                {
                                    listeningText =
                                        getString(
                                            R.string.listening_to,
                                            ListeningText.getText(this, themeId));
                                }
                                //endregion

                                intent =
                                    new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    listeningText);
                            }
                            else
                            {
                                // Invalid track position in playlist
                                String message =
                                    getString(R.string.error_could_not_get_selected_item);

                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            String message = getString(R.string.error_no_playlist);

                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) { startActivity(intent); }
                    }
                    break;
                    //endregion
                }

                case 6:
                {
                    //region Track info
                    AudioItem audioItem =
                        ((playlistRef != null) ? playlistRef.getItem(position) : null);
                    if (audioItem != null)
                    {
                        // The progress dialog's prepare step reads this field to start the fetch.
                        // It must be set before showDialog.
                        pendingTrackInfoItem = audioItem;

                        // Show progress, get the track info and dismiss progress when complete
                        showDialog(DIALOG_PROGRESS);
                    }
                    break;
                    //endregion
                }

                // Downloads the row into the cache with autoplay. The bound cache service is
                // called directly. If it is not bound, a DOWNLOAD intent starts it with the URI
                // and an autoplay flag of true. Live streams and non-downloadable items are
                // skipped.
                case 11:
                {
                    //region Download to Cache
                    if (playlistRef != null)
                    {
                        AudioItem audioItem = playlistRef.getItem(position);
                        if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(
                                    "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                cacheIntent.putExtra(
                                    "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI",
                                    audioItem.uri);
                                cacheIntent.putExtra(
                                    "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.AUTOPLAY",
                                    true);

                                startService(cacheIntent);
                            }

                            // Analytics event
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                    //endregion
                }

                // Same as group 11, except the autoplay argument and extra are false.
                case 12:
                {
                    //region Download to Cache without Playback
                    if (playlistRef != null)
                    {
                        AudioItem audioItem = playlistRef.getItem(position);
                        if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(
                                    "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                cacheIntent.putExtra(
                                    "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI",
                                    audioItem.uri);
                                cacheIntent.putExtra(
                                    "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.AUTOPLAY",
                                    false);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                    //endregion
                }

                // Cancelling needs the bound cache service. Without it, this does nothing.
                case 13:
                {
                    //region Cancel Download
                    if (playlistRef != null && cacheService != null)
                    {
                        AudioItem audioItem = playlistRef.getItem(position);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                    //endregion
                }

                // Deletes the cached file for the row, directly or through a DELETE intent when
                // the cache service is not bound.
                case 19:
                {
                    //region Delete Cached File
                    if (playlistRef != null)
                    {
                        AudioItem audioItem = playlistRef.getItem(position);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.delete(audioItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(
                                    "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                cacheIntent.putExtra(
                                    "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI",
                                    audioItem.uri);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                    //endregion
                }

                default:
                {
                    // Unknown group ids go to the base class, like id -1 does.
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }

        return(result);
    }

    /**
     * Builds a "listening to" line from a track's tags. A title with tags gives the title plus a
     * bracketed list joined by ", ". For example, title "T", artist "Ar", album "Al" gives "T (Ar,
     * Al)". Without tags, only the title is used. A shareable item gets its URI appended after a
     * space. An untitled item uses just its URI. The result is always wrapped in the listening_to
     * string.
     */
    private String buildListeningText(AudioItem item)
    {
        String listeningText = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String title  = item.title;
                String artist = item.artist;
                String album  = item.album;
                String year   = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum  = (album  != null) && (album.length() > 0);
                boolean hasYear   = (year   != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    //region Add album info to listening text
                    listeningText = title + " (";

                    if (hasArtist)
                    {
                        listeningText = listeningText + artist;

                        if (hasAlbum)
                        {
                            listeningText = listeningText + ", " + album;
                        }

                        if (hasYear)
                        {
                            listeningText = listeningText + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        listeningText = listeningText + album;

                        if (hasYear)
                        {
                            listeningText = listeningText + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        listeningText = listeningText + year;
                    }

                    listeningText = listeningText + ")";
                    //endregion
                }
                else
                {
                    //region Simply show the title
                    listeningText = title;
                    //endregion
                }

                if (item.isShareableLink())
                {
                    //region Append URL
                    if (listeningText.length() > 0) { listeningText = listeningText + " "; }

                    String url = item.uri;
                    listeningText = listeningText + url;
                    //endregion
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    listeningText = item.uri;
                }
            }
        }

        listeningText =
            getString(
                R.string.listening_to, listeningText);

        return(listeningText);
    }

    /**
     * Called when a metadata fetch finishes, or when a live stream is skipped. It clears the
     * pending fetch and posts to the main thread: it closes the progress dialog, fills the
     * track-info fields from the item and stream metadata, and opens the track-info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata)
    {
        trackInfoTask        = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            Runnable dismissProgress =
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_PROGRESS);

                        // StreamMetadata.empty() is compared by reference, so only that exact
                        // object counts as "no metadata".
                        if (streamMetadata != null
                            && streamMetadata != StreamMetadata.empty())
                        {
                            //region This is the streaming case where there is metadata
                            String newline     = System.getProperty("line.separator");
                            String actualTitle = streamMetadata.getSongTitle();
                            if (actualTitle.length() > 0)
                            {
                                // A non-empty song title is placed two line breaks below the item
                                // title. For example, "Station", a blank line, then "Song".
                                trackInfoTitle = audioItem.title + newline + newline + actualTitle;
                            }
                            else
                            {
                                trackInfoTitle =
                                    audioItem.title;
                            }

                            // A non-zero server status counts as online. The remaining lines show
                            // current and unique listeners, peak, maximum and bitrate, each on its
                            // own line.
                            String authStatus = (streamMetadata.serverStatus != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);

                            trackInfoShoutcast = authStatus + newline +
                                getString(
                                    R.string.metadata_current_listeners,
                                    streamMetadata.currentListeners, streamMetadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                            //endregion
                        }
                        else
                        {
                            //region No stream metadata
                            trackInfoTitle     = audioItem.title;
                            trackInfoShoutcast = "";
                            //endregion
                        }

                        // Artist, album and year are always blank here, so those sections stay
                        // hidden. The description comes from the playlist item.
                        trackInfoArtist      = "";
                        trackInfoAlbum       = "";
                        trackInfoYear        = "";
                        trackInfoDescription = audioItem.description;

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
            handler.post(dismissProgress);
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. If the service holds
     * a different object that isSameAs the new one, the current track's index is copied across. If
     * it belongs to another playlist, the method returns without touching the service.
     */
    private void syncServicePlaylist(Playlist targetList)
    {
        if (audioService != null && targetList != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                if (!serviceList.equals(playlist))
                {
                    //region Targeted playlist is different from the one in the service
                    if (!serviceList.isSameAs(targetList))
                    {
                        // The service is on another playlist, so it keeps that one.
                        return;
                    }

                    //region Get current position in service track list
                    int targetIndex = serviceList.getCurrentIndex();
                    // The service's own index is trusted only if the item at that index really is
                    // the service's current item. Otherwise the current item is looked up in the
                    // new list, by item and then by URI. It becomes -1 if the service has no
                    // current item.
                    if (targetIndex == -1
                        || !AudioItem.areSame(serviceList.getItem(targetIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            targetIndex = targetList.indexOf(audioItem);
                            if (targetIndex == -1)
                            {
                                // Fall back to looking the track up by its file
                                targetIndex = targetList.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            targetIndex = -1;
                        }
                    }
                    //endregion

                    //region Copy current position to target playlist
                    if (targetList.isValidIndex(targetIndex))
                    {
                        targetList.setCurrentIndex(targetIndex);
                    }
                    //endregion
                    //endregion
                }

                //region Copy player state
                targetList.playerState = audioService.getState();
                //endregion
            }

            // The player state is copied when the service has a list. Then the service takes the
            // new list, with its start position reset to 0.
            audioService.setPlaylist(targetList);
            audioService.startPosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns service broadcasts into UI updates. Every broadcast is ignored unless the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingPlaylist())
            {
                if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.STATE_CHANGED"
                    .equals(action))
                {
                    String stateName = intent.getStringExtra(
                        "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.STATE");

                    // A missing or unknown STATE extra makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(stateName))
                    {
                        // Preparing shows the now-playing text and the pause button, stops the
                        // blinking, and resets progress to 0:00.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if (blinkController != null && currentTimeView != null)
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) { seekBar.setProgress(0); }
                            setCurrentTime("0:00");
                            break;
                        }

                        case Stopped:
                        {
                            // The seek bar may have been cleared in onStop, so it is looked up
                            // again before it is reset.
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) { seekBar.setProgress(0); }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkController != null && currentTimeView != null)
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A stopped track blanks the title unless it already shows no_track.
                            if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                            {
                                setStatusText("");
                            }
                            break;
                        }

                        case Playing:
                        {
                            // Playing rebinds the controls, which also restarts the one-second
                            // polling loop.
                            bindPlayerControls();

                            updatePlayPauseButtons(true);

                            if (blinkController != null && currentTimeView != null)
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        case Paused:
                        {
                            updatePlayPauseButtons(false);

                            // Paused shows the play button and makes the current-time label blink.
                            if (blinkController != null) { blinkController.start(); }
                            break;
                        }
                    }

                    // Every state change redraws the list, so the rows can reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.POSITION_CHANGED"
                    .equals(action))
                {
                    if (seekBar != null)
                    {
                        // The seek position defaults to 0 when the extra is missing.
                        int seekPosition =
                            intent.getIntExtra(
                                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.SEEK_POSITION",
                                0);
                        seekBar.setProgress(seekPosition);

                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action))
                {
                    // The local variable shadows the field, so the field is reached explicitly
                    // below. Empty text becomes no_track. For a stopped service, any other text is
                    // replaced by an empty title, unless the title currently shows no_track.
                    String statusText =
                        intent.getStringExtra(
                            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.NOW_PLAYING_TEXT");
                    if (statusText == null || statusText.length() == 0)
                    {
                        statusText = getString(R.string.no_track);
                    }
                    else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (Audio238570.this.statusText != null
                            && !Audio238570.this.statusText.equals(getString(R.string.no_track)))
                        {
                            statusText = "";
                        }
                    }
                    setStatusText(statusText);
                }
                else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.TRACK_CHANGED"
                    .equals(action))
                {
                }
                else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.ERROR"
                    .equals(action))
                {
                    String message =
                        intent.getStringExtra(
                            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.ERROR_MESSAGE");
                    // Error messages replace the title text. An error without a message is
                    // ignored.
                    if (message != null)
                    {
                        setStatusText(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Follows the playlist manager's lifecycle. LOADED and EXPANDED install the new playlist and
     * sync it with the service. NOT_LOADED starts an expansion. An expanding error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238570.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action))
            {
                //region The Playlist Manager has loaded the latest playlist from file
                boolean isViewingCurrentPlaylist =
                    (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))
                    );

                // Get repeat and shuffle modes from settings
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // isViewingCurrentPlaylist is computed above, before the playlist field is
                // replaced, so it compares against the list that was on screen. The new playlist
                // then takes the modes saved in preferences.
                Playlist.PlayOrder playOrder = loadShuffleMode();

                Playlist newPlaylist = Audio238570_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // The manager's static current playlist becomes this screen's playlist object.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    syncServicePlaylist(playlist);

                    // Display the playlist that was just loaded
                    refreshPlaylistView();

                    // Update indicators
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Save the loaded playlist
                    savePlaylistToFile();

                    // When the service had no list or had this one, it takes the new object
                    // directly, so both refer to the same instance.
                    if (isViewingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // After the rebind, a paused session of this playlist makes the time label
                    // blink again.
                    bindPlayerControls();

                    if (audioService != null && isPlayingPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkController != null) { blinkController.start(); }
                    }
                }
                //endregion
            }
            else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
            {
                //region Playlist does not exist - expand it
                expandPlaylist();
                //endregion
            }
            else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238570.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
            {
                //region The Playlist Manager has expanded the playlist - Now load from it
                boolean isViewingCurrentPlaylist =
                    (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))
                    );

                // Get repeat and shuffle modes from settings
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // The expanded playlist is installed like a loaded one. It is not saved here,
                // because the expand intent already asked the manager to save it.
                Playlist.PlayOrder playOrder = loadShuffleMode();

                Playlist newPlaylist = Audio238570_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    syncServicePlaylist(playlist);

                    // Display the playlist that was just loaded
                    refreshPlaylistView();

                    // Update indicators
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (isViewingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Hidden even if no playlist came back, so the progress indicator never sticks.
                hideRefreshAction();
                //endregion
            }
            else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238570.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action))
            {
            }
            else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238570.PlaylistManager.broadcast.ERROR"
                .equals(action))
            {
                // A STATUS extra that is not a PlaylistStatus name makes valueOf throw. Only
                // ERROR_EXPANDING is acted on.
                String statusName = intent.getStringExtra(
                    "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * OFF and unknown values show the repeat icon in the inactive tint. ONE_TRACK shows the
     * repeat-one icon, and ALL_TRACKS the repeat icon, both in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                        tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                        ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                        tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, redraws the indicator and
     * stores the mode's name in the preferences file. Feedback text, when given, shows as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback)
    {
        if (audioService != null) { audioService.setRepeatMode(repeatMode); }
        if (playlist != null) { playlist.repeatMode = repeatMode; }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences =
            getSharedPreferences(MODE_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) { showToast(feedback); }
    }

    /**
     * SEQUENTIAL and unknown values show the shuffle icon in the inactive tint. SHUFFLE only
     * changes the colour to the accent and keeps the current image.
     */
    private void updateShuffleIndicator(Playlist.PlayOrder playOrder1)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch(playOrder1)
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the play order on the local list and the service's list, and shuffles them when
     * switching to SHUFFLE. It then updates the indicator and stores the order in preferences.
     */
    private void setShuffleMode(Playlist.PlayOrder playOrder, String feedback)
    {
        //region Use shuffle setting
        if (playlist != null)
        {
            playlist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE) { playlist.shuffle(); }
        }

        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.playOrder = playOrder;

            // The service's list is shuffled separately only when it does not hold the same tracks
            // as ours, or when we have no list.
            if (playOrder == Playlist.PlayOrder.SHUFFLE
                && ((playlist != null) ? !serviceList.hasSameTracks(playlist) : true))
            {
                serviceList.shuffle();
            }
        }
        //endregion

        //region Update shuffle indicator
        updateShuffleIndicator(playOrder);
        //endregion

        //region Save shuffle mode to shared preferences
        SharedPreferences preferences =
            getSharedPreferences(MODE_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST, playOrder.name());
                editor.commit();
            }
        }
        //endregion

        //region Show shuffle mode feedback if any
        if (feedback != null && feedback.length() > 0) { showToast(feedback); }
        //endregion
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                //region Play
                case R.id.play:
                {
                    // Play hands our playlist to the service and plays its current index, or index
                    // 0 without a playlist, with player type 0.
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent playIntent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                        int trackIndex =
                            (playlist != null) ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra(
                            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.TRACK_INDEX",
                            trackIndex);
                        playIntent.putExtra(
                            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.PLAYER_TYPE",
                            0);
                        startService(playIntent);

                        // Analytics event
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                //endregion

                //region Pause
                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null,
                            this,
                            audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                //endregion

                case R.id.stop:
                {
                    //region Stop
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                    //endregion
                }

                case R.id.prev:
                {
                    //region Go to previous track
                    if (isPlayingPlaylist())
                    {
                        // Previous and next go to the service while it plays this playlist.
                        // Otherwise they only move the local current index and redraw the list.
                        // Without a playlist, an error toast is shown.
                        Intent prevIntent = new Intent(
                            audioService.getPreviousAction(), null,
                            this,
                            audioService.getClass());
                        startService(prevIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();

                        //region Update the display
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                        //endregion
                    }
                    else
                    {
                        String message =
                            getString(
                                R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    break;
                    //endregion
                }

                case R.id.next:
                {
                    //region Next
                    if (isPlayingPlaylist())
                    {
                        // Go to next track
                        Intent nextIntent = new Intent(
                            audioService.getNextAction(), null,
                            this,
                            audioService.getClass());
                        startService(nextIntent);
                    }
                    else if (playlist != null)
                    {
                        // Go to next track
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        //region Update the display
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                        //endregion
                    }
                    else
                    {
                        String message =
                            getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    break;
                    //endregion
                }

                case R.id.indicator_shuffle:
                {
                    //region Toggle shuffle mode
                    Playlist.PlayOrder playOrder = loadShuffleMode();

                    // Toggles between SEQUENTIAL and SHUFFLE, based on the stored value, and shows
                    // a toast.
                    if (playOrder == Playlist.PlayOrder.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
                    //endregion
                    break;
                }

                case R.id.indicator_repeat:
                {
                    //region Toggle repeat mode
                    Playlist.RepeatMode repeatMode = loadRepeatMode();

                    // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                    // OFF, with a toast for each step.
                    switch (repeatMode)
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    //endregion
                    break;
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services this task reads. It is accessed from the
         * background thread.
         */
        Audio238570 activity;

        /**
         * Walks the playlist and corrects each item's cache record. Downloaded entries whose files
         * are missing, or whose storage is unavailable, are marked not saved. Queued items are
         * downloaded when auto-download is on. Stale PLAYING or STREAMING marks are reset to
         * STOPPED. The current item gets PLAYING, STREAMING or PAUSED. It returns whether anything
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // These two settings are read once per run and apply to every item.
                boolean cacheEnabled = CacheSettings.isStorageAvailable();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist, the empty item matches no row, so no row counts as
                    // current.
                    AudioItem currentItem = isCurrentPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record that claims a download is cleared when caching is
                                // unavailable or the file is gone.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isFileCached(uri)))
                                {
                                    activity.cacheService.setSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    // A row marked as playing or streaming that is not the current
                                    // track of the playing list is put back to STOPPED.
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's state mirrors the service: STREAMING or PLAYING
                            // while it plays, depending on whether it streams, and PAUSED when
                            // paused.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the downloaded-file check runs, for every
                    // row.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.cacheService.contains(uri)
                                && activity.cacheService.getItem(uri).downloaded
                                && !(cacheEnabled && activity.isFileCached(uri)))
                            {
                                activity.cacheService.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                changed = false;
            }
            // Boxed because AsyncTask's untyped result is an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a run that was not cancelled and changed something.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
