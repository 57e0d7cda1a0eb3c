/*
 * An activity that lists the tracks of one playlist in a RecyclerView above a bar of play, pause,
 * previous, next, shuffle and repeat controls, and drives playback through a bound AudioService.
 * onCreate either asks Audio238560_PlaylistManager to load an expandable playlist or builds the
 * playlist at once from resource arrays. The manager answers by broadcast, and
 * PlaylistManagerReceiver installs the result, syncs it into the service and redraws the list.
 * onStart binds the service and registers the three receivers, and onStop undoes both, so UI
 * updates from broadcasts only arrive between those two calls. Shuffle and repeat choices persist
 * in shared preferences, and ringtone requests and track-info lookups carry their state across
 * dialogs, permission prompts and activity recreation in pending fields.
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
 * Acts as its own click, row-click and row-context-menu listener, so onCreate and refreshList can
 * pass this for all three roles.
 */
public class Audio238560 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener{

    /* Player variables */
    private Playlist playlist;
    /**
     * Stays null until playerConnection connects and is set back to null in onDestroy; almost
     * every use checks it first, and with no service the controls only change the local playlist
     * or do nothing.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrack binds
     * again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set when cacheConnection connects and cleared when it disconnects; cacheService itself is
     * what the other code tests for null.
     */
    private boolean cacheBound;
    private AudioCacheStore cacheStore;
    /**
     * A running cache sync task, which onStop cancels and clears so it cannot outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The three receivers are created and registered in onStart only while null, and onStop
     * unregisters them and nulls them again, so a repeated onStart never registers a receiver
     * twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Looked up again on each updateSeekBar call and nulled in onStop; progressUpdater and the
     * service broadcasts only touch it while it is non-null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;
    private static boolean enabled = true;
    /**
     * When true, the next refreshList or service connection starts track 0 and then resets it, so
     * one refresh triggers playback at most once; onCreate resets it to false.
     */
    private boolean needsRefresh;
    /**
     * Set true when a configuration-change instance is retained and false again in onPause.
     */
    private boolean retaining;
    /**
     * The show flags gate which entries onCreateItemContextMenu adds and which share action the
     * options menu keeps; onContextItemSelected checks the same flag again before acting on groups
     * 1 to 4.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareContext = true;
    private boolean showShareOption = true;
    /**
     * Whether the playlist comes from the playlist manager, not straight from resources; it
     * decides whether onStop saves the playlist and onRestart reloads it, and it survives
     * recreation through saved state.
     */
    private boolean playlistExpandable;

    /* Dialog constants */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_WAIT_DIALOG = 3;

    /* Request constants */
    private static final int REQ_WRITE_SETTINGS = 50;

    /* Share vars */
    int listeningMode = -1;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing, saved as
     * "StatusText" and compared with the no_track string when playback stops.
     */
    private String trackTitle;

    /* Track info vars */
    boolean showingTrackInfo;
    /**
     * The metadata task now running for the wait dialog; cancelling the wait dialog or destroying
     * the activity cancels it with interruption and drops the reference.
     */
    MetadataTask trackInfoTask;
    /**
     * Texts for the info dialog sections, filled by showTrackInfo and read by onPrepareDialog; a
     * null or empty value hides that section with its heading and divider.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll of the description in the info dialog, captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; it is set before the wait dialog is shown, parcelled
     * into saved state so a recreated activity can fetch again, and cleared once info is shown or
     * the wait is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Compared by isNewBadHtml to skip a metadata fetch for a uri that matches it; volatile so a
     * write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * The inflated info dialog layout, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;
    /* Events and playlist related vars */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Pending ringtone request: type 1 ringtone, 2 notification, 3 alarm, and the playlist row; -1
     * in either means none, and every outcome of the permission flow resets both to -1.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Created in onCreate; savePosition reads the first fully visible row from it and refreshList
     * scrolls it back.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so repeated shuffle or repeat toggles update the same toast
     * text.
     */
    private Toast toast = null;
    /**
     * ARGB white with alpha 0xDF as a start value; applyColors replaces it with the theme or
     * toolbar swatch colour. controlColor marks active controls, and tintColor marks inactive
     * shuffle and repeat indicators.
     */
    private int controlColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * True once bindService has been called, even before the connection arrives; onStart skips a
     * second bind while it is set, and onStop unbinds when it or serviceBound is true.
     */
    private boolean bindRequested = false;

    /* Action bar items */
    private MenuItem refreshItem;
    private boolean refreshSpinner;
    private boolean needRefreshAction;

    /**
     * The swatch colour last painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Display rotation captured in onCreate; -1 means no display was found.
     */
    private int rotation = -1;
    /* Toggles the current time label on every tick while playback is paused */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * The blink runnable shows the label when this is true and hides it when false, then flips it;
     * starting from false, the first tick hides the label, the second shows it, and so on.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on that thread, which showTrackInfo and the dialog error paths rely on.
     */
    private final Handler handler = new Handler();

