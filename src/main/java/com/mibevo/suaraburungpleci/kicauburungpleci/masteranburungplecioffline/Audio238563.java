/*
 * An Android activity that lists a set of audio tracks, plays them through a bound AudioService,
 * and lets the user set a track as ringtone, notification or alarm sound, share it, or view its
 * details. The displayed list either comes straight from resource arrays in onCreate or is loaded,
 * expanded and saved by the Audio238563_PlaylistManager service. That service's results arrive as
 * broadcasts, which replace the playlist field and redraw the RecyclerView. Playback state reaches
 * the screen through the playerConnection binding and AudioServiceReceiver broadcasts, which drive
 * the seek bar, time labels, title line, play/pause buttons and a blinking time label while
 * paused. Shuffle and repeat choices persist in SharedPreferences. Setting a sound passes through
 * a write-settings check and a storage-permission check, with pendingRequestCode and
 * pendingPosition carrying the choice across dialogs and callbacks.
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
import android.content.res.Resources;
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
 * Receives clicks on the player controls and, through the PlaylistAdapter callbacks, row taps and
 * long-press menus, so every user action funnels into the methods of this one class.
 */
public class Audio238563 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Menu group ids for the row context menu; onCreateItemContextMenu puts the row position in
     * each item's id, so onContextItemSelected reads the action from getGroupId and the position
     * from getItemId.
     */
    private static final int LIST_CONTEXT_ID_SET_RINGTONE = 1;
    private static final int LIST_CONTEXT_ID_SET_NOTIFICATION = 2;
    private static final int LIST_CONTEXT_ID_SET_ALARM = 3;
    private static final int LIST_CONTEXT_ID_SHARE = 4;
    private static final int LIST_CONTEXT_ID_GET_TRACK_INFO = 6;
    /**
     * Ids passed to showDialog; onCreateDialog builds the dialog for each id once and
     * onPrepareDialog refills it on every show.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_PROGRESS = 3;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so track-info state,
     * the title line and refresh-progress flags survive a configuration change.
     */
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Request codes for the runtime storage permission; each one also tells
     * onRequestPermissionsResult and requestStoragePermission which RingtoneManager type to apply
     * once access is granted.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it is kept
     * apart from 1 to 3 so the two permission flows never share a code.
     */
    private static final int REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS = 50;

    private static boolean firstRun = true;
    /**
     * Shared by every instance because it is static; isParentReachable asks it whether a parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text put on the title line, stored even when the view is missing so it can be saved in
     * the bundle and compared with the no_track string by the receivers.
     */
    private String statusText;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * ARGB values with alpha 0xdf over white, used until applyThemeColors computes theme-based
     * colors; activeColor tints enabled controls and inactiveColor tints the shuffle and repeat
     * indicators when their mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private AudioServiceReceiver audioServiceReceiver; // for broadcasts from AudioService
    private SetRingtoneReceiver ringtoneReceiver; // for broadcasts from service for setting ringtone
    private PlaylistManagerReceiver playlistManagerReceiver; // for broadcasts from the playlist manager
    /**
     * serviceBindRequested is set as soon as bindService is called and serviceBound only when
     * onServiceConnected runs; onStop unbinds when either is true, so a bind still in flight is
     * also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    /**
     * Each flag both decides whether its row menu entry is added and is checked again when the
     * entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true; // true to add the Share action to the menu
    /**
     * The runnable flips currentTimeView between visible and invisible on each call, producing the
     * blinking time label while paused; every place that stops the blinker also forces the label
     * back to VISIBLE so it is never left hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Starts false, so the first blink tick hides the time label and the next one shows it again.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread; showTrackInfo and the asset-info
     * fallback post through it so dialog work runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Filled from the default display in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 means not chosen yet; onCreate fills it from ListeningText, and the share paths use it to
     * pick fallback text when no track name is available.
     */
    int playerTheme = -1;

    // For storage permission request
    private int pendingRequestCode = -1;
    /**
     * Both fields are set together and reset together; -1 in both means no sound-setting request
     * is waiting for a permission answer.
     */
    private int pendingPosition = -1;

    /**
     * Second step of setting a sound. If storage access is already granted it applies the sound at
     * once for the given position; otherwise it asks, first with an explanation dialog when the
     * system says one is due, and the answer arrives in onRequestPermissionsResult, which uses
     * pendingPosition.
     */
    private void requestStoragePermission(int requestCode, final int position)
    {
        // Save the request code and position for request permission result handler
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // OK and Cancel share one listener, so the which argument decides whether to
                // request the permission or drop the pending request.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Passes the saved pendingRequestCode so the result
                                        // handler can tell which sound type was chosen.
                                        ActivityCompat.requestPermissions(Audio238563.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel and any other button fall through to the same reset
                                    // as a back-press cancel, so nothing stays pending.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        Audio238563.this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Permission already held, so the sound is set now with the position passed in; an
            // unknown code does nothing.
            switch (requestCode)
            {
                case REQUEST_CODE_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared so a later permission or settings result cannot replay this request.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file; the answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the
     * latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238563.PlaylistManager.action.LOAD",
                null, Audio238563.this, Audio238563_PlaylistManager.class);
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME",
                "Audio238563_playlist.json");
        // Age limit in milliseconds; onCreate passes 86400000 (24 hours) normally and 0 when track
        // info was open or pending before a restart.
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    // Shows the track info dialog for the given item. If stream metadata is available,
    // it is added to the displayed info.
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // Clearing these first means onSaveInstanceState no longer saves a pending fetch and a
        // later cancel of the progress dialog finds no task to cancel.
        trackInfoTask = null;
        trackInfoItem = null;

        // Everything else is posted, so the dialog calls run on the main thread whatever thread
        // the fetch callback used.
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog appears, so the two
                    // are never shown together.
                    removeDialog(DIALOG_ID_PROGRESS);

                    // Identity comparison with the shared empty instance: no metadata or the empty
                    // one gives a title-only dialog with the stream block blank, which
                    // onPrepareDialog then hides.
                    if (metadata == null || metadata == StreamMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // With an item title "Station" and song title "Song" the dialog title
                        // becomes "Station", two line breaks, then "Song"; an empty song title
                        // leaves just "Station".
                        String cr = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + cr + cr +
                                    metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Builds the stream status block: online when serverStatus is nonzero,
                        // offline when it is 0, followed by lines for current and unique
                        // listeners, peak, maximum and bitrate, each joined by the platform line
                        // separator.
                        trackInfoShoutcast =
                                (metadata.serverStatus != 0 ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + cr +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners,
                                                metadata.uniqueListeners) + cr +
                                        getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners) + cr +
                                        getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners) + cr +
                                        getString(R.string.metadata_bitrate,
                                                metadata.bitrate);
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the info view only when it is set.
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle keeps whatever drawable the button has and only tints it active; sequential and any
     * other value reset the icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.PlayOrder playOrder)
    {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            switch (playOrder)
            {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the play order to the displayed list and to the service's list separately, refreshes
     * the indicator, saves the choice and optionally shows a toast.
     */
    private void setPlaylistMode(Playlist.PlayOrder playOrder, String message)
    {
        if (playlist != null)
        {
            playlist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service may hold a different list from the one displayed, so its play order is set
        // on its own list object.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.playOrder = playOrder;
            // The service list is shuffled only when there is no displayed list or hasSameTracks
            // reports the tracks differ; when it reports a match, only the displayed list's
            // shuffle above is applied.
            if (playOrder == Playlist.PlayOrder.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(playOrder);

        // Same preference file and PLAYLIST_MODE key that loadShuffleMode reads; commit writes
        // synchronously, so an immediate reload sees the new value.
        SharedPreferences prefs = getSharedPreferences(
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }

        // The options-menu paths pass null, so those changes are silent while the indicator taps
        // show a toast.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Picks the icon and tint for each repeat mode: repeat-one icon for ONE_TRACK, plain repeat
     * icon tinted active for ALL_TRACKS, plain icon tinted inactive for OFF or any other value.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The repeat-one drawable is the only visual difference between single-track and
                // all-track repeat.
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service, then the displayed list, the indicator and
     * preferences, in that order, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service gets the mode through its setter rather than a field write, so it applies
        // the mode to its own state.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Builds an OK/Cancel dialog where both buttons call the same listener, which must tell them
     * apart by the which argument; a back-press or outside tap calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // A new dialog is created on each call and is not kept, so showing it again needs another
        // call.
        Dialog dialog = new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create();

        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible; pause appears only when the service is playing and
     * is playing the list on screen, so a different list playing in the background still shows
     * play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // With playing true but the service on another list, showPause is false and the play
        // button stays visible.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);

            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; null gives false, so onPrepareDialog
     * then shows empty metadata instead of starting a fetch.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * One Toast is reused, so rapid taps replace its text instead of queuing several toasts; null
     * or empty messages show nothing.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            // The toast is created with empty text once and filled on each call.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * First step of setting a sound when the app may not change system settings: saves the
     * request, then on OK opens the system screen for this package; onActivityResult continues
     * with requestStoragePermission if access was granted there.
     */
    private void requestWriteSettingsPermission(int requestCode, final int position)
    {
        // Save the request code and the position for later use by onActivityResult
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package: uri makes the system settings screen open on this
                                // app's own entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"));
                                startActivityForResult(intent, REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a connected service or a new list; when the service already holds a
        // list, that list's state is carried over to the new one before hand-over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // When the service list equals the displayed list, the index matching below is
                // skipped and only the state is copied.
                if (!servicePlaylist.equals(playlist))
                {
                    // The service is playing some other list, so it keeps that list and the new
                    // one is not handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is trusted only if the item at it is the item the
                    // service reports as current; otherwise the current item is looked up in the
                    // new list, first as an item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            // Example: the service was on index 3 but its current item sits at
                            // index 5 in the new list, so index becomes 5; if neither lookup
                            // matches, index stays -1.
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An invalid index such as -1 leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the rows drawn from the new list show the
                // right state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every hand-over of a playlist to the service in this class resets startPosition to 0.
            audioService.startPosition = 0;
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear this cache.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets activeColor and inactiveColor and tints all player controls. A value of -1 means no
     * palette swatch yet, so the toolbar theme's foreground color is used instead; with no toolbar
     * theme, activeColor keeps its previous value.
     */
    private void applyThemeColors(int themeSwatchColor)
    {
        // onCreate passes -1, and onToolbarSwatchReady passes the body swatch later, which may
        // also be -1.
        if (themeSwatchColor == -1)
        {
            // Swatch data not available yet, so use theme colors
            int themeId = ThemeAttrs.getAttrResourceId(Audio238563.this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                activeColor = ThemeAttrs.getForegroundColor(
                        ThemeAttrs.createThemeContext(Audio238563.this, themeId));
            }
        }
        else
        {
            activeColor = themeSwatchColor;
        }

        // inactiveColor defaults to activeColor and is derived from it through the toolbar theme
        // only when that theme exists.
        inactiveColor = activeColor;
        int themeId = ThemeAttrs.getAttrResourceId(Audio238563.this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveColor = ThemeAttrs.getInactiveColor(
                    ThemeAttrs.createThemeContext(Audio238563.this, themeId), activeColor);
        }

        ImageView play = (ImageView)Audio238563.this.findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)Audio238563.this.findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)Audio238563.this.findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(activeColor);
        }

        TextView curTime = (TextView)Audio238563.this.findViewById(R.id.time_current);
        if (curTime != null)
        {
            curTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView)Audio238563.this.findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)Audio238563.this.findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators are tinted inactive here whatever their mode; the next
        // updateShuffleIndicator or updateRepeatIndicator call restores the active tint.
        ImageView shuffle = (ImageView)Audio238563.this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)Audio238563.this.findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)Audio238563.this.findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * A negative position, such as -1 for a row no longer in the list, is ignored; otherwise the
     * tapped track starts playing.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu only for a valid position; each added item carries the position
     * as its id and the action as its group, for onContextItemSelected.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                // Track info is offered only when the row has an item; otherwise a generic title
                // is shown and the remaining entries are still added.
                menu.setHeaderTitle(item.title);
                menu.add(LIST_CONTEXT_ID_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only when hasCellularPhone does not rule out telephony;
            // notification and alarm are offered either way.
            if (ringtoneMenuEnabled && hasCellularPhone())
            {
                menu.add(LIST_CONTEXT_ID_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(LIST_CONTEXT_ID_SET_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(LIST_CONTEXT_ID_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(LIST_CONTEXT_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * for ringtones a phone; any failure shows a long toast. Otherwise SetRingtoneService does the
     * work, and its RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
     */
    private void setAsSound(int position, int type)
    {
        // Setting a sound requires that external storage is available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Live streams not allowed
                        Toast.makeText(Audio238563.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Audio238563.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Start a service that does the work of setting the sound
                        Intent intent = new Intent(Audio238563.this, SetRingtoneService.class);
                        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.AUDIO_ITEM",
                                item);
                        // The list's folder is sent along with the item, presumably for the
                        // service to locate the track.
                        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(Audio238563.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio238563.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // External storage is not available, so show a Toast to the user
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(Audio238563.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the position current on the displayed list, then hands the whole list to the service
     * and sends a play intent with the index. Without a connected service only the index changes
     * and nothing plays.
     */
    private void playTrack(final int position)
    {
        // The index is set first so the list handed to the service already points at the chosen
        // track.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // Reads the item through the adapter; recyclerView must already be set up by onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(position);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                // The start position is reset and autoplay turned off before the explicit play
                // intent, so playback starts at the track's beginning.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, Audio238563.this, audioService.getClass());
                intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.TRACK_INDEX",
                        position);
                startService(intent);
                // Clearing the cached view makes the next updateSeekBar call setTrackTitle with
                // the service's new now-playing text.
                trackTitleView = null; // force refresh

                // If not yet bound, binding with the same intent lets onServiceConnected refresh
                // the screen; otherwise the seek bar is refreshed now.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    // Sets the text of the current playback time indicator
    private void setCurrentTime(String text)
    {
        // Lazy lookup and cache like setTotalTime; the same cached view is the one the blinker
        // toggles.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    // Returns a lowercase version of the activity type, with "_event" appended to it.
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any value other than ringtone, notification
     * or alarm throws IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeName(int type)
    {
        String typeName;
        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Returning false keeps the base activity from applying its custom window color here.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The layout must contain the recycler, music_controls stub and control ids that onCreate
     * looks up.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // Update the current time and seek bar position, if a track is playing.
    // If a different list is being played, disable the seek bar.
    private void updateSeekBar()
    {
        // Looked up fresh on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The seek bar is enabled only while the service is playing the list on screen; for
            // another list it is disabled and left as it was.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The duration becomes the bar's maximum, and position uses the same units,
                    // since both are also passed to TimeFormatter.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 means the service does not know the position yet, so the bar and label
                    // show zero.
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
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second progressUpdater only while playing; the updater
                    // reschedules itself until playback stops.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call, so only one is ever attached.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            // Checked again at drag time because the service may have switched
                            // lists since the listener was set; without a match only the label
                            // follows the thumb.
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // Nothing to do
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // Nothing to do
                    }
                });

                // Button state is synced here because this runs on start, on connect and on every
                // Playing broadcast.
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
            else
            {
                // Disabled so the user cannot drag through a track that belongs to a different
                // list.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * statusText is updated before the view lookup, so the text is kept for the bundle even when
     * no title view exists.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    // Starts the playlist manager service, which expands the playlist in the background
    // and sends a broadcast that is handled by the receiver in this activity.
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238563.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio238563_PlaylistManager.class);

        // A template playlist with the saved shuffle and repeat modes and this class as owner is
        // handed to the manager through its static setter before the service starts, so the
        // manager builds on it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio238563/playlist_720670_613285_238563";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playOrder = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist temp = expander.build();
        // The static hand-off must happen before startService, since the manager's work begins
        // after that call.
        Audio238563_PlaylistManager.setCurrentPlaylist(temp);

        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio238563_track_files);
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio238563_track_titles);
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio238563_track_descriptions);
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio238563_track_types);
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME",
                "Audio238563_playlist.json");
        // Asks the manager to save the expanded list to the same file loadPlaylist reads, so a
        // later start can load it.
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        // Shows refresh progress now, or once the menu exists; PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status hides it.
        showRefreshButton();
    }

    // Attaches or updates the list adapter and returns to the saved scroll position
    private void refreshList()
    {
        if (recyclerView != null)
        {
            // The adapter is created once with this activity as click, context-menu and owner
            // callback; later calls just swap in the current playlist.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(Audio238563.this, Audio238563.this, Audio238563.this,
                        playlist, R.layout.audio_list_row_audio238563));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Return to the scroll position the user was viewing
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // listIndex was stored by saveListPosition; 0 when nothing was saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending autoplay starts the first track when the service is stopped, or paused on
            // a different list; the flag is cleared whether or not playback started.
            if (autoPlayPending && playlist != null && audioService != null)
            {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                // Example: service paused on this same list, so nothing starts and the user's
                // paused position is kept.
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                {
                    playTrack(0);
                }
                // Cleared only when the service exists, so a pending autoplay survives until
                // onServiceConnected can act on it.
                autoPlayPending = false;
            }
        }
    }

    // Returns the repeat mode, from the saved preferences if available.
    private Playlist.RepeatMode loadRepeatMode()
    {
        // Reads REPEAT_MODE from the shared preference file, defaulting to OFF; the fallbacks
        // below apply only when that file cannot be opened.
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // Enum valueOf throws IllegalArgumentException if the stored name matches no
            // RepeatMode constant.
            result = Playlist.RepeatMode.valueOf(name);
        }

        // Fallback order: displayed list, then service, then OFF.
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    // Returns the shuffle mode, to see whether the user wants to just play the tracks
    // in list order, or wants the list shuffled and the play order determined randomly.
    private Playlist.PlayOrder loadShuffleMode()
    {
        // Same pattern as loadRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as default;
        // this stored value is the source of truth for the shuffle toggle and menu checks.
        Playlist.PlayOrder result = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.PlayOrder.SEQUENTIAL.name());
            // An unknown stored name makes valueOf throw IllegalArgumentException.
            result = Playlist.PlayOrder.valueOf(name);
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.playOrder;
            }
            else if (audioService != null)
            {
                result = audioService.getPlayOrder();
            }
            else
            {
                result = Playlist.PlayOrder.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores the scroll position for refreshList, plus the list's player state and current index,
     * in this activity's own preferences; does nothing before the layout manager exists.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            // Keep track of which list index, and which track, is playing
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    // Player state and track are written only when a playlist exists; listIndex is
                    // written either way.
                    if (playlist != null)
                    {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Returns true if the service is playing the list being displayed
    private boolean isPlayingThisPlaylist()
    {
        // False whenever either side is null; otherwise it relies on Playlist.isSameAs to decide
        // whether the service list is the displayed one.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 the answer is always true, since Settings.System.canWrite and the runtime
     * write-settings grant exist only from that level.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        // On API 23 and above the user's grant on the system settings screen decides.
        if (Build.VERSION.SDK_INT >= 23)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    // Returns true unless the device is known to have no telephony
    private boolean hasCellularPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, so only a reported PHONE_TYPE_NONE blocks
        // ringtones.
        boolean result = telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * Expands the refresh item's action view when the menu exists; before onCreateOptionsMenu
     * runs, it only records startProgressWhenReady so the menu shows progress once created.
     */
    private void showRefreshButton()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            // The flag is also saved in the bundle, so progress resumes after a configuration
            // change.
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view and clears the deferred flag, so a menu created later does
     * not show progress.
     */
    private void hideRefreshButton()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // Saves the current playlist to internal storage
    private void savePlaylist()
    {
        // The SAVE request names the same file loadPlaylist reads.
        Intent intent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238563.PlaylistManager.action.SAVE",
                null, this, Audio238563_PlaylistManager.class);
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME",
                "Audio238563_playlist.json");
        // Like expandPlaylist, the list goes through the manager's static holder and must be set
        // before startService.
        Audio238563_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds share text: title, then artist, album and year in parentheses when present, then the
     * uri for shareable links. Example: title "Song", artist "A", album "B" gives "Song (A, B)"
     * inside the listening_to string.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String name = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                name = item.title;
                // Only the fields present are listed, comma-separated, so an album alone gives
                // "Song (B)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    name += " (";
                    if (hasArtist)
                    {
                        name += artist;
                        if (hasAlbum) name += ", " + album;
                        if (hasYear) name += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        name += album;
                        if (hasYear) name += ", " + year;
                    }
                    else if (hasYear)
                    {
                        name += year;
                    }
                    name += ")";
                }

                // A shareable link's uri is appended after a space so the recipient gets the
                // address too.
                if (item.isShareableLink())
                {
                    if (name.length() > 0) name += " ";
                    name += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                // A track without a title is named by its uri; with neither, name stays empty
                // inside the listening_to string.
                name = item.uri;
            }
        }

        // The result is always wrapped in listening_to.
        return getString(R.string.listening_to, name);
    }

    // LIFE CYCLE

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters: controls are inflated and wired, the list view is built, saved state is
        // restored, the playlist source is chosen, then ads and colors are applied.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio238563_activity_title);

        // Listen for player button clicks
        ViewStub controlsViewStub = (ViewStub)findViewById(R.id.music_controls);
        // The controls live in a ViewStub that is inflated here; NO_ID keeps the inflated layout's
        // own root id.
        if (controlsViewStub != null)
        {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            controlsViewStub.setInflatedId(View.NO_ID);
            View controls = controlsViewStub.inflate();
            if (controls == null)
            {
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        // Lookups of play and pause are cached in fields, and updatePlayPauseButtons reuses them.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null)
        {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler, since it is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // playerTheme is an instance field, so it is -1 on every new instance and filled here.
        if (playerTheme == -1)
        {
            playerTheme = ListeningText.getDefaultMode(this);
        }

        // True when a fetch was in progress or the info dialog was open before the restart; it
        // makes the playlist load use a zero age limit.
        boolean trackInfoPending = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            // A saved item means the progress dialog was up; showDialog's restored dialog runs
            // onPrepareDialog again, which restarts the fetch from this item.
            trackInfoPending = trackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null)
            {
                // Display the track title for what was playing when configuration changed.
                setTrackTitle(statusText);
            }
            // These flags let the refresh progress and refresh action reappear once the menu is
            // rebuilt.
            startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_EXPANDABLE);
        }

        autoPlayPending = false;
        // Only when the manager is idle does this activity start a load or build the list; if it
        // is busy, its broadcast will deliver the list.
        if (!Audio238563_PlaylistManager.isLoadingOrExpanding(Audio238563.this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio238563_track_types,
                    R.array.Audio238563_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Example: rotating with the info dialog open gives maxAge 0, otherwise 86400000.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ?
                        86400000 : // 24 hours
                        0;
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once, with no service round trip.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Audio238563/playlist_720670_613285_238563";
                pe = pe.fromResources(Audio238563.this,
                        R.array.Audio238563_track_files,
                        R.array.Audio238563_track_titles,
                        R.array.Audio238563_track_descriptions,
                        R.array.Audio238563_track_types);
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.playOrder = loadShuffleMode();
                pe.repeatMode = loadRepeatMode();
                pe.ownerClassName = getClass().getName();
                playlist = pe.build();
                refreshList();
            }
        }
        else
        {
            // Expandability is recomputed only on a fresh start; after a restart the bundle
            // already restored it.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio238563_track_types,
                        R.array.Audio238563_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Puts the refresh progress back if an expansion is still running.
            if (Audio238563_PlaylistManager.isExpanding(Audio238563.this))
            {
                showRefreshButton();
            }
        }

        // Volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        LinearLayout adViewLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The ads container is looked up and handed to AdHelper; a null layout is passed through
        // unchecked.
        AdHelper.attach(Audio238563.this, adViewLayout);

        // Colors
        WindowManager windowMan = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMan.getDefaultDisplay();
        // Read once; -1 is kept when no display is returned.
        if (display != null) displayRotation = display.getRotation();
        // -1 applies theme-based colors until onToolbarSwatchReady supplies a palette color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Any id other than the two known ones goes to the base class.
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_ID_PROGRESS:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch task and clears the pending item,
                // so no info dialog follows; the cancel does nothing once showTrackInfo has
                // already cleared the task.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // If the user dismisses the dialog, cancel the task
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Audio238563.this.removeDialog(DIALOG_ID_PROGRESS);
                        }
                    }
                });
                break;
            case DIALOG_ID_TRACK_INFO:

                LayoutInflater inflater = LayoutInflater.from(Audio238563.this);
                // The info view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog infoDialog = new AlertDialog.Builder(this).
                        setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Closing by OK or cancel clears showingTrackInfo, so the dialog is not
                        // restored after a configuration change.
                        showingTrackInfo = false;
                    }
                }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                dialog = infoDialog;
                break;
            default:
                // Returns the base class's dialog for unknown ids.
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog, after onCreateDialog built the dialog for the first show.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_ID_TRACK_INFO:
                // The info view is filled only while showingTrackInfo is set; a stale restore with
                // the flag cleared shows the view unchanged.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty or null title is replaced by track_has_no_title.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section has a heading, a divider line and a text; all three are shown
                    // when the text is non-empty and hidden with GONE otherwise, so empty sections
                    // take no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artist != null)
                        {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artist != null) artist.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (album != null)
                        {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (album != null) album.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (year != null)
                        {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (year != null) year.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    // The stream status block from showTrackInfo; a plain file or asset leaves it
                    // empty, so the section is hidden.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcast != null)
                        {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog's layout;
                                // trackInfoScrollY is 0 for a new dialog and the saved offset
                                // after a restart.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_ID_PROGRESS:
                // Starting the dialog starts the fetch: live streams fetch stream metadata, assets
                // use a file descriptor and other tracks use their uri, each with a callback bound
                // to this activity and the item.
                if (trackInfoItem != null)
                {
                    final AudioItem item = trackInfoItem;
                    // A live stream whose uri equals lastBadHtml skips the network fetch and shows
                    // empty metadata at once.
                    if (item.type.isLiveStream())
                    {
                        // Only a uri different from lastBadHtml starts a MetadataFetchTask.
                        if (isNewHtml(item.uri))
                        {
                            trackInfoItem = item;
                            final Audio238563_DownloadListener callback = new Audio238563_DownloadListener(this, item);
                            MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                        else
                        {
                            // StreamMetadata.empty() makes showTrackInfo take the title-only
                            // branch.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        // Get size and bitrate from the file
                        trackInfoItem = item;
                        final Audio238563_MetadataCallbackImpl callback = new Audio238563_MetadataCallbackImpl(this, item);
                        // Assets are read through an AssetFileDescriptor; the task field is set
                        // before openFd, so an exception path must clear it again.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try
                            {
                                // Get an asset descriptor to pass to the info task
                                String url = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    // Example: folder "sounds" and uri "a.mp3" open
                                    // "sounds/a.mp3"; an empty or null folder leaves the uri as
                                    // is.
                                    url = folder + "/" + url;
                                } // prepend folder if folder was specified
                                // openFd throws for assets stored compressed in the APK. Any
                                // IOException clears the pending fetch and posts Audio238563_ShowTrackInfoTask
                                // with the item.
                                AssetFileDescriptor descriptor = getAssets().openFd(url);
                                assetTask.execute(descriptor);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio238563_ShowTrackInfoTask(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Non-asset tracks pass their uri straight to FileInfoTask.
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // Task canceled or not started
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Audio238563.this.removeDialog(DIALOG_ID_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share action is always shown in the toolbar with its icon when enabled, else
        // removed; the refresh item is kept only when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

        // refreshMenuItem stays null when the refresh item is removed, which turns later progress
        // calls into deferrals.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Shows progress that was requested before the menu existed.
            if (startProgressWhenReady)
            {
                showRefreshButton();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands off to the base class's three-argument variant with false as the last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;

        // Radio-style submenus are re-checked from saved preferences each time the menu opens, so
        // they match changes made with the indicator buttons.
        if ((item = menu.findItem(R.id.shuffle_mode)) != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // Anything but SEQUENTIAL checks the shuffle-on item.
                int resId = loadShuffleMode() == Playlist.PlayOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                if ((item = subMenu.findItem(resId)) != null)
                {
                    item.setChecked(true);
                }
            }
        }

        if ((item = menu.findItem(R.id.repeat_mode)) != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int resId;
                // OFF and any other value check repeat_mode_off.
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }

                if ((item = subMenu.findItem(resId)) != null)
                {
                    item.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Cases that leave handled false, such as the shuffle items, are also passed to
        // super.onOptionsItemSelected.
        boolean handled = false;

        switch (item.getItemId())
        {

            case R.id.share:
                String name = "";
                // With a loaded service track, the share text uses its now-playing text plus a
                // shareable link; else the displayed list's current item is used.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // The placeholder no_track text is never shared as a track name.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        name = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isShareableLink())
                    {
                        if (name.length() > 0) name += " ";
                        name += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Falls back to the displayed list's current item when the service has no
                    // track.
                    AudioItem current = playlist.getCurrentItem();
                    name = getNowPlayingText(current);
                }

                // With nothing to name, the share text is listening_to filled with the
                // ListeningText for playerTheme.
                String text = name.length() == 0 ?
                        getString(R.string.listening_to, ListeningText.getText(this, playerTheme)) :
                        name;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position first because the list is replaced when the expansion
                // broadcast arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle items call setPlaylistMode silently and, with handled false, also reach
            // the base class.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu apply only when a playlist is loaded.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio238563.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Stop is sent only with a connected service but is marked handled either way.
            case R.id.stop:
                if (audioService != null)
                {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, Audio238563.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        // Anything this switch leaves unhandled goes to the base activity.
        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onClick(View view)
    {
        // Dispatches on the clicked view's id; each branch needs a connected service, except prev
        // and next, which fall back to moving the displayed list's current index.
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Play hands the displayed list to the service and starts from its current index,
                // or index 0 without a list.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The service receives TRACK_INDEX and a PLAYER_TYPE of 0.
                    intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // The service moves to the previous track only if it is playing this list;
                // otherwise just the displayed selection moves and the rows redraw.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // Moves the list's own current index without starting playback.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // MANUAL marks the advance as user-driven.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles against the saved mode, not the button's look, so the indicator and
                // preferences stay in step.
                if (loadShuffleMode() == Playlist.PlayOrder.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode)
                {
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position set by onCreateItemContextMenu; -1 marks an item
        // from another menu.
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Handled groups fall out of the switch and return true; unknown groups return the base
        // result.
        switch (item.getGroupId())
        {
            case LIST_CONTEXT_ID_SET_RINGTONE:
                if (ringtoneMenuEnabled)
                {
                    // The inner break leaves the switch, so with settings access granted only the
                    // storage step runs; without it the write-settings request runs first and
                    // onActivityResult continues to the storage step.
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_CODE_RINGTONE, position);
                        break;
                    }
                    requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
                }
                break;
            case LIST_CONTEXT_ID_SET_NOTIFICATION:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_CODE_NOTIFICATION, position);
                        break;
                    }
                    requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, position);
                }
                break;
            case LIST_CONTEXT_ID_SET_ALARM:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_CODE_ALARM, position);
                        break;
                    }
                    requestWriteSettingsPermission(REQUEST_CODE_ALARM, position);
                }
                break;
            case LIST_CONTEXT_ID_SHARE:
                // Shares the long-pressed row's track, not the one playing, with the same fallback
                // text as the toolbar share.
                if (shareMenuEnabled)
                {
                    Intent shareIntent;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String name = getNowPlayingText(audioItem);
                            // A non-empty name is used as is; an empty one falls back to the
                            // ListeningText.
                            String text = name.length() == 0 ?
                                    getString(R.string.listening_to, ListeningText.getText(this, playerTheme)) :
                                    name;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Marks the row for a fetch and shows the progress dialog, whose onPrepareDialog
            // starts the work for trackInfoItem.
            case LIST_CONTEXT_ID_GET_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_ID_PROGRESS);
                    }
                }
                break;
            // Groups 11 to 19 are not added by onCreateItemContextMenu. Each one checks its own
            // conditions and does nothing when they fail. This group and group 12 queue a remote,
            // non-live track and differ only in the last download argument and the AUTOPLAY extra:
            // true here, false in 12.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // When the cache service is bound it is called directly; otherwise an
                        // intent starts AudioCacheService to do the same.
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.AUTOPLAY",
                                    true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, false);
                            // The break leaves the switch, so no intent is sent when the service
                            // is bound.
                            break;
                        }
                        Intent intent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI",
                                audioItem.uri);
                        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.AUTOPLAY",
                                false);
                        startService(intent);
                    }
                }
                break;
            case 13:
                // Cancelling a download needs a bound cache service; without one nothing happens.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row's track.
            case 14:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause applies only to the row the service is currently playing from this list.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restarts a track from the beginning: the current row also seeks the player to 0, and
            // any row with a cache service has its stored playback position reset.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed;
                    // Only the current row on the list being played gets a live seek.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        changed = true;
                    }
                    else
                    {
                        changed = false;
                    }

                    // Rows redraw only if one of the branches reset a position.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // The inner break skips the delete intent when the cache service is bound.
                        if (cacheService != null)
                        {
                            cacheService.delete(audioItem.uri);
                            break;
                        }
                        Intent intent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI",
                                audioItem.uri);
                        startService(intent);
                    }
                }
                break;
            // Unknown groups return the base class's result, not true.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int defaultBodySwatchColor)
    {
        // -1 means no toolbar swatch, so the controls bar keeps its background; otherwise it takes
        // the toolbar color.
        if (toolbarSwatchColor != -1)
        {
            toolbarColor = toolbarSwatchColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Called even when the toolbar swatch is -1, and -1 there makes applyThemeColors use theme
        // colors.
        applyThemeColors(defaultBodySwatchColor);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The activity title resource doubles as the analytics title.
        return getString(R.string.Audio238563_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Matches the type word used in getEventName.
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared checker whether the parent is reachable for the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        // Parent class names come from a string-array resource.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The play mode is re-read on each start.
        playerType = PodcastPreferences.getPlayMode(this);

        // Connect to the audio service
        if (!serviceBound && !serviceBindRequested)
        {
            // Bound on every start and unbound in onStop; the request flag stops a second bind
            // while this one is pending.
            serviceBindRequested = true;
            Intent intent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.audio.action.START",
                    null, Audio238563.this, AudioService.class);
            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.PLAYER_TYPE",
                    0);
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then syncs the
            // screen and the playlists.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a broadcast listener for changes in the playback service state
        if (audioServiceReceiver == null)
        {
            // One receiver takes all five player broadcasts; registration is paired with
            // unregisterReceiver and a null reset in onStop.
            IntentFilter intentFilter = new IntentFilter("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register listener for setting ringtone
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register listener for playlist manager results
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238563.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238563.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238563.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls right away; if the service is not yet bound this only disables
        // the seek bar until onServiceConnected runs.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The list is saved only when expandable and the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Audio238563_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // A running cache-state pass is cancelled so it does not redraw a stopped screen.
        if (cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Leaves the time label visible so it is not stuck hidden on return.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (serviceBound || serviceBindRequested)
        {
            // Unbinds when the bind was only requested too, so a pending connection is released.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Each receiver field is nulled after unregistering so onStart registers it again.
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

        // Clearing the cached views makes the next updateSeekBar and title update look them up
        // again.
        trackTitleView = null;
        seekBar = null;

        // Clears refresh progress and its deferred flag; a still-running expansion shows progress
        // again on the next onCreate.
        hideRefreshButton();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on every pause keeps the scroll position for the next refreshList.
        saveListPosition();
        // Reset here and set to true in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the system write-settings screen: a granted permission continues to the
        // storage step with the saved choice, a refusal drops it.
        if (requestCode == REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS)
        {
            // Returned from app permission settings, so check whether the user granted the permission
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings)
            {
                // Both values must still be set; a cancelled dialog or earlier result has reset
                // them to -1.
                if (pendingRequestCode != -1 && pendingPosition != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingPosition);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        // The base class still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // On grant, the sound is set for pendingPosition; a denial or empty result, which the
        // platform sends for an interrupted request, does nothing.
        switch (requestCode)
        {
            case REQUEST_CODE_RINGTONE:
                // Only the first result is checked because only one permission is ever requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared for every code, granted or not.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A fetch still running is cancelled so its callback does not open dialogs for a destroyed
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        // The service reference is dropped; onStop has already unbound it.
        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves everything onCreate reads back; the pending item is saved only while a fetch is
        // running.
        super.onSaveInstanceState(outState);

        // A saved item tells onCreate that the progress dialog was up, which also makes it load
        // the list with a zero age limit.
        if (trackInfoItem != null)
        {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read live from the open dialog; otherwise no value is written and
        // onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXTRA_PLAYLIST_EXPANDABLE, playlistExpandable);
        // statusText lets onCreate restore the title line before the service reconnects.
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState); // nothing to do
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists react to a restart: ads refresh and the manager's last status
        // decides what to reload.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            // EXPANDED expands again and SAVED reloads with a 24-hour age limit; any other status
            // does nothing.
            PlaylistStatus status = Audio238563_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // 86400000 milliseconds is 24 hours, the same limit onCreate uses.
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is set only here; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handles playlist manager broadcasts. LOADED and EXPANDED take the list from the manager's
     * static holder, apply the saved repeat and shuffle modes, and push it to the service and the
     * screen; NOT_LOADED falls back to expanding; an ERROR with ERROR_EXPANDING status hides
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String status;
            String action = intent.getAction();

            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238563.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Replace the service's playlist if it has none or is playing this list
                boolean isRadio = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // isRadio is computed against the old displayed list before the field is replaced
                // below, and the saved modes override whatever the loaded file held.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlayOrder playOrder = loadShuffleMode();

                // A null list from the holder leaves the screen unchanged.
                Playlist loaded = Audio238563_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode; // take current repeat mode from user preferences
                    playlist.playOrder = playOrder; // take current play order from user preferences

                    // updateServicePlaylist may decline when the service plays another list; the
                    // isRadio branch below then decides.
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();

                    // When the service had no list or was on the old displayed one, it gets the
                    // new list even where updateServicePlaylist returned early.
                    if (isRadio)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    // A service paused on this list after the reload gets the blinking time label
                    // restarted.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No usable saved list, so it is rebuilt from resources by the manager.
                expandPlaylist();
            }
            else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238563.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same sequence as LOADED, without the save and the pause check, and progress is
                // hidden even when no list arrived.
                boolean isRadio = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlayOrder playOrder = loadShuffleMode();

                Playlist newPlaylist = Audio238563_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode; // take current repeat mode from user preferences
                    playlist.playOrder = playOrder; // take current play order from user preferences

                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (isRadio)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshButton();
            }
            else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238563.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
                // No notification need be sent to user
            }
            else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238563.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                status = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status extra must name a PlaylistStatus constant, otherwise valueOf
                    // throws IllegalArgumentException; only ERROR_EXPANDING has an effect.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result broadcasts; both the success and
     * error branches have empty bodies, so neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) { }
            else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.ERROR"
                    .equals(action)) { }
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
     * Reacts to player broadcasts only while the service is playing the displayed list, so another
     * list's events never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Evaluated per broadcast, so switching lists in the service immediately silences this
            // receiver.
            if (isPlayingThisPlaylist())
            {
                if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.STATE_CHANGED"
                        .equals(action))
                {
                    final String extra = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.STATE");
                    intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.PLAYER_TYPE",
                            0);
                    // The sender must include the STATE extra with a PlaybackState name; a missing
                    // or unknown name makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
                    switch (state)
                    {
                        // A new track is loading: title from the service, pause shown, blinking
                        // stopped, bar and label at zero.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;

                        // The seek bar is looked up again because onStop may have cleared it.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Blanks the title after a stop unless it already shows no_track.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track)))
                            {
                                // Replace an old title with an empty one
                                setTrackTitle("");
                            }
                            break;

                        // A pause keeps the bar where it is and starts the blinking label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) blinker.start();
                            break;

                        // updateSeekBar restarts the once-a-second progress updater and refreshes
                        // the duration.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        default:
                            break;
                    }

                    // Rows redraw after any state change so each row's play indicator follows the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.POSITION_CHANGED"
                        .equals(action))
                {
                    // Position updates are dropped while no seek bar is cached.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.SEEK_POSITION",
                                0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action))
                {
                    String text = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; when the service is stopped and the title
                    // already shows a track, an empty string replaces it.
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        // Replace an old title with an empty one
                        text = "";
                    }
                    setTrackTitle(text);
                }
                else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.TRACK_CHANGED"
                        .equals(action)) { }
                else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.ERROR"
                        .equals(action))
                {
                    // A service error message replaces the title line; a missing message leaves it
                    // unchanged.
                    String errorMessage = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // A connection to the audio service. Used for playing selected tracks.
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through a reference; once connected, the screen is
            // synced and the two playlists reconciled.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.service.get();
            serviceBound = true;

            updateSeekBar();

            // A service already paused at connect time starts the blinking label.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null) blinker.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty one takes the displayed list without starting
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // When both hold the same list, the activity adopts the service's object so
                    // position and state stay shared, and the adapter is repointed to it.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending autoplay starts the first track once a service is available.
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are set from saved preferences, not from the service.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    // A connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // loadCache is called on every connect with this activity's cache file name.
            ServiceBinder binder = (ServiceBinder)service;
            // The cache index file is loaded on every connect.
            cacheService = (AudioCacheService)binder.service.get();
            cacheServiceBound = true;
            cacheService.loadCache("Audio238563_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The cached index is dropped when the cache service goes away.
            cacheServiceBound = false;
            cacheIndex = null;
        }
    };

    // Fields for the services that manage the player and the cache
    private boolean cacheServiceBound;
    /**
     * Null until the cache connection is made; the context-menu cache actions fall back to intents
     * for AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;

    private boolean playlistExpandable; // true if remote source should be periodically reloaded
    private boolean autoPlayPending; // playlist loaded, this is now ready to start playback
    /**
     * Tracks whether a non-configuration instance is being retained across a configuration change.
     */
    private boolean retainingInstance;

    /**
     * Found lazily and cached by onCreate and updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null before the menu is created and whenever the refresh item was removed; progress calls
     * then only set startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Both are saved in the bundle; needRefreshAction decides whether the menu keeps its refresh
     * item.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog is closed; saved so the dialog reopens after a
     * configuration change.
     */
    boolean showingTrackInfo;

    /**
     * Cancelled and cleared in onStop.
     */
    private Audio238563.CacheStateTask cacheStateTask;

    // GUI Fields. Some Views in the GUI need to be found by id
    private SeekBar seekBar;

    /**
     * Cached view lookups; the title and seek bar caches are cleared in onStop so they are found
     * again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;

    /**
     * Filled by showTrackInfo, read by onPrepareDialog, and saved and restored across
     * configuration changes.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    AudioItem trackInfoItem; // track for the info dialog box
    MetadataTask trackInfoTask; // task retrieving the info for the info dialog box
    /**
     * volatile, so a read in isNewHtml sees the latest write from any thread; it is also saved in
     * the bundle.
     */
    volatile String lastBadHtml;
    /**
     * The displayed list; replaced by manager broadcasts or adopted from the service in
     * onServiceConnected, so it can be the same object the service plays.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheCallback cacheIndex;

    /**
     * Background pass over the displayed list that reconciles cache entries with storage and with
     * the service's playback, returning whether anything changed so onPostExecute can redraw.
     */
    final class CacheStateTask extends AsyncTask
    {
        /**
         * Every step reads activity fields through this reference, so it must be assigned before
         * execute.
         */
        Audio238563 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;

            // Without a list or a cache service the pass does nothing and reports no change.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Settings read once per pass: removeStale takes the storage availability and
                // autoDownload allows queued entries to start.
                boolean removeStale = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When the service plays another list, currentItem is AudioItem.empty(), so no
                    // row counts as current.
                    boolean isSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSameList ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;

                    // For each item on the list, update its cache and play state
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            final String url = audioItem.uri;
                            final boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            // Cache download state
                            if (activity.cacheService.contains(url))
                            {
                                CacheItem item = activity.cacheService.getItem(url);

                                // A kept entry keeps its flag only when removeStale is on and its
                                // cache file exists; otherwise setSaved(false) clears it. Entries
                                // not marked keep are left as they are.
                                boolean stale = item.downloaded;
                                if (stale)
                                {
                                    boolean isStale = removeStale && activity.cacheService != null &&
                                            url != null && url.length() > 0 &&
                                            new File(activity.cacheService.getPath(url)).exists();
                                    stale = !isStale;
                                }
                                if (stale)
                                {
                                    activity.cacheService.setSaved(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // Queued entries start downloading when auto download is on, but
                                // only for downloadable, non-live items.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isSameList || !isCurrentItem))
                                {
                                    // A row still marked playing or streaming that is not the
                                    // service's current item on this list is reset to stopped, so
                                    // only one row shows as active.
                                    activity.cacheService.setState(
                                            url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Play state
                            if (isSameList && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setState(url,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(url,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setState(url,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else // no AudioService
                {
                    // Without a service only the kept-file check runs; play states are left as
                    // they are.
                    int size = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            final String url = audioItem.uri;

                            if (activity.cacheService.contains(url))
                            {
                                CacheItem item = activity.cacheService.getItem(url);

                                boolean stale = item.downloaded;
                                if (stale)
                                {
                                    boolean isStale = removeStale && activity.cacheService != null &&
                                            url != null && url.length() > 0 &&
                                            new File(activity.cacheService.getPath(url)).exists();
                                    stale = !isStale;
                                }
                                if (stale)
                                {
                                    activity.cacheService.setSaved(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // No list or no cache service: no change is reported.
                if (activity.playlist != null)
                {
                    AudioCacheService acs = activity.cacheService;
                }
                changed = false;
            }

            // The boxed flag is unboxed in onPostExecute.
            Boolean result = new Boolean(changed);
            return result;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Rows redraw only for a completed, uncancelled pass that changed something, and only
            // while a list view exists.
            final boolean cacheStateChanged = ((Boolean)result).booleanValue();
            if (!isCancelled() && cacheStateChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() { }
    }

    /**
     * Polls the service position once a second while playing and stops rescheduling itself once
     * playback is paused or stopped; updateSeekBar and each Playing state change start it.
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
                    // A position of -1 is passed to the bar unchanged while the label shows 0:00.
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

                    // The next run is scheduled only while playing, so a pause or stop ends the
                    // polling.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

}
