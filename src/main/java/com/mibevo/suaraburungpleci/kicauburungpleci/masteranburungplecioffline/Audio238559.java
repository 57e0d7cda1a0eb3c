/*
 * Drives a screen that lists a fixed set of audio tracks and controls their playback through a
 * bound AudioService. At creation the playlist is either built straight from the Audio238559
 * resource arrays or requested from Audio238559_PlaylistManager. The manager answers with
 * broadcasts, and PlaylistManagerReceiver turns them into the shared playlist field, the adapter
 * contents and the service's playlist. onStart binds the player service and registers three
 * receivers; onStop saves, unbinds and unregisters them, so service-dependent code checks
 * playerService for null first. Player broadcasts update the seek bar, times, title and play/pause
 * buttons. Menus and context menus handle shuffle and repeat, sharing, track info dialogs, cache
 * actions, and saving a track as a ringtone, notification or alarm sound once the needed
 * permissions are granted.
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
 * Audio list activity.
 */

public class Audio238559 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Assigned once in onCreate. playTrack, the receivers and the click handlers call getAdapter()
     * on it directly, so it must exist before any click or broadcast arrives.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean showHint = true;

    /**
     * Group ids for the per-track context menu. onContextItemSelected dispatches on the group id,
     * while the item id of each entry carries the playlist position of the row.
     */
    private final static int RINGTONE_MENU_GROUP = 1;
    private final static int NOTIFICATION_SOUND_MENU_GROUP = 2;
    private final static int ALARM_SOUND_MENU_GROUP = 3;
    private final static int SHARE_MENU_GROUP = 4;

    /**
     * Handled in onContextItemSelected, which applies each of these to the track whose playlist
     * index is the menu item's id.
     */
    private final static int PLAY_LISTENER_GROUP = 14;
    private final static int PLAY_NOTIFIER_GROUP = 15;
    private final static int PAUSE_SELECTED_GROUP = 16;
    private final static int STOP_SELECTED_GROUP = 17;
    private final static int RESET_SELECTED_GROUP = 18;

    /**
     * Cache and info group ids. CACHE_TRACK_INFO_GROUP is added in onCreateItemContextMenu and
     * opens the progress dialog; the others reach cacheService directly or send intents to
     * AudioCacheService.
     */
    private final static int CACHE_TRACK_INFO_GROUP = 6;
    private final static int CACHE_DOWNLOAD_AND_PLAY_GROUP = 11;
    private final static int CACHE_DOWNLOAD_GROUP = 12;
    private final static int CACHE_CANCEL_GROUP = 13;
    private final static int CACHE_DELETE_GROUP = 19;

    /**
     * Request codes passed to ActivityCompat.requestPermissions, and matched again in
     * requestSavePermission and onRequestPermissionsResult to choose the RingtoneManager type for
     * the save.
     */
    private final static int REQUEST_RINGTONE = 1;
    private final static int REQUEST_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_ALARM_SOUND = 3;

    /**
     * Ids for the managed showDialog mechanism. onCreateDialog builds each dialog once, and
     * onPrepareDialog fills the info dialog from the trackInfo fields or starts the metadata fetch
     * for the progress dialog.
     */
    private final static int TRACK_INFO_DIALOG = 2;
    private final static int PROGRESS_DIALOG = 3;

    /**
     * Keep a save request alive across the permission dialog and the system settings screen.
     * pendingRingtoneType actually holds the playlist index of the track, which later goes to
     * saveTrackAs as its first argument. A value of -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Replaced in onStart with the play mode read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean cacheBound;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state and compared against
     * R.string.no_track to decide whether a Stopped broadcast or a new now-playing text should
     * blank the title.
     */
    private String statusText;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * consults it.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG and reused by onPrepareDialog and
     * onSaveInstanceState. It stays null until that dialog has been created once.
     */
    private View trackInfoView;

    /**
     * Contents of the track info dialog. showTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog shows them. A null or empty field
     * hides its heading, separator line and text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is set before showDialog(PROGRESS_DIALOG), cleared
     * when results are shown, on fetch failure, on dialog cancel and in onDestroy, and parcelled
     * into the saved state while still set.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata task for the progress dialog; cancelling the dialog or destroying the
     * activity cancels it with interruption allowed.
     */
    MetadataTask metadataTask;
    /**
     * Compared by isDifferentFromLastHtml and carried through the saved state. volatile makes a
     * write from another thread visible to the main thread without extra locking.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that Audio238559_PlaylistManager must
     * expand. It decides whether onStop saves through the manager and whether onRestart reloads or
     * re-expands.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshTrackList or service connection starts track 0 and clears the
     * flag; onCreate always resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * -1 means no mode chosen yet; onCreate replaces it with ListeningText.getDefaultMode, and the
     * share fallbacks pass it to ListeningText.getText.
     */
    int listeningMode = -1;

    /**
     * Background color for the music controls, taken from onToolbarSwatchReady when it is not -1.
     */
    private int toolbarColor;

    /**
     * Both are recomputed by applyToolbarColors, which onCreate calls. themeColor tints active
     * controls and the enabled shuffle or repeat indicator; tintColor tints the indicators when
     * their mode is off.
     */
    private int themeColor = -536870913;
    private int tintColor = -536870913;

    /**
     * serviceBound becomes true in onServiceConnected and false on disconnect or onStop.
     * serviceStartRequested marks a bindService call already made, so onStart does not bind twice
     * and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * All true here. They gate both the entries added in onCreateItemContextMenu and the matching
     * branches in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean shareActionVisible = true;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it whenever the playlist is
     * expandable, and the saved state carries it.
     */
    private boolean needRefresh;
    /**
     * Remembers that refresh progress was requested before the options menu existed;
     * onCreateOptionsMenu then expands the action and clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Refresh item kept by onCreateOptionsMenu, or null when the item was removed or the menu has
     * not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Flipped on each run of titleBlinker to alternate the current-time label between visible and
     * invisible.
     */
    private boolean titleVisible = false;
    /**
     * A single Toast reused by showMessage, so each new message sets the text of the same toast
     * rather than creating another one.
     */
    private Toast toast = null;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so posted dialog work runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Playlist file name handed to the manager for load, expand and save, so all three operate on
     * the same stored list.
     */
    private static final String AUDIO_FILE = "Audio238559_playlist.json";
    /**
     * File the cache service loads as soon as cacheConnection is connected.
     */
    private static final String CACHE_FILE = "Audio238559_cache.dat";
    /**
     * Path given to every PlaylistExpander built in this class.
     */
    private static final String PLAYLIST_PATH = "Audio238559/playlist_720670_613285_238559";

    /**
     * Keys for the instance-state bundle. onSaveInstanceState writes them and onCreate reads them
     * back, so a key changed on one side must change on the other.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // One day.
    private static final long MAX_PLAYLIST_STALENESS = 86400000L;

    /**
     * Keys in the SHARED_PREFS_NAME file holding the enum name() of the repeat mode and play
     * order; loadRepeatMode and loadPlayOrder read them back with valueOf.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Lower-cases the literal, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for one track. A titled item gives "title (artist, album, year)" with only
     * the non-empty parts: title "Dawn", artist empty, album "Demo" and year empty give "Dawn
     * (Demo)". A shareable link adds " " plus the URI. An untitled item uses its URI alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String app = item.title;

            if (app != null && app.length() > 0) {
                String app2 = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = app2 != null && app2.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses appear only when at least one of artist, album or year is non-empty;
                // each later part is prefixed with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    app += " (";

                    if (hasArtist) {
                        app += app2;

                        if (hasAlbum) {
                            app += ", " + album;
                        }

                        if (hasYear) {
                            app += ", " + year;
                        }
                    } else if (hasAlbum) {
                        app += album;

                        if (hasYear) {
                            app += ", " + year;
                        }
                    } else if (hasYear) {
                        app += year;
                    }

                    app += ")";
                }

                text = app;

                // Only titled items get the link appended; the untitled branch below already uses
                // the URI as the whole text.
                if (item.isShareableLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                // With neither title nor URI the text stays empty.
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The result is always the listening_to format with the built text as its argument, even
        // when that text is empty or the item is null.
        return getString(R.string.listening_to, text);
    }

    /**
     * Saves a track as a ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
     * granted. requestType is the playlist index of the track. If permission is missing, the
     * request is stored and either a rationale dialog or the system prompt follows, and
     * onRequestPermissionsResult finishes the save. If permission is present, the save happens at
     * once and the pending values are cleared.
     */
    private void requestSavePermission(int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = requestType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown only when the system reports that the user declined before;
            // otherwise the system prompt opens directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode rather than the parameter, so the
                                // request carries whatever is still pending when the user taps OK.
                                ActivityCompat.requestPermissions(Audio238559.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request so a later permission
                                // result or settings return cannot save the track.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Dismissing the dialog with back or an outside tap clears the
                                // request just as declining does.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        } else {
            // We already have permission
            switch (requestCode) {
                // Maps the request code to the RingtoneManager type; an unknown code saves nothing
                // but still clears the pending values below.
                case REQUEST_RINGTONE:
                    saveTrackAs(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND:
                    saveTrackAs(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND:
                    saveTrackAs(requestType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared here because no permission callback will follow on this path.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Before Android M there is no runtime check for modifying system settings, so this reports
     * true; from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Asks the user to open the system screen that grants permission to modify settings. The
     * request is stored first, because the answer comes back later in onActivityResult under
     * request code 50, which then continues with requestSavePermission using the stored values.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = requestType;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI makes the settings screen open on this app's own entry.
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(
                                "package:com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"));
                        // 50 is the request code that onActivityResult checks for this round trip.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining or any other button clears the request so a later return from
                        // settings does nothing.
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                cancelListener
        );
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE; dismissal by back or outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager service to load AUDIO_FILE, passing the maximum age in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver. onCreate passes MAX_PLAYLIST_STALENESS normally and 0
     * while track info is being shown or restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238559.PlaylistManager"
                        + ".action.LOAD",
                null,
                this,
                Audio238559_PlaylistManager.class);
        intent.putExtra(
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                        + ".PlaylistManager.extra.FILENAME",
                AUDIO_FILE);
        intent.putExtra(
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                        + ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Puts the current playlist into the list. The first call creates the adapter; later calls
     * swap the playlist into the existing one so the layout manager keeps working. It then scrolls
     * to the row saved by savePlaybackState, and finally honours pendingRefresh.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // setAdapter() calls requestLayout()
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio238559));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore saved list position.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                // Defaults to row 0 when no position was ever saved.
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Start the first track if a refresh asked for it and the player is idle.
            if (pendingRefresh && playlist != null && playerService != null) {
                // && binds tighter than ||, so track 0 starts when the service is stopped, or when
                // it is paused on a different playlist; a service paused on this same list keeps
                // its place.
                boolean samePlaylist = playlist.isSameAs(playerService.getPlaylist());

                if (playerService.isStopped() ||
                        playerService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }

                // Cleared whether or not playback started, so the request fires at most once.
                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads the repeat mode from SHARED_PREFS_NAME, defaulting to OFF when nothing was stored. A
     * stored name that is no longer a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        // Check preferences for a saved value.
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        // If there's no saved value, check the playlist.
        if (mode == null) {
            // Reached only when getSharedPreferences returned null, because the non-null default
            // given to getString keeps mode non-null otherwise; the order is local playlist, then
            // service, then OFF.
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (playerService != null) {
                mode = playerService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as loadRepeatMode for the play order, defaulting to SEQUENTIAL; an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.PlayOrder loadPlayOrder() {
        Playlist.PlayOrder order = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        // Check preferences for a saved value.
        if (prefs != null) {
            order = Playlist.PlayOrder.valueOf(
                    prefs.getString(
                            KEY_PLAYLIST_MODE, Playlist.PlayOrder.SEQUENTIAL.name()));
        }

        // If there's no saved value, check the playlist.
        if (order == null) {
            // As in loadRepeatMode, this fallback runs only without a preferences object.
            if (playlist != null) {
                order = playlist.playOrder;
            } else if (playerService != null) {
                order = playerService.getPlayOrder();
            } else {
                order = Playlist.PlayOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Writes list position and playback state to the activity-private getPreferences file,
     * separate from SHARED_PREFS_NAME. Called from onPause and before a manual refresh, so
     * refreshTrackList can scroll back to the same row. commit writes synchronously before
     * returning.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION (-1) occurs when no row is fully visible, for example when one row is
            // taller than the screen, so the first row is stored instead.
            if (listIndex == RecyclerView.NO_POSITION) {
                // Nothing completely visible, so just get the first one.
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts a full expansion of the playlist from the resource arrays. A fresh playlist carrying
     * the current order and repeat mode is made the manager's current list, then the manager
     * service expands the four arrays and saves to AUDIO_FILE. The result arrives as
     * PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and both collapse the refresh progress
     * started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                        + ".Audio238559.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio238559_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_PATH;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playOrder = loadPlayOrder();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        // Set before startService, so the list is in place by the time the service handles the
        // intent.
        Audio238559_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                        + ".PlaylistManager.extra.FILES_RES_ID", R.array.Audio238559_track_files);
        intent.putExtra(
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                        + ".PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238559_track_titles);
        intent.putExtra(
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                        + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio238559_track_descriptions);
        intent.putExtra(
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                        + ".PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio238559_track_types);
        intent.putExtra(
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                        + ".PlaylistManager.extra.FILENAME", AUDIO_FILE);
        // Tells the manager to write the expanded list to AUDIO_FILE, so the next loadPlaylist can
        // find it.
        intent.putExtra(
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                        + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        expandRefreshAction();
    }

    /**
     * True only when the service is known and holds a playlist that isSameAs the local one. The
     * receivers, buttons and seek bar use it to decide whether service state belongs to this
     * screen.
     */
    private boolean isServicePlayingPlaylist() {
        return playerService != null &&
                playlist != null &&
                playlist.isSameAs(playerService.getPlaylist());
    }

    /**
     * Starts playback of one row. The local index is updated first, the item is taken from the
     * adapter, and with a known service the playlist is handed over with start position 0 and
     * auto-play off before a play intent carries TRACK_INDEX. Without a service only the local
     * index changes.
     */
    private void playTrack(int index) {
        // Update the playlist first.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && playerService != null) {
            // Send playlist to service.
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
            playerService.setAutoPlay(false);

            // Start playing the selected track.
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra(
                    "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                            + ".extra.TRACK_INDEX", index);

            startService(intent);

            // refreshPlayerUi sets the title only while trackTitleView is null, so clearing the
            // cached view makes it show the new track; setTrackTitle looks the view up again.
            trackTitleView = null;

            // After a disconnect playerService can still be set while serviceBound is false, so
            // binding again lets onServiceConnected refresh the UI once the connection returns.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Name of the getSharedPreferences file that holds the repeat and play order keys; list
     * position lives in the activity's own getPreferences file instead.
     */
    private static final String SHARED_PREFS_NAME = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity";

    /**
     * Fills the info dialog fields for one item and shows the dialog. Task state is cleared at
     * once on the calling thread, while the dialog work is posted to handler so it runs on the
     * main thread whichever thread calls. With metadata, the title gains the stream's song title
     * after two line separators, and the stream section lists status, listeners and bitrate.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // Clean up.
        metadataTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The progress dialog is removed first so the info dialog replaces it
                            // rather than stacking on it.
                            removeDialog(PROGRESS_DIALOG);

                            String linesep = System.getProperty("line.separator");

                            // Track info.
                            if (metadata != null && metadata != StreamMetadata.empty()) {
                                String streamTitle = metadata.getSongTitle();

                                // For a stream titled "Radio" whose song title is "Tune", the
                                // dialog title reads "Radio", a blank line, then "Tune"; an empty
                                // song title leaves just "Radio".
                                if (streamTitle.length() > 0) {
                                    trackInfoTitle = item.title + linesep + linesep + streamTitle;
                                } else {
                                    trackInfoTitle = item.title;
                                }

                                // Five lines: online when serverStatus is non-zero and offline
                                // when it is 0, then current and unique listeners, peak listeners,
                                // maximum listeners and bitrate, each through its string resource.
                                trackInfoShoutcast =
                                        (metadata.serverStatus != 0 ?
                                                getString(R.string.metadata_status_online)
                                                : getString(R.string.metadata_status_offline))
                                                + linesep +
                                                getString(R.string.metadata_current_listeners,
                                                        metadata.currentListeners, metadata.uniqueListeners) + linesep +
                                                getString(R.string.metadata_peak_listeners,
                                                        metadata.peakListeners) + linesep +
                                                getString(R.string.metadata_max_listeners,
                                                        metadata.maxListeners) + linesep +
                                                getString(R.string.metadata_bitrate,
                                                        metadata.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }

                            // Artist, album and year are always cleared here, so onPrepareDialog
                            // hides those three sections for any item shown through this method.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            // Resetting the scroll makes a freshly shown dialog start at the top;
                            // onPrepareDialog posts scrollTo with this value.
                            trackInfoScrollY = 0;
                            // Marks the dialog as open for onSaveInstanceState and for onCreate's
                            // choice of load age; the dialog's OK and cancel handlers set it back
                            // to false.
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);
                            isDifferentFromLastHtml(item.uri);
                        }
                    }
            );
        }
    }

    // True if the URI is not the last one whose metadata page was unusable.
    private boolean isDifferentFromLastHtml(String uriString)
    {
        // A null URI counts as not different, so onPrepareDialog shows empty metadata for it
        // instead of starting a fetch.
        return uriString != null && !uriString.equals(lastBadHtml);
    }

    /**
     * Shuffle tints the current icon with themeColor; sequential or any other order resets the
     * shuffle icon and uses the inactive tintColor. A missing indicator view is skipped.
     */
    private void updateShuffleButton(Playlist.PlayOrder playOrder)
    {
        final ImageButton indicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (playOrder) {
                case SHUFFLE:
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a play order to the local playlist, to the service's playlist, to the shuffle
     * indicator and to the stored preference, then shows toastText when it is non-empty. Storing
     * the order means later loadPlayOrder calls, including the shuffle toggle in onClick, return
     * it.
     */
    private void applyPlayOrder(Playlist.PlayOrder playOrder, String toastText)
    {
        if (playlist != null) {
            playlist.playOrder = playOrder;

            // Only switching to shuffle reorders; switching back to sequential just sets the field
            // on the playlist.
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = playerService != null ? playerService.getPlaylist() : null;

        if (p != null) {
            p.playOrder = playOrder;

            // The service's list is shuffled only when there is no local list or hasSameTracks
            // reports a difference, so a list matching the local one shuffled just above is not
            // reshuffled.
            if (playOrder == Playlist.PlayOrder.SHUFFLE &&
                    (playlist != null ? !p.hasSameTracks(playlist) : true)) {
                p.shuffle();
            }
        }

        updateShuffleButton(playOrder);

        SharedPreferences prefs =
                getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, playOrder.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showMessage(toastText);
        }
    }

    /**
     * A toolbarColor of -1 means no swatch color, so the controls keep their current background;
     * titleColor goes on to applyToolbarColors, where -1 means derive the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(titleColor);
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both tinted with
     * themeColor; OFF or anything else shows the repeat icon with the inactive tintColor.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode)
    {
        final ImageView indicator =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    indicator.setColorFilter(
                            ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));

                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and the stored
     * preference, then shows toastText when it is non-empty. The preference is what onClick reads
     * to cycle to the next mode.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatButton(repeatMode);

        SharedPreferences prefs =
                getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showMessage(toastText);
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast is created on first use and
     * shown with the new text.
     */
    private void showMessage(String text)
    {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looked up lazily by setCurrentTime and also used by titleBlinker and the receivers, which
     * skip blinking work while it is still null.
     */
    private TextView currentTimeView;

    /**
     * Keeps the looked-up view cached, so later calls only set text; a layout without time_current
     * makes the call a no-op.
     */
    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private TextView totalTimeView;

    /**
     * Same lazy lookup as setCurrentTime for the total duration label.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Each run toggles the current-time label: visible when titleVisible is true, invisible
     * otherwise, then the flag flips, so consecutive runs alternate. The player receiver starts it
     * on pause and stops it on play, prepare and stop, each stop followed by making the label
     * visible again.
     */
    private BlinkController titleBlinker = new BlinkController(
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (currentTimeView != null) {
                        if (titleVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        titleVisible = !titleVisible;
                    }
                }
            }
    );

    /**
     * statusText is recorded even when the view cannot be found, so onSaveInstanceState and the
     * Stopped and now-playing checks still see the latest title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Updates the seek bar and current time from the service once a second. It reschedules itself
     * only while the service reports playing, so pausing or stopping ends the loop, and onStop
     * nulling seekBar ends it as well. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (playerService != null) {
                if (seekBar != null) {
                    int currentPosition = playerService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Exactly one of play and pause is visible: pause only when playback is running and the
     * service holds this screen's playlist, play in every other case, including playback of a
     * different list.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        final boolean isServicePlaying = isPlaying && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isServicePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isServicePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expands the refresh item to show progress when the menu exists; otherwise the request is
     * remembered in startProgressWhenReady until onCreateOptionsMenu provides the item.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;

        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh progress and drops any request still waiting for the menu.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Recomputes themeColor and tintColor and applies them to the music controls. colorId -1 takes
     * the foreground color of the toolbar_theme attribute's theme, or keeps the current themeColor
     * when that attribute resolves to 0. tintColor starts equal to themeColor and is replaced by
     * the theme's inactive variant when the attribute resolves.
     */
    private void applyToolbarColors(int colorId)
    {
        if (colorId == -1) {
            int colorResId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
            if (colorResId != 0) {
                themeColor = ThemeAttrs.getForegroundColor(ThemeAttrs.createThemeContext(this, colorResId));
            }
        } else {
            themeColor = colorId;
        }

        tintColor = themeColor;
        int themeRes = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            tintColor = ThemeAttrs.getInactiveColor(
                    ThemeAttrs.createThemeContext(this, themeRes), themeColor);
        }

        // Play, pause, prev, next, title and current time use themeColor; the shuffle and repeat
        // indicators start with the inactive tint until updateShuffleButton or updateRepeatButton
        // runs.
        ImageView button = (ImageView) findViewById(R.id.play);

        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);

        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);

        if (text != null) {
            text.setTextColor(themeColor);
        }

        text = (TextView) findViewById(R.id.time_current);

        if (text != null) {
            text.setTextColor(themeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.prev);

        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);

        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);

        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);

        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);

        if (text != null) {
            text.setTextColor(themeColor);
        }
    }

    /**
     * A null TelephonyManager counts as having telephony; a device reporting PHONE_TYPE_NONE does
     * not, which hides the ringtone entry and blocks ringtone saves.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Hands one track to SetRingtoneService to be saved as the given RingtoneManager type. Every
     * precondition failure ends in a long toast: external storage not mounted, no playlist, an
     * invalid index such as -1, a live stream, or a ringtone on a device without telephony. The
     * service reports back through RINGTONE_SET or ERROR broadcasts.
     */
    private void saveTrackAs(int itemIndex, int type)
    {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;

                // isValidIndex guards getItem, so an index cleared to -1 reaches the
                // could-not-get-selected-item toast rather than an exception.
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra(
                                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                                        + ".SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                                        + ".SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra(
                                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                                        + ".SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Returns the localized name for the three RingtoneManager types used in this class; any other
     * type throws IllegalArgumentException, and every call site here passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String typeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Makes the current playlist the manager's current list and asks the manager service to write
     * it to AUDIO_FILE; the PLAYLIST_SAVED reply needs no action. The static must be set before
     * startService so the service saves this list.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                        + ".Audio238559.PlaylistManager.action.SAVE",
                null,
                this,
                Audio238559_PlaylistManager.class);
        intent.putExtra(
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                        + ".PlaylistManager.extra.FILENAME",
                AUDIO_FILE);

        Audio238559_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Aligns the player's playlist with a newly loaded one and hands it to the service.
    private void mergePlayerPlaylist(Playlist newPlaylist)
    {
        // With no service or no new list nothing happens. With a service but no current list, the
        // new list is handed over directly without copying any player state.
        if (playerService != null && newPlaylist != null) {
            Playlist current = playerService.getPlaylist();

            if (current != null) {
                // If the service already holds exactly the local playlist, index alignment is
                // skipped. If it holds a playlist other than newPlaylist, the method returns
                // without touching the service, so the service keeps its own list and no player
                // state is copied.
                if (!current.equals(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only when it points at the item the service
                    // is actually playing. Otherwise that item is looked up in newPlaylist, first
                    // by indexOf and then by URI: a service playing the item at index 4 whose copy
                    // sits at index 2 in newPlaylist gives 2.
                    int playerTrack = current.getCurrentIndex();

                    if (playerTrack == -1 ||
                            !AudioItem.areSame(current.getItem(playerTrack), playerService.getCurrentItem())) {
                        // Find the player's current item in the new list.
                        AudioItem audioItem = playerService.getCurrentItem();

                        if (audioItem != null) {
                            playerTrack = newPlaylist.indexOf(audioItem);

                            if (playerTrack == -1) {
                                playerTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            playerTrack = -1;
                        }
                    }

                    // -1 or any other invalid result leaves newPlaylist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(playerTrack)) {
                        newPlaylist.setCurrentIndex(playerTrack);
                    }
                }

                // The player's state should be reflected in all playlists.
                newPlaylist.playerState = playerService.getState();
            }

            // Reached both after alignment and when the service already held the local list; the
            // start position is always reset to 0.
            playerService.setPlaylist(newPlaylist);
            playerService.startPosition = 0;
        }
    }

    /**
     * Background pass that reconciles the cache records with the playlist and the player. It
     * clears the saved flag of downloaded items whose file is gone, re-queues QUEUED downloads,
     * resets stale PLAYING or STREAMING states and writes the service's live state onto its
     * current item. The activity field must be set before execute because doInBackground
     * dereferences it; onPostExecute redraws the list when anything changed.
     */
    final class CacheStateTask extends AsyncTask
    {
        Audio238559 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;

            if (activity.playlist != null && activity.cacheService != null) {
                // When storage is reported unavailable, fileExists below is false for every item,
                // so every downloaded item loses its saved flag.
                boolean autoPurge = CacheSettings.isStorageAvailable();
                // Queued downloads are restarted only while auto-download is enabled.
                boolean resetQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.playerService != null) {
                    boolean servicePlayingPlaylist =
                            activity.playlist.isSameAs(activity.playerService.getPlaylist());

                    // When the service plays another list, servicePlayingPlaylist is false, so
                    // neither the player-item branch nor the stale-state exemption can apply to
                    // any row.
                    AudioItem serviceItem = servicePlayingPlaylist ?
                            activity.playerService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();
                    changed = false;

                    // The loop checks isCancelled on every step, so cancel(true) from onStop ends
                    // the pass early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uriString = item.uri;
                            boolean isPlayerItem = item.isSameAs(serviceItem);

                            if (activity.cacheService.contains(uriString)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uriString);

                                if (cacheItem.downloaded) {
                                    boolean fileExists =
                                            autoPurge &&
                                                    activity.cacheService != null &&
                                                    uriString != null &&
                                                    uriString.length() > 0 &&
                                                    new File(activity.cacheService.getPath(uriString))
                                                            .exists();

                                    if (!fileExists) {
                                        activity.cacheService.setSaved(uriString, false);
                                        changed = true;
                                    }
                                }

                                // Restore previous state.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A QUEUED item gets a fresh download request only if downloadable
                                // and not a live stream; otherwise a PLAYING or STREAMING record
                                // is reset to STOPPED unless it belongs to the item the service is
                                // playing from this list.
                                if (resetQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Restore queued items.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!servicePlayingPlaylist || !isPlayerItem)) {
                                    activity.cacheService.setState(
                                            uriString, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Sets the displayed state from the service for its current item,
                            // since the record may not have been updated while the service was
                            // still preparing; a stopped service leaves the state untouched.
                            if (servicePlayingPlaylist && isPlayerItem) {
                                // Try to set the displayed state in case the service is still preparing.
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setState(
                                                uriString, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setState(
                                                uriString, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setState(
                                            uriString, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the file check runs; playback states are left
                    // as they are.
                    int n = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uriString = item.uri;

                            if (activity.cacheService.contains(uriString)) {
                                CacheItem s = activity.cacheService.getItem(uriString);

                                if (s.downloaded) {
                                    boolean fileExists =
                                            autoPurge &&
                                                    activity.cacheService != null &&
                                                    uriString != null &&
                                                    uriString.length() > 0 &&
                                                    new File(activity.cacheService.getPath(uriString))
                                                            .exists();

                                    if (!fileExists) {
                                        activity.cacheService.setSaved(uriString, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            // Boxed so it can pass through the untyped AsyncTask result into onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            // A cancelled pass or one that changed nothing leaves the list as is; otherwise every
            // row is rebound to show the new cache states.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio238559_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Asks the shared static checker whether a parent screen can be reached, using the "material"
     * argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent classes come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * cacheService is set by cacheConnection; while it is null, the download and delete context
     * actions send intents to AudioCacheService instead. playerService is set by playerConnection
     * and cleared only in onDestroy.
     */
    private AudioCacheService cacheService;
    private AudioService playerService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver playerReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheStateTask cacheStateTask;

    private ImageButton playButton;
    private ImageButton pauseButton;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to the playlist manager's five broadcasts. LOADED and EXPANDED install the manager's
     * current playlist with the stored repeat mode and play order, merge it with the player and
     * refresh the list and indicators. NOT_LOADED starts an expansion. SAVED needs nothing. ERROR
     * collapses the refresh progress when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                    + ".Audio238559.PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
                // Computed before playlist is replaced below: true when the service has no
                // playlist or holds one matching the list this screen showed until now.
                boolean resetPlayer =
                        playerService != null
                                && (playerService.getPlaylist() == null || playerService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlayOrder playOrder = loadPlayOrder();

                // The manager publishes its result through this static; a null value leaves the
                // screen unchanged.
                Playlist p = Audio238559_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    mergePlayerPlaylist(playlist);

                    refreshTrackList();
                    updateShuffleButton(loadPlayOrder());
                    updateRepeatButton(loadRepeatMode());
                    // Writes the freshly loaded list back through the manager with the repeat mode
                    // and play order just applied.
                    savePlaylist();

                    // Update player after we've shown the list so we can determine the track index.
                    if (resetPlayer) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    // A service paused on this list gets the blinking time label right away rather
                    // than waiting for the next state broadcast.
                    if (playerService != null && isServicePlayingPlaylist() &&
                            playerService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if (("com.mibevo.suaraburungpleci.kicauburungpleci"
                    + ".masteranburungplecioffline.Audio238559.PlaylistManager"
                    + ".broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // Not saved yet, so try to expand.
                expandPlaylist();
            } else if (("com.mibevo.suaraburungpleci.kicauburungpleci"
                    + ".masteranburungplecioffline.Audio238559.PlaylistManager"
                    + ".broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // As for LOADED, this is evaluated against the old playlist before the expanded
                // one replaces it.
                boolean resetPlayer =
                        playerService != null
                                && (playerService.getPlaylist() == null || playerService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlayOrder playOrder = loadPlayOrder();

                Playlist p = Audio238559_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    mergePlayerPlaylist(playlist);

                    refreshTrackList();
                    updateShuffleButton(loadPlayOrder());
                    updateRepeatButton(loadRepeatMode());

                    if (resetPlayer) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }

                // Runs even when the manager produced no playlist, so the refresh progress never
                // stays expanded after an expansion finishes.
                collapseRefreshAction();
            } else if (("com.mibevo.suaraburungpleci.kicauburungpleci"
                    + ".masteranburungplecioffline.Audio238559.PlaylistManager"
                    + ".broadcast.PLAYLIST_SAVED").equals(action)) {
                // Nothing to do.
            } else if (("com.mibevo.suaraburungpleci.kicauburungpleci"
                    + ".masteranburungplecioffline.Audio238559.PlaylistManager"
                    + ".broadcast.ERROR").equals(action)) {
                String errorStatus =
                        intent.getStringExtra("com.mibevo.suaraburungpleci"
                                + ".kicauburungpleci.masteranburungplecioffline"
                                + ".PlaylistManager.extra.STATUS");

                if (errorStatus != null) {
                    // valueOf needs STATUS to hold a PlaylistStatus name; an unknown name throws,
                    // while a missing extra is skipped above.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);

                    switch (status) {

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

    /**
     * Reacts to player broadcasts only while the service holds this screen's playlist, so events
     * from another list, or with no service known, are ignored. Each broadcast updates the title,
     * times, seek bar, buttons or blinking label to match the reported state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isServicePlayingPlaylist()) {
                if (("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                        + ".broadcast.STATE_CHANGED").equals(action)) {
                    String stateExtra = intent.getStringExtra(
                            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                                    + ".extra.STATE");

                    intent.getIntExtra(
                            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                                    + ".extra.PLAYER_TYPE", 0);

                    // valueOf needs the STATE extra to hold a PlaybackState name; a missing or
                    // unknown value throws.
                    switch (AudioService.PlaybackState.valueOf(stateExtra)) {

                        case Preparing:
                            if (playerService != null) {
                                setTrackTitle(playerService.getNowPlayingText());
                            }
                            // Pause is shown while preparing so the user can stop a track that has
                            // not started yet.
                            updatePlayPauseButtons(true);

                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            // The seek bar may have been dropped in onStop, so it is looked up
                            // again before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked on stop unless it already shows the no-track
                            // text.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            refreshPlayerUi();
                            updatePlayPauseButtons(true);

                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;

                        default:
                            break;
                    }


                    // Every state change rebinds all rows so per-row play indicators follow the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                        + ".broadcast.POSITION_CHANGED").equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra(
                                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                                        + ".extra.SEEK_POSITION", 0);

                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                } else if (("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                        + ".broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                    String nowPlayingText =
                            intent.getStringExtra(
                                    "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                                            + ".extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no-track text; a service that is stopped while a real
                    // title is showing gets a blank title, so the next track's name does not
                    // appear before playback starts.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (playerService != null &&
                            playerService.getState() == AudioService.PlaybackState.Stopped &&
                            (statusText != null && !statusText.equals(
                                    getString(R.string.no_track)))) {
                        // Prevent showing the track title before playback starts.
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                } else if (("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                        + ".broadcast.TRACK_CHANGED").equals(action)) {
                    // Nothing to do.
                } else if (("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                        + ".broadcast.ERROR").equals(action)) {
                    String errorMessage =
                            intent.getStringExtra(
                                    "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                                            + ".extra.ERROR_MESSAGE");

                    // A missing message leaves the current title in place.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Registered for both ringtone service results, neither of which needs a response on this
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                    + ".SetRingtoneService.RINGTONE_SET").equals(action)) {
                // Nothing to do.
            } else if (("com.mibevo.suaraburungpleci.kicauburungpleci"
                    + ".masteranburungplecioffline.SetRingtoneService"
                    + ".ERROR").equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Receives the player service. On connect it refreshes the controls and blinks the time label
     * if the service is paused. If the service already holds a matching non-empty list, that
     * object replaces the local playlist so both share one index; an empty or missing list gets
     * the local one. A non-empty different list is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder; service.get() yields the AudioService
            // instance.
            playerService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            refreshPlayerUi();

            if (playerService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && playerService != null) {
                Playlist p = playerService.getPlaylist();

                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }

                } else {
                    // Playlist is not set on player yet.
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    playerService.setAutoPlay(false);
                }

                // Honours a refresh that asked to start track 0 before the service was connected.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleButton(loadPlayOrder());
            updateRepeatButton(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) { serviceBound = false; }
    };

    /**
     * Receives the cache service and immediately loads CACHE_FILE into it; disconnecting also
     * drops nowPlayingPanel.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            cacheService.loadCache(CACHE_FILE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            nowPlayingPanel = null;
        }
    };

    private CacheCallback nowPlayingPanel;

    /**
     * Handles the music control buttons. Play hands the local playlist to the service and plays
     * its current index, or 0 without a playlist. Pause and stop forward to the service. Prev and
     * next use the service only when it plays this list, and otherwise just move the local index
     * and redraw. Shuffle toggles and repeat cycles the stored modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int itemId = view.getId();

            if (itemId == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;

                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    intent.putExtra(
                            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                                    + ".extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                                    + ".extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (playerService != null) {
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
            } else if (itemId == R.id.stop) {
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
            } else if (itemId == R.id.prev) {
                // With no service on this list, only the highlighted row moves and nothing plays.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // The toggle reads the stored order, so it flips relative to the last saved choice
                // rather than the playlist's field.
                if (loadPlayOrder() == Playlist.PlayOrder.SEQUENTIAL) {
                    applyPlayOrder(Playlist.PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    applyPlayOrder(Playlist.PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (itemId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (repeatMode) {

                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;

                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;

                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;

                    default:
                        break;
                }

            }
        }
    }

    /**
     * Replaced by the playlist receiver, by the resource build in onCreate and by
     * onServiceConnected, which can make it the very object the service holds.
     */
    Playlist playlist;
    /**
     * True while the info dialog is open; saved with the instance state and read in onCreate.
     */
    boolean showingTrackInfo;

    /**
     * Saves the dialog and status state that onCreate restores. The dialog's scroll position is
     * read only while it is showing and its view exists; otherwise no scroll value is stored and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outstate)
    {
        super.onSaveInstanceState(outstate);
        // A fetch still in progress is parcelled so a recreated activity counts it as restoring
        // track info.
        if (pendingTrack != null) {
            outstate.putParcelable(GETTING_TRACK_INFO, pendingTrack);
        }

        outstate.putString(LAST_BAD_HTML, lastBadHtml);
        outstate.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(
                            R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outstate.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outstate.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outstate.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outstate.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outstate.putString(TRACK_INFO_YEAR, trackInfoYear);
        outstate.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outstate.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outstate.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outstate.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outstate.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outstate.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the player service once, registers the three receivers and refreshes the controls.
     * Each receiver is registered only while its field is null, and onStop unregisters it and
     * nulls the field, so registrations stay paired across repeated start and stop cycles.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);

        // Guards against a second bind while an earlier one is still pending or connected.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent(
                    "com.mibevo.suaraburungpleci.kicauburungpleci"
                            + ".masteranburungplecioffline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(
                    "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                            + ".extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (playerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                            + ".broadcast.STATE_CHANGED");

            intentFilter.addAction(
                    "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                            + ".broadcast.NOW_PLAYING_TEXT_CHANGED");

            intentFilter.addAction(
                    "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                            + ".broadcast.POSITION_CHANGED");

            intentFilter.addAction(
                    "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                            + ".broadcast.TRACK_CHANGED");

            intentFilter.addAction(
                    "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                            + ".broadcast.ERROR");

            // CATEGORY_DEFAULT is added to each filter here.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playerReceiver = new AudioServiceReceiver();

            if (playerReceiver != null) {
                registerReceiver(playerReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                            + ".SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                    "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                            + ".SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                            + ".Audio238559.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                            + ".Audio238559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                            + ".Audio238559.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                            + ".Audio238559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"
                            + ".Audio238559.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Uses any playerService left from a previous start, so the controls can show state before
        // the new connection completes.
        refreshPlayerUi();
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. Controls are
     * enabled only when the service holds this playlist; otherwise the seek bar is disabled and
     * everything else is left as it was. A loaded track sets the bar's maximum to its duration,
     * and -1 for position or duration shows "0:00".
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (playerService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (playerService.hasTrack()) {
                    seekBar.setMax(playerService.getDuration());

                    // The title is set only when no title view is cached yet, which playTrack and
                    // onStop arrange by clearing trackTitleView.
                    if (trackTitleView == null) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    int currentPosition = playerService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = playerService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second progress loop; it stops by itself when playback
                    // stops.
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags count. A drag seeks the service only while it plays this
                        // list, but the time label follows the thumb in either case.
                        if (fromUser && playerService != null) {
                            if (isServicePlayingPlaylist()) {
                                playerService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position on every pause so refreshTrackList can return to it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Releases what onStart acquired and stores an expandable playlist. Saving is skipped while
     * the manager is already saving or expanding. The cached title view and seek bar are dropped,
     * which also stops the progress loop and forces fresh lookups on the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio238559_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Unbinds when a bind was only requested too, since bindService was already called for it;
        // both flags then return to false.
        if (serviceBound || serviceStartRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        collapseRefreshAction();
    }

    /**
     * Cancels any info fetch and forgets the service so late callbacks see no player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrack = null;
        playerService = null;
    }

    /**
     * Builds the options menu. The share item is pinned to the toolbar or removed according to
     * shareActionVisible. The refresh item is kept only when needRefresh is set, and a progress
     * request made before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem menuItem =
                    menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh option is kept only if needed.
        if (needRefresh) {
            // Keeping the item lets expandRefreshAction and collapseRefreshAction reach it later.
            refreshMenuItem =
                    menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Fills the managed dialogs before each showing. The info dialog gets its title, or the
     * no-title text, plus five optional sections, each hidden with its heading and line when
     * empty. The progress dialog starts the fetch for pendingTrack: stream metadata for live
     * streams, asset or file info otherwise. Without a pending track the dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(
                                getString(R.string.track_has_no_title));
                    }
                }

                // Artist.
                View heading =
                        trackInfoView.findViewById(
                                R.id.artist_heading);

                View separator =
                        trackInfoView.findViewById(
                                R.id.artist_line);

                textView =
                        (TextView) trackInfoView.findViewById(
                                R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album.
                heading = trackInfoView.findViewById(R.id.album_heading);
                separator = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year.
                heading = trackInfoView.findViewById(R.id.year_heading);
                separator = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast data.
                heading =
                        trackInfoView.findViewById(
                                R.id.shoutcast_heading);

                separator =
                        trackInfoView.findViewById(
                                R.id.shoutcast_line);

                textView =
                        (TextView) trackInfoView.findViewById(
                                R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description.
                heading =
                        trackInfoView.findViewById(
                                R.id.description_heading);

                separator =
                        trackInfoView.findViewById(
                                R.id.description_line);

                textView =
                        (TextView) trackInfoView.findViewById(
                                R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll happens after layout; the saved offset is
                            // restored only when a description section is shown.
                            scrollView.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            final AudioItem item = pendingTrack;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URI equals lastBadHtml is not fetched again; the dialog shows
                    // the track with empty metadata at once.
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingTrack = item;

                        MetadataFetchTask task = new MetadataFetchTask(new Audio238559_DownloadListener(this, item));
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrack = item;

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(new Audio238559_MetadataCallbackImpl(this, item));
                        metadataTask = task;

                        try {
                            String assetPath = item.uri;
                            // A non-empty playlist folder prefixes the asset path: folder "songs"
                            // and URI "a.mp3" open "songs/a.mp3"; a null or empty folder opens the
                            // URI as is.
                            String playlistPath = (playlist != null) ? playlist.folder : null;

                            if (playlistPath != null &&
                                    !"".equals(playlistPath)) {
                                assetPath = playlistPath + "/" + assetPath;
                            }

                            // openFd throws IOException when the asset cannot be opened, for
                            // example when it is missing; the catch below then clears the fetch
                            // state and still posts an info task for the item.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            // Clean up.
                            metadataTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Audio238559_ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(new Audio238559_MetadataCallbackImpl(this, item));
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }

                }
            } else if (handler != null) {
                // Posted so the dialog is removed after the current prepare call returns.
                handler.post(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        }
                );
            }
        }
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus to match the stored modes, so the
     * menu always opens showing the saved choice; an unknown repeat mode checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.PlayOrder playOrder = loadPlayOrder();
                int itemId = playOrder == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                menuItem = subMenu.findItem(itemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int itemId;

                switch (repeatMode) {

                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                menuItem = subMenu.findItem(itemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the row position as its item id and
     * the action as its group id, which onContextItemSelected decodes. An invalid position adds
     * nothing. The ringtone entry appears only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CACHE_TRACK_INFO_GROUP,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU_GROUP, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_SOUND_MENU_GROUP, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(ALARM_SOUND_MENU_GROUP, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(SHARE_MENU_GROUP, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Handles toolbar and overflow items. Share prefers the service's now-playing text, ignoring
     * the no-track text, and adds a shareable link; otherwise it describes the local current item.
     * The shuffle items leave handled false so super still receives them, and the repeat items
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled;

        switch (menuItem.getItemId()) {
            // Toolbar item.
            case R.id.share: {
                String whatToPlay = "";

                if (playerService != null && playerService.hasTrack()) {
                    String nowPlaying = playerService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        whatToPlay = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item = playerService.getCurrentItem();

                    if (item != null && item.isShareableLink()) {
                        if (whatToPlay.length() > 0) {
                            whatToPlay += " ";
                        }
                        whatToPlay += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    whatToPlay = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Empty text falls back to the listening_to format with the ListeningText for
                // listeningMode.
                String shareText = whatToPlay.length() == 0
                        ? getString(R.string.listening_to, ListeningText.getText(this, listeningMode))
                        : whatToPlay;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.stop:
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }

                handled = true;
                break;
            // Overflow item.
            case R.id.refresh:
                // The row position is saved first so the list returns to it once the expanded
                // playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                applyPlayOrder(
                        Playlist.PlayOrder.SHUFFLE,
                        null
                );
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                applyPlayOrder(
                        Playlist.PlayOrder.SEQUENTIAL,
                        null
                );
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null
                    );
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null
                    );
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null
                    );
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // super sees only items this switch did not handle.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean handled;

        // The item id is the track position set in onCreateItemContextMenu; -1 goes to super.
        int itemIndex = menuItem.getItemId();

        // Each save entry first needs permission to modify settings on Android M and later, then
        // the storage permission; both routes end in saveTrackAs with itemIndex as the track.
        if (itemIndex != -1) {
            switch (menuItem.getGroupId()) {
                case RINGTONE_MENU_GROUP:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(REQUEST_RINGTONE, itemIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, itemIndex);
                        }
                    }
                    break;

                case NOTIFICATION_SOUND_MENU_GROUP:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(REQUEST_NOTIFICATION_SOUND, itemIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, itemIndex);
                        }
                    }
                    break;

                case ALARM_SOUND_MENU_GROUP:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(REQUEST_ALARM_SOUND, itemIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_SOUND, itemIndex);
                        }
                    }
                    break;

                case SHARE_MENU_GROUP:
                    if (shareMenuEnabled) {
                        Intent intent;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemIndex);

                            if (item != null) {
                                String whatToPlay = buildNowPlayingText(item);
                                String shareText = whatToPlay.length() == 0
                                        ? getString(R.string.listening_to,
                                        ListeningText.getText(this, listeningMode))
                                        : whatToPlay;

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                            intent = null;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }

                    }
                    break;

                // Stores the track and opens the progress dialog, whose onPrepareDialog starts the
                // matching info fetch.
                case CACHE_TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);

                        if (item != null) {
                            item.type.isLiveStream();
                            pendingTrack = item;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;

                case CACHE_DOWNLOAD_AND_PLAY_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);

                        // Live streams and non-downloadable items are skipped; without a bound
                        // cache service the download goes out as an intent with AUTOPLAY true.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.mibevo.suaraburungpleci.kicauburungpleci"
                                                + ".masteranburungplecioffline"
                                                + ".AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );

                                intent.putExtra(
                                        "com.mibevo.suaraburungpleci.kicauburungpleci"
                                                + ".masteranburungplecioffline"
                                                + ".extra.FROM_URI", item.uri);
                                intent.putExtra(
                                        "com.mibevo.suaraburungpleci.kicauburungpleci"
                                                + ".masteranburungplecioffline"
                                                + ".extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case CACHE_DOWNLOAD_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);

                        // Same as download-and-play, but with auto-play off.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mibevo.suaraburungpleci.kicauburungpleci"
                                                + ".masteranburungplecioffline"
                                                + ".AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );

                                intent.putExtra(
                                        "com.mibevo.suaraburungpleci.kicauburungpleci"
                                                + ".masteranburungplecioffline"
                                                + ".extra.FROM_URI", item.uri);
                                intent.putExtra(
                                        "com.mibevo.suaraburungpleci.kicauburungpleci"
                                                + ".masteranburungplecioffline"
                                                + ".extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CACHE_CANCEL_GROUP:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(itemIndex);

                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case PLAY_LISTENER_GROUP:
                    playTrack(itemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case PLAY_NOTIFIER_GROUP:
                    playTrack(itemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the selected row is the current track of the list
                // the service is playing.
                case PAUSE_SELECTED_GROUP:
                    if (playerService != null && playlist != null &&
                            playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                    }
                    break;

                case STOP_SELECTED_GROUP:
                    if (playerService != null && playlist != null &&
                            playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                    }
                    break;

                // Resets the selected track's stored position to 0; the current track of the
                // service's list is also sought to 0. Without a cache service only that
                // current-track case applies, and the rows are redrawn only when something
                // changed.
                case RESET_SELECTED_GROUP:
                    if (playerService != null && playlist != null) {
                        boolean updateAdapter;

                        if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            playerService.startPosition = 0;
                            playerService.setAutoPlay(false);
                            playerService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(itemIndex), 0);
                            }

                            updateAdapter = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(itemIndex), 0);
                            updateAdapter = true;
                        } else {
                            updateAdapter = false;
                        }

                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case CACHE_DELETE_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);

                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.delete(item.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mibevo.suaraburungpleci.kicauburungpleci"
                                                + ".masteranburungplecioffline"
                                                + ".AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "com.mibevo.suaraburungpleci.kicauburungpleci"
                                                + ".masteranburungplecioffline"
                                                + ".extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to super, bypassing the handled flag below.
                    return super.onContextItemSelected(menuItem);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Inflates the music controls, wires the buttons, sets up the list and restores saved state.
     * It then either builds the playlist directly from resources or asks the manager to load it,
     * and finally sets the volume stream, attaches ads, records the rotation and applies the
     * toolbar colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio238559_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);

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

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listeningMode == -1) {
            listeningMode = ListeningText.getDefaultMode(this);
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // True when a fetch was in progress or the info dialog was open at save time.
            restoringTrackInfo = pendingTrack != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        // A new activity never auto-starts track 0 on its first list refresh.
        pendingRefresh = false;

        // If the manager is busy, its broadcast will deliver the playlist; the flags are
        // recomputed only on a fresh start, since a restored bundle already provided them, and a
        // running expansion shows refresh progress.
        if (!Audio238559_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio238559_track_types,
                    R.array.Audio238559_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // A normal start passes MAX_PLAYLIST_STALENESS, one day; an open or restoring info
                // dialog passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? MAX_PLAYLIST_STALENESS : 0L);
            } else {
                // A non-expandable list is built here from the four resource arrays without the
                // manager and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_PATH;
                Playlist.PlaylistExpander resources = expander.fromResources(this,
                        R.array.Audio238559_track_files, R.array.Audio238559_track_titles,
                        R.array.Audio238559_track_descriptions, R.array.Audio238559_track_types);
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.playOrder = loadPlayOrder();
                resources.repeatMode = loadRepeatMode();
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio238559_track_types, R.array.Audio238559_track_files);
            }

            if (Audio238559_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    /**
     * Creates each managed dialog once. The info dialog inflates trackInfoView, and both its OK
     * button and cancel clear showingTrackInfo. The progress dialog is indeterminate, and
     * cancelling it cancels the running fetch and removes the dialog so the next showDialog
     * creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // With no task running, cancel leaves the state and dialog as they are.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Code 50 is the return from the settings screen opened by requestWriteSettingsPermission. The
     * result code is not used; the permission is checked again, and the stored save continues only
     * when both pending values are set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestSavePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Finishes a save after the storage prompt. The track is saved only when the first result is
     * granted; an empty result array saves nothing. The pending values are cleared in every case,
     * including unknown codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAs(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAs(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAs(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Only an expandable playlist is reloaded. EXPANDED status starts a new expansion, SAVED
     * reloads within the one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio238559_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_STALENESS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() { }

}