    /**
     * Set in onCreate; playTrack, the receivers and several click paths dereference it without a
     * null check, so they must only run after onCreate.
     */
    protected RecyclerView recyclerView;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * -1 means the swatch supplied no colour. A luminance colour paints the music control bar, and
     * the population colour goes to applyColors, which treats -1 as "use the toolbar theme's
     * foreground".
     */
    @Override
    protected void onToolbarSwatchReady(int maxLuminanceColor, int maxPopulationColor) {
        if (maxLuminanceColor != -1) {
            toolbarColor = maxLuminanceColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(maxPopulationColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the share text for one item as "title (album, year, artist) uri", leaving out any
     * missing part and its comma. For example, title "A", no album, year "2010" and artist "B"
     * give "A (2010, B)". A shareable link adds its uri after a space, an item with no title falls
     * back to its uri alone, and a null item gives an empty label. The result is always passed
     * through the listening_to string.
     */
    private String trackLabel(AudioItem item) {
        String label = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                label = item.title;

                String albumTitle  = item.album;
                String albumYear   = item.year;
                String artistTitle = item.artist;
                boolean hasAlbum  = false;
                boolean hasYear   = false;
                boolean hasArtist = false;

                if (albumTitle != null && albumTitle.length() > 0) {
                    hasAlbum = true;
                }

                if (albumYear != null && albumYear.length() > 0) {
                    hasYear = true;
                }

                if (artistTitle != null && artistTitle.length() > 0) {
                    hasArtist = true;
                }

                // The brackets are only added when at least one of album, year or artist is
                // non-empty, so a bare title stays as it is.
                if (hasAlbum || hasYear || hasArtist) {
                    label = label + " (";

                    if (hasAlbum) {
                        label = label + albumTitle;

                        if (hasYear) {
                            label = label + ", " + albumYear;
                        }

                        if (hasArtist) {
                            label = label + ", " + artistTitle;
                        }
                    } else if (hasYear) {
                        label = label + albumYear;

                        if (hasArtist) {
                            label = label + ", " + artistTitle;
                        }
                    } else if (hasArtist) {
                        label = label + artistTitle;
                    }

                    label = label + ")";
                }

                if (item.isShareableLink()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }

                    label = label + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                label = item.uri;
            }
        }

        return (getString(R.string.listening_to, label));
    }

    /**
     * Asks for or sets the file as a ringtone/notification/alarm sound.
     *
     * @param type The request code: 1 ringtone, 2 notification, 3 alarm.
     * @param position The index of the file in the playlist.
     */
    private void requestRingtone(final int type, int position) {
        // The request is stored before any branch, because the rationale dialog and the permission
        // result arrive later and read it back from these fields.
        pendingType = type;
        pendingPosition = position;

        // Without storage write permission the sound is not set here; it is set in
        // onRequestPermissionsResult once permission is granted.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the confirm dialog runs first, and only its
            // OK button leads to the system permission prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType doubles as the request code, so
                                        // onRequestPermissionsResult maps codes 1, 2 and 3
                                        // straight back to ringtone, notification and alarm.
                                        ActivityCompat.requestPermissions(Audio238560.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, and any other button, abandons the request, so a
                                        // later permission result finds no pending position.
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // With permission already granted, the type code maps to the matching RingtoneManager
            // constant; any value other than 1 to 3 does nothing.
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request is finished at this point, so the pending fields are reset for the next
            // one.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // Sends LOAD to the playlist manager service with the JSON file name and a maximum age in
        // milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
        // handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238560.PlaylistManager.action.LOAD", null, this, Audio238560_PlaylistManager.class);

        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", "Audio238560_playlist.json");
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /* Calls dialog on UI thread */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clearing the task and pending item first marks the fetch as finished, so a later save or
        // cancel does not restart or cancel it.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        public final void run() {
                            // The wait dialog is removed, not only dismissed, so the next
                            // showDialog builds it again and onPrepareDialog starts a fresh fetch.
                            removeDialog(TRACK_INFO_WAIT_DIALOG);

                            // A null metadata, or the very instance returned by
                            // StreamMetadata.empty() (compared by reference), counts as having no
                            // stream data: only the item title is shown and the stream status
                            // section stays hidden because its text is empty.
                            if (metadata != null && metadata != StreamMetadata.empty()) {
                                String newline = System.getProperty("line.separator");

                                if (metadata.getSongTitle().length() > 0) {
                                    // A stream song title is put under the item title after a
                                    // blank line, so the title view shows both.
                                    trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }

                                // Builds the stream status section from five lines: online when
                                // serverStatus is non-zero, otherwise offline, then current and
                                // unique listeners, peak listeners, max listeners and bitrate.
                                trackInfoShoutcast =
                                        (metadata.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                                newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                                newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                                newline + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                                newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }

                            // Artist, album and year are blanked on every call, so their sections
                            // are hidden and values from an earlier track cannot show.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;

                            trackInfoScrollY = 0;

                            // The flag must be set before showDialog, because onPrepareDialog
                            // ignores the info dialog while the flag is false.
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);
                            isNewBadHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Sequential order restores the shuffle icon in the dim tint colour, and shuffle keeps the
     * icon but draws it in the full control colour; any unexpected value falls into the sequential
     * branch.
     */
    private void updatePlayOrderIndicator(Playlist.PlayOrder mode) {
        ImageButton indicator;

        indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the order to the activity playlist and to the service playlist, which may be a
     * different object. The service copy is reshuffled only when the activity has no playlist or
     * the two lists hold different tracks. The choice is then stored under PLAYLIST_MODE, which
     * getPlayOrder reads back. Menu paths pass a null message, so only the shuffle button shows a
     * toast.
     */
    private void setPlayOrder(Playlist.PlayOrder order, String message) {
        if (playlist != null) {
            playlist.playOrder = order;

            if (order == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist unshuffledList = (audioService != null) ? audioService.getPlaylist() : null;

        if (unshuffledList != null) {
            unshuffledList.playOrder = order;

            if (order == Playlist.PlayOrder.SHUFFLE) {
                if (playlist != null) {
                    if (!unshuffledList.hasSameTracks(playlist)) {
                        unshuffledList.shuffle();
                    }
                } else {
                    unshuffledList.shuffle();
                }
            }
        }

        updatePlayOrderIndicator(order);

        SharedPreferences sharedPrefs = getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity", Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so a getPlayOrder call right after, such as the
                // menu refresh, already sees the new value.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the dim tint, ONE_TRACK shows the repeat-one icon in the
     * control colour, and ALL_TRACKS shows the plain icon in the control colour; an unexpected
     * value falls into the OFF branch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator;

        indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
                default:
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service, the activity playlist, the indicator and the REPEAT_MODE
     * preference; getRepeatMode reads the preference first, so that value wins when a playlist is
     * loaded later.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences sharedPrefs = getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity", Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The same listener receives both OK and Cancel, and callers switch on the button id; back or
     * an outside tap goes to the separate cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        alertBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service is playing this activity's playlist, so a service busy with another playlist
     * still shows play here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean active = false;

        if (isPlaying) {
            if (isPlayingPlaylist()) {
                active = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Returns true if html is different from lastBadHtml. */
    private boolean isNewBadHtml(String html) {
        // A null html always gives false.
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Opens the system screen for this package's write-settings permission; on return,
     * onActivityResult with REQ_WRITE_SETTINGS checks the permission again and resumes through
     * requestRingtone with the stored pending values.
     */
    private void requestWriteSettings(final int type, int position) {
        pendingType = type;
        pendingPosition = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"));
                                startActivityForResult(intent, REQ_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * Null or empty messages show nothing; the single toast is created lazily and only its text
     * changes afterwards.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means use the toolbar theme's foreground colour as the control colour; any other value is
     * used directly. The inactive tint is derived from that colour by the same theme, or stays
     * equal to it when the theme attribute is missing. Play, pause, previous, next and the time
     * labels get the control colour, and shuffle and repeat start in the tint until their
     * indicators are updated again.
     */
    private void applyColors(int maxPopulationColor) {
        if (maxPopulationColor == -1) {
            int resID = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);

            if (resID != 0) {
                controlColor = ThemeAttrs.getForegroundColor(ThemeAttrs.createThemeContext(this, resID));
            }
        }
        else {
            controlColor = maxPopulationColor;
        }

        tintColor = controlColor;

        int resID = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);

        if (resID != 0) {
            tintColor = ThemeAttrs.getInactiveColor(ThemeAttrs.createThemeContext(this, resID), controlColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);

        if (playIcon != null) {
            playIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        playIcon = (ImageView) findViewById(R.id.pause);

        if (playIcon != null) {
            playIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);

        if (text != null) {
            text.setTextColor(controlColor);
        }

        text = (TextView) findViewById(R.id.time_current);

        if (text != null) {
            text.setTextColor(controlColor);
        }

        ImageView playControls = (ImageView) findViewById(R.id.prev);

        if (playControls != null) {
            playControls.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        playControls = (ImageView) findViewById(R.id.next);

        if (playControls != null) {
            playControls.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        playControls = (ImageView) findViewById(R.id.indicator_shuffle);

        if (playControls != null) {
            playControls.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        playControls = (ImageView) findViewById(R.id.indicator_repeat);

        if (playControls != null) {
            playControls.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);

        if (text != null) {
            text.setTextColor(controlColor);
        }
    }

    /**
     * Checks run in order, and the first failure shows a long toast: external storage mounted, a
     * playlist present, a valid row, not a live stream, and for ringtones only, a device with a
     * phone. If all pass, the item, the playlist folder and the RingtoneManager type go to
     * SetRingtoneService. type must be one of the three RingtoneManager constants, or
     * ringtoneTypeName throws on the error paths.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs phone hardware; notification and alarm
                        // sounds are still allowed on a device with no phone.
                        if (!isPhoneAvailable()
                                && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear this cache.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Selects the row in the playlist, then, only when the service is bound and the adapter has an
     * item at that row, hands the playlist to the service and starts its play action with
     * TRACK_INDEX set to the row. Without a service, only the playlist's current index changes.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        AudioItem playingItem = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (playlistAdapter != null)
        {
            playingItem = (AudioItem) playlistAdapter.getItem(position);
        }

        if (playingItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                // The play action is sent through startService, so it also works when the binding
                // below has not finished connecting.
                Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                playerIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.TRACK_INDEX", position);
                startService(playerIntent);

                // updateSeekBar only rewrites the title while this is null, so clearing it makes
                // the next update take the new track's text from the service.
                titleView = null;

                // If not yet bound, binding now lets onServiceConnected refresh the seek bar; if
                // already bound, the seek bar is refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private static String analyticsEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return (name);
    }

    /**
     * The text is stored even when the view cannot be found, so the saved state and the
     * stopped-state checks still see it.
     */
    private void setTrackTitle(String title) {
        trackTitle = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void expandPlaylist() {
        // Expands the playlist from the resource arrays through the manager service. A skeleton
        // playlist carrying the current order, repeat mode and owner class is handed over through
        // the static setPlaylist before the EXPAND intent is sent with the four resource array
        // ids. The manager replies with PLAYLIST_EXPANDED or ERROR, and both paths hide the
        // refresh spinner started here.
        Intent intent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238560.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio238560_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio238560/playlist_720670_613285_238560";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playOrder = getPlayOrder();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The static hand-off has to happen before startService, because the intent carries only
        // resource ids and flags, not the playlist itself.
        Audio238560_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238560_track_files);
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238560_track_titles);
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio238560_track_descriptions);
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238560_track_types);
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", "Audio238560_playlist.json");
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The adapter is created on first use and afterwards only given the new playlist, so row views
     * and the layout manager survive a reload. The scroll position saved by savePosition under
     * "listIndex" is then restored, with 0 when none was saved.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio238560
                        )
                );
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Autoplay runs once per refresh request: track 0 starts when the service is stopped,
            // or when it is paused on a different playlist; a service paused on this same playlist
            // is left alone.
            if (needsRefresh && (playlist != null) && (audioService != null)) {
                boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
                    playTrack(0);
                }

                needsRefresh = false;
            }
        }
    }

    /**
     * The stored preference wins, with OFF as the default when none is stored. Enum valueOf never
     * returns null and throws on an unknown name, so the fallback chain to the playlist, then the
     * service, then OFF runs only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity", Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        }

        if (repeatMode == null) {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            } else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return (repeatMode);
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default; an unknown
     * stored name throws instead of falling back.
     */
    private Playlist.PlayOrder getPlayOrder()
    {
        Playlist.PlayOrder playOrder = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity", Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            playOrder = Playlist.PlayOrder.valueOf(
                    sharedPrefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name())
            );
        }

        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.playOrder;
            } else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
        }

        return (playOrder);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state name and current track index; refreshList reads "listIndex" back to
     * restore the scroll.
     */
    private void savePosition() {
        // Save position in playlist
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Most UI updates from the service are gated on this: the service must be bound, a playlist
     * must be loaded, and the service's playlist must match it by isSameAs.
     */
    private boolean isPlayingPlaylist()
    {
        return ((audioService != null) && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Before Android M there is no runtime write-settings permission, so the check passes.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service is treated as having a phone; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * With no menu item yet, the request is remembered in refreshSpinner, and onCreateOptionsMenu
     * calls this again once the item exists.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinner = false;
        } else {
            refreshSpinner = true;
        }
    }

    /**
     * Clears any remembered spinner request as well, so a menu created later does not start one.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshSpinner = false;
    }

    /**
     * The seek bar is enabled only while the service plays this playlist. Its max becomes the
     * track duration, and the progress and both time labels come from the service, with -1 for
     * position or duration shown as "0:00". While playing, progressUpdater is posted for 1000 ms
     * later and then keeps itself running. A disabled bar keeps its last progress.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the cached view is null, which
                    // playTrack and onStop force, so a title set by a broadcast is not overwritten
                    // on every update.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only drags by the user seek, and only
                // while this playlist is still the one playing, because the service may have
                // switched playlists since the listener was installed. The label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingPlaylist()) {
                                            audioService.seekTo(progress);
                                        }

                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            public final void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            public final void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        }
                );

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves through the manager service with the same static hand-off as expandPlaylist; the
     * PLAYLIST_SAVED reply is matched by the receiver but needs no UI work.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238560.PlaylistManager.action.SAVE", null, this, Audio238560_PlaylistManager.class);

        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", "Audio238560_playlist.json");
        Audio238560_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /* Hands a newly loaded playlist to the service, keeping the playing track selected */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the service holds a different object that isSameAs the new list, the playing
        // track's row is carried over. The service list's own index is kept when it still points
        // at the service's current item. Otherwise the new list is searched for that item, then
        // for its uri. An unrelated service playlist makes the method return without touching the
        // service, so a playlist playing elsewhere keeps playing.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist unshuffledList = audioService.getPlaylist();

            if (unshuffledList != null)
            {
                if (!unshuffledList.equals(playlist))
                {
                    if (!unshuffledList.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    int index = unshuffledList.getCurrentIndex();
                    // An index of -1, or one whose item no longer matches the service's current
                    // item, is not trusted, so the playing item is looked up again.
                    if (index == -1 || !AudioItem.areSame(unshuffledList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem playingItem = audioService.getCurrentItem();

                        if (playingItem != null)
                        {
                            index = newPlaylist.indexOf(playingItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else
                        {
                            index = -1;
                        }
                    }

                    // A miss leaves index at -1, and the new list then keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied onto the new list even when it is the
                // same object as the activity playlist, so both report the same state.
                newPlaylist.playerState = audioService.getState();
            }

            // The service always ends up holding the new list, with its start position reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Receives the playlist manager's replies; registered only between onStart and onStop, and it
     * runs on the main thread.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238560.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist yet or is playing the old version of this one, which decides whether
                // the service is switched to the new list below.
                boolean playlistMatch = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Preferences override the order and repeat mode saved in the loaded file, so the
                // user's last choice always applies.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getPlayOrder();
                // The loaded list is passed through the manager's static field, not through the
                // intent; a null result leaves the current playlist as it is.
                Playlist loadedPlaylist = Audio238560_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updatePlayOrderIndicator(getPlayOrder());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after loading writes the playlist back through the manager,
                    // with the preference-based modes applied.
                    savePlaylist();

                    if (playlistMatch == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if ((audioService != null) && isPlayingPlaylist())
                    {
                        // A service already paused on this playlist gets the blinking time label,
                        // the same as a Paused broadcast would.
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkController != null)
                            {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                // No stored playlist could be loaded, so it is built fresh from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238560.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                boolean playlistMatch = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getPlayOrder();
                Playlist expandedPlaylist = Audio238560_PlaylistManager.getPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updatePlayOrderIndicator(getPlayOrder());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistMatch == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when the manager returns no playlist.
                hideRefreshAction();
            } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238560.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
            {

            } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238560.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                // The STATUS extra must be a PlaylistStatus name, since valueOf throws on any
                // other text; only an expansion error changes the UI.
                String statusText = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.STATUS");

                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
     *
     *
     * Runnables
     */

    private Runnable progressUpdater = new Runnable()
    {

        // Refreshes the seek bar and time label from the service once per second. It posts itself
        // again only while the service reports playing, so the chain ends on its own after a pause
        // or stop and restarts when updateSeekBar runs again. It also ends once onStop has nulled
        // the seek bar.
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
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


    /*
     *
     *
     * Receivers
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Every service broadcast is ignored unless the service is playing this activity's playlist,
     * so another playlist's playback cannot change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if (isPlayingPlaylist())
            {
                if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.STATE_CHANGED".equals(intentAction))
                {
                    String statusText = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.STATE");
                    intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState; valueOf throws for null or
                    // unknown text.
                    switch (AudioService.PlaybackState.valueOf(statusText))
                    {
                        // While preparing, the pause button is already shown and the label stops
                        // blinking, and progress resets to 0:00 so the old track's time does not
                        // linger.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayButtons(true);

                            if ((blinkController != null) && (currentTimeView != null))
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;

                        // updateSeekBar restarts the once-per-second progress updates and reads
                        // the new duration.
                        case Playing:
                            updateSeekBar();
                            updatePlayButtons(true);

                            if ((blinkController != null) && (currentTimeView != null))
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;

                        // Paused starts the blinking time label, which any other state stops.
                        case Paused:
                            updatePlayButtons(false);

                            if (blinkController != null)
                            {
                                blinkController.start();
                            }

                            break;

                        // The seek bar may have been nulled by onStop, so it is looked up again
                        // before being reset.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            if ((blinkController != null) && (currentTimeView != null))
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked on stop unless it already shows the no_track
                            // text.
                            if ((trackTitle != null) && !trackTitle.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }

                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so the list can reflect the new
                    // playing state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.POSITION_CHANGED".equals(intentAction))
                {
                    // Moves the bar and the label to the position in milliseconds sent by the
                    // service, with 0 if the extra is missing.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
                {
                    // Empty text becomes the no_track string. Non-empty text is suppressed while
                    // the service is stopped and the title shows something other than no_track;
                    // for example, stopped with title "Song A" and new text "Song B" gives an
                    // empty title.
                    String text = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.NOW_PLAYING_TEXT");

                    if ((text == null) || (text.length() == 0))
                    {
                        text = getString(R.string.no_track);
                    } else
                    {
                        if ((audioService != null) &&
                                (audioService.getState() == AudioService.PlaybackState.Stopped))
                        {
                            if ((trackTitle != null) && !trackTitle.equals(getString(R.string.no_track)))
                            {
                                text = "";
                            }
                        }
                    }

                    setTrackTitle(text);
                } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.TRACK_CHANGED".equals(intentAction))
                {
                } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.ERROR".equals(intentAction))
                {
                    // A service error replaces the track title with its message, and a null
                    // message leaves the title as it is.
                    String message = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the path the
     * cache service maps that uri to.
     */
    boolean isCachedFileOnDisk(String uri)
    {
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Reconciles the cache entries of every playlist row off the main thread and returns whether
     * any entry changed. The activity field must be set before execute, because doInBackground
     * reads playlist, cacheService and audioService through it. The loops check isCancelled on
     * each row, so onStop's cancel ends them early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio238560 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean didRefresh = false;

            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // Reads the storage and auto-download settings once, so every row is judged by the
                // same values.
                boolean autoDelete = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // Playing state is reported only for the row the service is playing, and only
                    // when the service plays this same playlist.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    String itemUri;
                    boolean isPlayingItem;
                    CacheItem cacheItem;
                    AudioItem item;
                    CacheItem.CacheState cacheItemState;


                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            itemUri = item.uri;
                            isPlayingItem = item.isSameAs(playingItem);

                            if (activity.cacheService.contains(itemUri))
                            {
                                cacheItem = activity.cacheService.getItem(itemUri);

                                // A downloaded entry is marked not saved when the storage setting
                                // is off or its file is gone. For example, storage on with the
                                // file missing gives true || false... rather false || true, which
                                // is true, so the entry is marked not saved.
                                if (cacheItem.downloaded && (!autoDelete || !activity.isCachedFileOnDisk(itemUri)))
                                {
                                    activity.cacheService.setSaved(itemUri, false);
                                    didRefresh = true;
                                }

                                cacheItemState = cacheItem.state;

                                // With auto-download on, a queued row starts downloading unless it
                                // is a live stream or not downloadable.
                                if (autoDownload && (cacheItemState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else
                                {
                                    // An entry still marked playing or streaming that is not the
                                    // service's current row is reset to STOPPED.
                                    if ((cacheItemState == CacheItem.CacheState.PLAYING) || (cacheItemState == CacheItem.CacheState.STREAMING))
                                    {
                                        if (!isCurrentPlaylist || !isPlayingItem)
                                        {
                                            activity.cacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                            didRefresh = true;
                                        }
                                    }
                                }
                            }

                            // The playing row is marked STREAMING or PLAYING by the service's
                            // streaming flag, or PAUSED; other service states leave the entry as
                            // it is.
                            if (isCurrentPlaylist && isPlayingItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
                                        didRefresh = true;
                                    } else
                                    {
                                        activity.cacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
                                        didRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
                                    didRefresh = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // With no player service, only the saved flags are reconciled; no play states
                    // change and no downloads start.
                    int count = activity.playlist.size();
                    String itemUri;
                    CacheItem cacheItem;
                    AudioItem item;

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            itemUri = item.uri;

                            if (activity.cacheService.contains(itemUri))
                            {
                                cacheItem = activity.cacheService.getItem(itemUri);

                                if (cacheItem.downloaded && (!autoDelete || !activity.isCachedFileOnDisk(itemUri)))
                                {
                                    activity.cacheService.setSaved(itemUri, false);
                                    didRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
            }

            return (new Boolean(didRefresh));
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled task, or one that changed nothing, leaves the list as it is; otherwise
            // all rows are redrawn to show the new cache states.
            Boolean didRefresh = (Boolean) result;

            if (!isCancelled() && didRefresh && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*
     *
     *
     * Connections
     */

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on the main thread once the bind finishes. The seek bar is refreshed and a paused
        // service gets the blinking label. The playlists are then reconciled: a service with no or
        // an empty playlist receives the activity's list, a service holding the same list has its
        // object adopted by the activity and the adapter, and a service busy with another list is
        // left alone. Indicators are set from the stored preferences at the end.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes from the binder's service.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist updatePlaylist = audioService.getPlaylist();

                if (updatePlaylist == null || updatePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(updatePlaylist)) {
                    // Adopting the service's instance means later index and state changes on
                    // either side show up in both places.
                    playlist = updatePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(updatePlaylist);
                    }
                }

                // A refresh requested before the service was bound starts track 0 now and is
                // consumed.
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            updatePlayOrderIndicator(getPlayOrder());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; onStop uses it, together with bindRequested, to decide
            // whether to unbind.
            serviceBound = false;
        }
    };
    /**
     * On connection the cache service is told to load this playlist's cache file,
     * "Audio238560_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            cacheService.loadCache("Audio238560_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    /*
     *
     *
     * View Overrides
     */


    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and reused; onPrepareDialog refills them on every
        // showing. The wait dialog is removed after each use, so it is built again each time.
        Dialog aDialog = null;

        switch(id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                aDialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a recreated activity does
                                // not bring the closed dialog back with stale content.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case TRACK_INFO_WAIT_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the wait dialog interrupts the running fetch and drops the pending
                // item, so a recreated activity will not restart it.
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            public final void onCancel(DialogInterface dialog)
                            {
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(TRACK_INFO_WAIT_DIALOG);
                                }
                            }
                        }
                );

                aDialog = progress;
                break;

            default:
                aDialog = super.onCreateDialog(id);
                break;
        }

        return (aDialog);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Each section (artist, album, year, stream status, description) is shown with its heading
        // and divider only when its text is non-empty and hidden otherwise, so values from a
        // previous track never stay on screen. An empty title shows the track_has_no_title string
        // instead.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scrolling is posted to run after layout, because before layout the
                        // description has no height and the saved offset would be lost.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_WAIT_DIALOG) {
            // Preparing the wait dialog starts the fetch, which is chosen by the kind of item. A
            // live stream fetches metadata from its uri, unless isNewBadHtml rejects the uri, in
            // which case the info dialog shows right away with empty metadata. An asset is read
            // through an asset file descriptor, and any other item is read from its uri. The tasks
            // report back through listeners built from this activity and the item.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A uri equal to lastBadHtml is not fetched again.
                    if (isNewBadHtml(item.uri))
                    {
                        pendingTrackItem = item;

                        MetadataFetchTask congertTask = new MetadataFetchTask(new Audio238560_DownloadListener(this, item));
                        trackInfoTask = congertTask;
                        congertTask.execute(new String[]{item.uri});
                    } else
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else
                {
                    pendingTrackItem = item;

                    if (item.isAsset())
                    {
                        // Tracks bundled in the assets are read through a file descriptor
                        AssetInfoTask congertTask = new AssetInfoTask(new Audio238560_MetadataCallbackImpl(this, item));
                        trackInfoTask = congertTask;

                        try
                        {
                            String filePath = item.uri;
                            String audiosFolder = (playlist != null) ? playlist.folder : null;

                            if (audiosFolder != null && !"".equals(audiosFolder))
                            {
                                // A non-empty playlist folder prefixes the asset path; for
                                // example, folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                                filePath = audiosFolder + "/" + filePath;
                            }

                            congertTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException ex)
                        {
                            // A missing or unreadable asset clears the pending request. The wait
                            // dialog is then closed and the info dialog shown with the item's title
                            // and description through the handler, outside onPrepareDialog.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio238560_ShowTrackInfoTask(this, item));
                            }
                        }
                    } else
                    {
                        FileInfoTask congertTask = new FileInfoTask(new Audio238560_MetadataCallbackImpl(this, item));
                        trackInfoTask = congertTask;
                        congertTask.execute(new String[]{item.uri});
                    }
                }
            } else
            {
                // With no item to describe, the removal and the error toast are posted instead of
                // run inside onPrepareDialog.
                if (handler != null)
                {
                    handler.post(
                            new Runnable()
                            {
                                public final void run()
                                {
                                    removeDialog(TRACK_INFO_WAIT_DIALOG);

                                    Toast.makeText(Audio238560.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                    );
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // After the write-settings screen, a granted permission resumes the stored request through
        // requestRingtone, which then checks storage permission; a refusal drops it. Results for
        // other request codes only reach the superclass.
        switch (requestCode) {
            case REQ_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingType != -1) && (pendingPosition != -1)) {
                        requestRingtone(pendingType, pendingPosition);
                    }
                } else {
                    pendingType = -1;
                    pendingPosition = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }


    /*
     *
     *
     * Listeners
     */

    @Override
    public void onClick(View view) {
        // Play hands the activity playlist to the service and plays its current index, or 0 when
        // there is no playlist. Pause and stop send the service's actions. Previous and next go to
        // the service only while it plays this playlist; otherwise they only move the local
        // selection and redraw the rows. Shuffle toggles, and repeat cycles OFF to ONE_TRACK to
        // ALL_TRACKS and back to OFF, each with a toast.
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    playerIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playerIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.PLAYER_TYPE", 0);
                    startService(playerIntent);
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
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current order comes from preferences, so the toggle works before any
                // playlist has loaded.
                Playlist.PlayOrder existingOrder = getPlayOrder();

                if (existingOrder == Playlist.PlayOrder.SEQUENTIAL) {
                    setPlayOrder(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode existingMode = getRepeatMode();

                switch (existingMode) {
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinner) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored order and repeat mode, so the menu
        // agrees with the indicator buttons.
        Playlist.PlayOrder playOrder = getPlayOrder();
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int resourceID = -1;
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                resourceID = (playOrder == Playlist.PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(resourceID);

                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                switch (repeatMode)
                {
                    default:
                    case OFF:
                        resourceID = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resourceID = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resourceID = R.id.repeat_mode_all;
                        break;
                }

                menuItem = subMenu.findItem(resourceID);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
            boolean handled = false;

            switch (item.getItemId()) {
            // Share text comes from the service's now-playing text plus the item's shareable link
            // while the service has a track. Otherwise it uses the label of the playlist's current
            // row. If both are empty, it uses the generic listening text for listeningMode.
            case R.id.share: {
                String shareText = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String item2;

                    item2 = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string is not shared.
                    if ((item2 != null) && (item2.length() > 0) && !item2.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, item2);
                    }

                    AudioItem asItem = audioService.getCurrentItem();
                    if (asItem != null) {
                        if (asItem.isShareableLink()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }

                            shareText = shareText + asItem.uri;
                        }
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem item2 = playlist.getCurrentItem();
                        shareText = trackLabel(item2);
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ListeningText.getText(Audio238560.this, listeningMode));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // Repeat entries act only when a playlist is loaded and then report the item as
            // handled; the shuffle entries leave handled false, so the superclass also sees them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
                break;

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio238560.this, audioService.getClass()));
                }

                handled = true;
                break;
            }

            // The scroll position is saved before the playlist is rebuilt, so refreshList can
            // restore it once the expanded list arrives.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                handled = true;
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(Audio238560.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            default:
                break;
            }

            return ((handled) || super.onOptionsItemSelected(item));
        }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio238560_activity_title);
    }

    /**
     * Inflates the control bar, wires the buttons to onClick, sets up the list, restores dialog
     * and title state, and then picks the playlist source. If the manager is already busy, it
     * waits for its broadcast. An expandable playlist is loaded through the manager. Any other
     * playlist is built at once from resource arrays. Colours start from the theme until a toolbar
     * swatch arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio238560_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With no inflated id set, the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);

            View viewStubInflated = stub.inflate();

            if (viewStubInflated == null) {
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout when the adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listeningMode == -1) {
            listeningMode = ListeningText.getDefaultMode(this);
        }

        boolean gettingTrackItem = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys here must match the ones written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means a fetch was interrupted by recreation; the managed
            // wait dialog is restored by the platform and its onPrepareDialog starts the fetch
            // again.
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                gettingTrackItem = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            trackTitle = savedInstanceState.getString("StatusText");

            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }

            refreshSpinner = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsRefresh = false;

        // While the manager is still loading or expanding, no new load starts; on a fresh start
        // the refresh action is still decided, and a running expansion shows the spinner.
        if (Audio238560_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio238560_track_types, R.array.Audio238560_track_files);
                needRefreshAction = playlistExpandable;
            }

            if ((Audio238560_PlaylistManager.isExpanding(this)))
            {
                showRefreshAction();
            }
        } else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio238560_track_types, R.array.Audio238560_track_files);

            if (playlistExpandable)
            {
                long timeoutMSecs;

                needRefreshAction = true;

                // With a track info fetch or dialog carried over, the load asks for a maximum age
                // of 0; otherwise any saved copy up to 86400000 ms (24 hours) old is allowed.
                if (gettingTrackItem || showingTrackInfo)
                {
                    timeoutMSecs = 0;
                } else {
                    timeoutMSecs = 86400000L;
                }

                startPlaylistLoad(timeoutMSecs);
            } else
            {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays, with the stored order and repeat mode, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Audio238560/playlist_720670_613285_238560";
                Playlist.PlaylistExpander resourceExpander = expander
                        .fromResources(this, R.array.Audio238560_track_files, R.array.Audio238560_track_titles,
                                R.array.Audio238560_track_descriptions, R.array.Audio238560_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.playOrder = getPlayOrder();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        applyColors(-1);
    }

    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (showRingtoneOption && isPhoneAvailable()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (showNotificationOption) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (showAlarmOption) {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (showShareContext) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row and the group id carries the action. Groups 1 to 3 first
        // check the write-settings permission and otherwise ask for it with the request
        // remembered. Every known group counts as handled even when its conditions fail, and
        // unknown groups go to the superclass.
        boolean handled;
        int position = item.getItemId();

        if (position != -1)
        {
            AudioItem selectedItem = null;
            switch (item.getGroupId())
            {
                case 1:
                    if (showRingtoneOption)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtone(1, position);
                        } else
                        {
                            requestWriteSettings(1, position);
                        }
                    }

                    break;

                case 2:
                    if (showNotificationOption)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtone(2, position);
                        } else
                        {
                            requestWriteSettings(2, position);
                        }
                    }

                    break;

                case 3:
                    if (showAlarmOption)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtone(3, position);
                        } else
                        {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;

                // Shares the row's label, or the generic listening text when the label is empty,
                // with a toast when there is no playlist or no item.
                case 4:     // Share
                    if (showShareContext)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            selectedItem = playlist.getItem(position);
                            if (selectedItem == null)
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (selectedItem != null)
                        {
                            String typeText = trackLabel(selectedItem);

                            if (typeText.length() == 0)
                            {
                                typeText = getString(R.string.listening_to, ListeningText.getText(this, listeningMode));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, typeText);
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }

                    break;

                // The item is stored before showDialog, because onPrepareDialog for the wait
                // dialog reads it to start the fetch.
                case 6: // Track info
                    if (playlist != null)
                    {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            selectedItem.type.isLiveStream();
                            pendingTrackItem = selectedItem;
                            showDialog(TRACK_INFO_WAIT_DIALOG);
                        }
                    }
                    break;

                // Uses the bound cache service directly when present, otherwise starts
                // AudioCacheService with a DOWNLOAD intent. AUTOPLAY is true here and false for
                // the plain download group; live streams and items that cannot be downloaded are
                // skipped.
                case 11: // Cache download and play
                    if (playlist != null)
                    {
                        selectedItem = playlist.getItem(position);
                    }

                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(selectedItem.uri, false, true);
                        } else
                        {
                            Intent cacheServiceIntent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI", selectedItem.uri);
                            cacheServiceIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.AUTOPLAY", true);
                            startService(cacheServiceIntent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;

                case 12: // Cache download
                    if (playlist != null)
                    {
                        selectedItem = playlist.getItem(position);
                    }

                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(selectedItem.uri, false, false);
                        } else
                        {
                            Intent cacheServiceIntent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI", selectedItem.uri);
                            cacheServiceIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        }
                    }

                    break;

                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if ((playlist != null) && (cacheService != null))
                    {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }

                    break;

                case 14:
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing.
                case 16: // Pause
                    if ((audioService != null) && (playlist != null))
                    {
                        if (isPlayingPlaylist() && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }

                    break;

                case 17: // Stop
                    if ((audioService != null) && (playlist != null))
                    {
                        if (isPlayingPlaylist() && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }

                    break;

                case 18:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean didRefresh = false;

                        // Rows other than the current track only have their cached playback
                        // position reset, which needs the cache service.
                        if (isPlayingPlaylist() && playlist.isCurrentIndex(position))
                        {
                            // Restarting the current track seeks to zero and also resets the
                            // playback position of its cache entry to 0.
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                String uri = playlist.getUri(position);
                                cacheService.setPlaybackPosition(uri, 0);
                            }
                            didRefresh = true;
                        } else
                        {
                            if (cacheService != null)
                            {
                                String uri = playlist.getUri(position);
                                cacheService.setPlaybackPosition(uri, 0);
                                didRefresh = true;
                            }
                        }

                        if (didRefresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Deletes the row's cached file directly through the bound service, or through a
                // DELETE intent when it is not bound.
                case 19: // Cache delete
                    if (playlist != null)
                    {
                        selectedItem = playlist.getItem(position);

                        if (selectedItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.delete(selectedItem.uri);
                            } else
                            {
                                String itemUri = selectedItem.uri;
                                Intent cacheServiceIntent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI", itemUri);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else
        {
            handled = super.onContextItemSelected(item);
        }

        return (handled);
    }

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

    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retaining = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinner);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackTitle);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            // The START action goes only to bindService; with BIND_AUTO_CREATE the service is
            // created if needed, and the action itself is not delivered as a start command.
            Intent startIntent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.audio.action.START", null, this, AudioService.class);

            startIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter statusIntentFilter;

            statusIntentFilter = new IntentFilter("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, statusIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter;

            playlistFilter = new IntentFilter("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238560.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238560.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238560.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio238560_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // The bind is undone when it was only requested as well, because bindService was called
        // even if the connection never arrived.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            PlaylistStatus playlistStatus;

            AdHelper.refresh();
            playlistStatus = Audio238560_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

}
