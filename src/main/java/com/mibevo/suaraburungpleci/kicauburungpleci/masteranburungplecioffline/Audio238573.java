/*
 * An activity that lists a playlist of audio tracks and drives a bound AudioService through start
 * intents, keeping the list, seek bar, times and title in step through broadcasts from that
 * service. The playlist is either built directly from resource arrays or loaded, expanded and
 * saved by Audio238573_PlaylistManager, whose results arrive through PlaylistManagerReceiver and
 * reach the list through syncPlaylist and refreshList. Shuffle and repeat choices are stored in
 * shared preferences and read back before any playlist is installed. Long-pressing a row offers
 * track info, sharing and setting the track as ringtone, notification or alarm sound; the sound
 * flow runs through write-settings and storage permission steps before SetRingtoneService is
 * started. onStart binds the service and registers the receivers, and onStop undoes both and saves
 * the playlist.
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
 * Acts as the click listener for the transport and indicator buttons wired in onCreate, and as the
 * PlaylistAdapter's row-click and context-menu listener, so input from the list and from the
 * control bar both end in this class. The activity's playlist field and the bound service's
 * playlist may be separate objects, and most methods compare them with isSameAs before driving the
 * service.
 */
public class Audio238573 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Created with the thread that constructs the activity, which is the main thread, so runnables
     * posted from fetch callbacks such as onTrackInfoReady run where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Inflated once by onCreateDialog for dialog 2 and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset; it stays null until that dialog is first
     * created.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings hold the text shown in the info dialog. bindTrackInfo fills them,
     * onSaveInstanceState stores them and onCreate reads them back, so a dialog open during
     * recreation shows the same content afterwards.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView, captured only while the dialog is
     * showing and reapplied after layout in onPrepareDialog; reset to 0 each time new info is
     * bound.
     */
    int trackInfoScrollY;
    /**
     * True from the moment fresh info is bound until the dialog's OK or cancel. onPrepareDialog
     * fills the view only while it is set, and onCreate uses it to request a playlist load with a
     * max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. Context group 6 sets it before showDialog(3),
     * onPrepareDialog reads it to choose a fetch task, and onTrackInfoReady, the progress dialog's
     * cancel and onDestroy clear it. It is parcelled into the saved state so a fetch interrupted
     * by recreation can start again.
     */
    AudioItem gettingTrackInfo;
    /**
     * Compared by isNewBadHtml against a stream uri; a match makes onPrepareDialog skip the stream
     * fetch and show empty metadata at once. It is carried across recreation under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it;
     * null when no fetch is running.
     */
    MetadataTask infoTask;
    /**
     * Last text handed to setTrackTitle, recorded even when no title view is found and saved in
     * the instance state. The Stopped and NOW_PLAYING_TEXT branches compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Mode passed to ListeningText.getText for the fallback share text; -1 marks it as not yet
     * chosen, and onCreate replaces that with ListeningText.getDefaultMode.
     */
    int listeningTextId = -1;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Tints the shuffle button for the given order. SHUFFLE only changes the tint and keeps
     * whatever drawable is set; SEQUENTIAL and any other value also reset the drawable to the
     * plain shuffle icon. When the layout has no indicator_shuffle view the call does nothing.
     */
    private void updatePlayOrderIndicator(Playlist.PlayOrder playOrder) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (playOrder) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a play order to both the activity's playlist and the service's playlist, updates the
     * indicator, stores the order and optionally shows a toast. Both playlists are touched because
     * they can be separate objects; getPlayOrder reads the stored value back, so the preference
     * write is what makes the choice last across screens and restarts.
     */
    private void setPlayOrder(Playlist.PlayOrder playOrder, String toastMessage) {
        if (playlist != null) {
            playlist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist newPlaylist;
        if (audioService != null) {
            newPlaylist = audioService.getPlaylist();
        } else {
            newPlaylist = null;
        }

        if (newPlaylist != null) {
            newPlaylist.playOrder = playOrder;
            // The service playlist is shuffled only if hasSameTracks does not report this
            // activity's playlist, which was just shuffled above. With no activity playlist it is
            // always shuffled.
            if (playOrder == Playlist.PlayOrder.SHUFFLE && (playlist != null ? (!newPlaylist.hasSameTracks(playlist)) : (true))) {
                newPlaylist.shuffle();
            }
        }

        updatePlayOrderIndicator(playOrder);

        // The same preferences file name is used by setRepeatMode, getRepeatMode and getPlayOrder,
        // so all four share one store. commit updates the in-memory values before returning, so a
        // menu preparation or indicator refresh that follows reads the new order.
        SharedPreferences activityPrefs = getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity",
                Context.MODE_PRIVATE);
        if (activityPrefs != null) {
            SharedPreferences.Editor editor = activityPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }

        // A null or empty message skips the toast; the menu items pass null and the indicator
        // button passes text.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Chooses icon and tint for the repeat button: ONE_TRACK uses the repeat-one icon, the other
     * modes the plain repeat icon. Only OFF and unknown values get the inactive tint. In the
     * ALL_TRACKS branch the later SRC_IN filter replaces the one built from colorPrimary, so the
     * icon ends up in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service first, when bound, then on the activity's playlist, so
     * whichever side drives playback next sees it. The indicator is then updated and the mode
     * stored under REPEAT_MODE, which getRepeatMode treats as the deciding value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences activityPrefs = getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity",
                Context.MODE_PRIVATE);
        if (activityPrefs != null) {
            SharedPreferences.Editor editor = activityPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Builds the analytics event name; lower-casing Audio gives audio_event.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its localized label for the error toasts in setRingtone. Any
     * type other than ringtone, notification or alarm throws IllegalArgumentException, so callers
     * must pass one of those three constants.
     */
    private String typeName(int type) {
        String name;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Builds the share sentence for one item. With a title, whichever of artist, album and year
     * are present are added in that order inside parentheses, separated by commas: title Song,
     * artist A and year 2000 give Song (A, 2000), and only album X gives Song (X). Without a title
     * the uri alone is used and no details are added; a null item leaves the text empty before it
     * goes into the listening_to string.
     */
    private String listeningText(AudioItem item) {
        String appTitle = "";

        if (item != null) {
            appTitle = item.title;

            if (appTitle != null && appTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    appTitle += " (";

                    if (hasArtist) {
                        appTitle += artist;

                        if (hasAlbum) {
                            appTitle += ", " + album;
                        }

                        if (hasYear) {
                            appTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        appTitle += album;

                        if (hasYear) {
                            appTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        appTitle += year;
                    }

                    appTitle += ")";
                }

                // The link is added only in the titled branch, after a space; an untitled item
                // already shows its uri.
                if (item.isShareableLink()) {
                    if (appTitle.length() > 0) {
                        appTitle += " ";
                    }

                    appTitle += item.uri;
                }
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    appTitle = item.uri;
                } else {
                    appTitle = "";
                }
            }
        }

        return getString(R.string.listening_to, appTitle);
    }

    /**
     * Second step of setting a ringtone, notification or alarm sound, reached once write-settings
     * access is settled. requestCode 1, 2 or 3 selects the sound type, and type carries the list
     * position, which is forwarded to setRingtone as its position. Both are parked in the pending
     * fields because the permission dialog and onRequestPermissionsResult answer later without
     * them.
     */
    private void requestWriteStorage(final int requestCode, final int type) {
        pendingRequestCode = requestCode;
        pendingType = type;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the app's own confirm dialog comes first; OK
            // launches the real permission request with the parked code, while Cancel, any other
            // button or dismissing the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio238573.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingType = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingType = -1;
                            }
                        });
            } else {
                // No rationale needed, so the permission is requested directly; the answer arrives
                // in onRequestPermissionsResult with the same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held, so the sound is set now. Codes outside 1 to 3 do nothing,
            // and the pending values are cleared either way since no callback will follow.
            switch (requestCode) {
                case 1: {
                    setRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingType = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE. The cancel listener covers the back key and touches
     * outside the dialog, which fire no button click.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Below API 23 there is no per-app write-settings grant, so the answer is true; from API 23 on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    /**
     * Reports whether the device has a phone radio. If the TelephonyManager cannot be obtained the
     * answer defaults to true; otherwise only PHONE_TYPE_NONE gives false. The result hides the
     * ringtone menu entry and blocks ringtone setting, while notification and alarm sounds stay
     * available.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasTelephony;
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the cache service maps the uri to. CacheCheckTask uses it to decide whether a
     * downloaded entry still has its file.
     */
    private boolean isCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * First step of the sound flow when the app may not write system settings. After confirmation
     * it opens the system write-settings page for this package with request code 50;
     * onActivityResult checks the grant and continues with requestWriteStorage using the parked
     * values. Declining or dismissing clears them.
     */
    private void requestWriteSettings(final int requestCode, final int type) {
        pendingRequestCode = requestCode;
        pendingType = type;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingType = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingType = -1;
                    }
                });
    }

    /**
     * Reuses one Toast, so quick repeated toggles replace the visible text instead of queueing
     * several toasts.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions and unregistered in onStop; its
     * onReceive only compares the action names and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist as this activity's playlist, NOT_LOADED falls back to expansion, and ERROR stops
     * the refresh spinner when expansion failed. The new playlist is handed to the service
     * directly only while updateService stays true.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();

            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238573.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service keeps its playlist when it is unbound, or when it already holds a
                // playlist that isSameAs reports as different, so playback started from another
                // list is not replaced. A service with no playlist does receive the new one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                // The stored modes override whatever the loaded playlist carried, so the user's
                // latest shuffle and repeat choice applies.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getPlayOrder();
                Playlist loadedPlaylist = Audio238573_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    // syncPlaylist runs before the list is redrawn so the highlighted index
                    // matches the track the service is on; savePlaylist then writes the playlist
                    // back with the applied modes.
                    syncPlaylist(playlist);
                    refreshList();
                    refreshIndicators();
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // A service paused on this playlist makes the time label blink, as the Paused
                    // broadcast would.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the track list is expanded from the
                // resource arrays instead.
                expandPlaylist();
            } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238573.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like LOADED, except that no save is requested here, since expandPlaylist
                // already asked the manager to save after expanding, and the controls are not
                // refreshed. The spinner is stopped even when no playlist came back.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getPlayOrder();
                Playlist expandedPlaylist = Audio238573_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncPlaylist(playlist);
                    refreshList();
                    refreshIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238573.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238573.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The ERROR broadcast names a PlaylistStatus constant in its STATUS extra, and
                // valueOf throws IllegalArgumentException for any other text. Only ERROR_EXPANDING
                // needs action, because only expansion starts the spinner. PLAYLIST_SAVED matches
                // no branch and changes nothing.
                String status = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows text in the track title view and records it in statusText even when the view is
     * missing. The view is looked up once and cached; playTrack and onStop drop the cache so the
     * next call finds the current view.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Same lazy lookup and caching as setTrackTitle, for the total duration label filled by
     * updateControls.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Lazy lookup of the elapsed time label, which the blinker also hides and shows while playback
     * is paused.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts the track at index through the service. The activity's cursor moves first, then the
     * item is taken from the adapter, the playlist is handed to the service with start position 0
     * and auto-play off, and the play action is sent with TRACK_INDEX. Without an adapter item or
     * a bound service only the cursor moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final String action = audioService.getPlayAction();
            Intent playIntent = new Intent(action, null, Audio238573.this, audioService.getClass());

            playIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Dropping the cached title view makes updateControls call setTrackTitle again, since
            // it only sets the title when no view is cached.
            trackTitleView = null;

            // If the service is not yet bound, binding with the same intent brings a connection
            // whose callback refreshes the controls; bindRequested keeps onStart from binding a
            // second time.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Shows the current playlist: the first call creates the adapter with the row layout, later
     * calls swap the playlist into it. The list then scrolls to the row stored by
     * saveListPosition, or 0 when none is stored. A pending restore starts track 0 when the
     * service is stopped, or paused on a playlist with different tracks, and is cleared so it runs
     * once.
     */
    private void refreshList() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio238573);
                recycler.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's own private file, separate from the shared mode
            // preferences.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingRestore && playlist != null && audioService != null) {
                Playlist service = audioService.getPlaylist();
                boolean sameTracks = playlist.isSameAs(service);

                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                    playTrack(0);
                }

                pendingRestore = false;
            }
        }
    }

    /**
     * Asks the playlist manager to write the playlist to Audio238573_playlist.json. The playlist
     * itself goes through the manager's static current-playlist slot, not the intent, so it is
     * placed there before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238573.PlaylistManager.action.SAVE", null,
                this, Audio238573_PlaylistManager.class);

        saveIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", "Audio238573_playlist.json");
        Audio238573_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Requests a fresh expansion from resources. A playlist built with the stored modes, the
     * MY_PLAYLIST_KEY path and this class name goes into the manager's current slot, and the
     * intent carries the resource ids of the track files, titles, descriptions and types plus the
     * file name to save to afterwards. The result returns as PLAYLIST_EXPANDED or ERROR, and the
     * refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238573.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio238573_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        Playlist.PlayOrder playOrder = getPlayOrder();
        Playlist.RepeatMode repeatMode = getRepeatMode();
        builder.path = MY_PLAYLIST_KEY;

        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playOrder = playOrder;
        builder.repeatMode = repeatMode;
        builder.ownerClassName = getClass().getName();
        Playlist localPlaylist = builder.build();

        Audio238573_PlaylistManager.setCurrentPlaylist(localPlaylist);

        expandIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio238573_track_files);
        expandIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio238573_track_titles);
        expandIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio238573_track_descriptions);
        expandIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio238573_track_types);
        expandIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", "Audio238573_playlist.json");
        expandIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // If the menu has not been created yet the spinner is only flagged, and
        // onCreateOptionsMenu starts it.
        startRefreshAnimation();
    }

    /**
     * Stores the first fully visible row so refreshList can return to it;
     * RecyclerView.NO_POSITION, reported when no row is fully visible, is saved as 0. The
     * playlist's player state name and current index go into the same private preferences.
     */
    private void saveListPosition() {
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
     * When true, the next refreshList with a bound service, or the next service connection, starts
     * track 0, and each clears it after acting. onCreate resets it to false.
     */
    private boolean pendingRestore;
    /**
     * Set when the activity hands over its non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retained;

    /**
     * Builds the toolbar menu. The share action is forced to show as an icon when enabled and
     * removed otherwise. The refresh action exists only when the playlist can be re-expanded; its
     * MenuItem is kept for the spinner, and a spinner requested before the menu existed starts
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens. Any play
     * order other than SEQUENTIAL checks the shuffle-on entry, and an unknown repeat mode checks
     * repeat-off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.PlayOrder playOrder = getPlayOrder();
                MenuItem item = shuffleMenu.findItem(
                        (playOrder == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;

                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar items. result false lets the superclass see the item too through the final
     * OR: that happens for both shuffle entries, for the repeat entries when there is no playlist
     * yet, and for unknown ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    final String action = audioService.getStopAction();
                    Intent stopIntent = new Intent(action, null, Audio238573.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            // Saving the scroll position first lets refreshList return to the same row once the
            // expanded playlist arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Chooses the share text in order: the service's now-playing text when a track is
            // loaded and the text is not the no_track placeholder, plus the current item's uri
            // when it is a shareable link; otherwise the activity playlist's current item through
            // listeningText; otherwise the default listening text for listeningTextId.
            case R.id.share: {
                String appTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();

                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        appTitle = getString(R.string.listening_to, text);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableLink()) {
                        if (appTitle.length() > 0) {
                            appTitle += " ";
                        }

                        appTitle += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        appTitle = listeningText(playlist.getCurrentItem());
                    }
                }

                // Empty means neither source gave text, for example when the service has no track
                // and the playlist's current index is -1.
                if (appTitle.length() == 0) {
                    appTitle = getString(R.string.listening_to, ListeningText.getText(this, listeningTextId));
                }

                // Launch Share dialog
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, appTitle);
                startActivity(shareIntent);

                break;
            }

            case R.id.shuffle_mode_on: {
                setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
                result = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
                result = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            }


            default: {
                result = false;
                break;
            }
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Set in onCreate; refreshList, playTrack and the receivers use its adapter and expect the
     * view to exist.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh item whose action view serves as the spinner; null until the menu is built,
     * or when the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before refreshItem existed; it is saved in the instance
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action is offered; set true when the playlist can be expanded.
     */
    private boolean needRefresh;
    /**
     * Whether the track arrays describe a playlist that goes through the manager instead of being
     * built directly in onCreate; onRestart and onStop act only when it is true.
     */
    private boolean playlistExpandable;

    /**
     * Tints for emphasised and plain controls; applyColors replaces both from the theme or the
     * toolbar swatch.
     */
    private int activeColor = 0xdfffffff; // 87% white
    private int inactiveColor = 0xdfffffff; // 87% white
    /**
     * Background colour taken from the toolbar swatch and painted onto the music controls bar.
     */
    private int toolbarColor;

    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored. Whenever the
     * preferences object exists the stored value decides, and valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode name. The playlist, service
     * and OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences activityPrefs = getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity",
                Context.MODE_PRIVATE);
        if (activityPrefs != null) {
            result = Playlist.RepeatMode.valueOf(activityPrefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same lookup as getRepeatMode for the play order under PLAYLIST_MODE, defaulting to
     * SEQUENTIAL; the playlist and service are consulted only without a preferences object.
     */
    private Playlist.PlayOrder getPlayOrder() {
        Playlist.PlayOrder result = null;

        SharedPreferences activityPrefs = getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity",
                Context.MODE_PRIVATE);
        if (activityPrefs != null) {
            result = Playlist.PlayOrder.valueOf(activityPrefs.getString("PLAYLIST_MODE",
                    Playlist.PlayOrder.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.playOrder;
            } else if (audioService != null) {
                result = audioService.getPlayOrder();
            } else {
                result = Playlist.PlayOrder.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Redraws both indicators from the stored modes; called after a playlist arrives and after the
     * service connects.
     */
    private void refreshIndicators() {
        Playlist.PlayOrder playOrder = getPlayOrder();
        updatePlayOrderIndicator(playOrder);

        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    /**
     * Expands the refresh item's action view, which acts as the spinner, or defers it by setting
     * startProgressWhenReady until onCreateOptionsMenu runs.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred flag, so a spinner that never started will not start later.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * True when the service is bound, this activity has a playlist, and the service's playlist
     * isSameAs this one. It says nothing about whether audio is actually playing; receivers and
     * controls use it to ignore playback of other lists.
     */
    private boolean isPlaylistPlaying() {
        boolean playing = (audioService != null && playlist != null);
        if (playing) {
            Playlist service = audioService.getPlaylist();
            playing = playlist.isSameAs(service);
        }

        return playing;
    }

    /**
     * Builds the long-press menu for one row. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected decodes. Invalid positions get no entries, the info entry needs a
     * non-null item and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean handled;

        // The item id carries the track position and the group id carries the action.
        // onCreateItemContextMenu adds groups 1 to 4 and 6, using the row position as the id. Items
        // with id -1 go to the superclass.
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Write-settings access decides the route: when granted, the storage
                    // permission step runs at once; otherwise the write-settings request runs
                    // first and onActivityResult continues with the storage step. The break inside
                    // the if keeps both from running.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(1, position);
                            break;
                        }
                        requestWriteSettings(1, position);
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(2, position);
                            break;
                        }
                        requestWriteSettings(2, position);
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(3, position);
                            break;
                        }
                        requestWriteSettings(3, position);
                    }
                    break;

                // Shares one row's listening text. A null item or a missing playlist gives a toast
                // instead and no intent is started.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String text = listeningText(track);
                                // An empty text falls back to the default listening text, the same
                                // fallback the toolbar share uses.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to,
                                        ListeningText.getText(this, listeningTextId)) : text;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Remembers the track and opens progress dialog 3; preparing that dialog is what
                // starts the metadata fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            track.type.isLiveStream();
                            gettingTrackInfo = track;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads a downloadable, non-live track with AUTOPLAY set: through the bound
                // cache service when available, otherwise by starting AudioCacheService with a
                // DOWNLOAD intent.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same download as group 11 but with AUTOPLAY false; the break inside skips the
                // intent path once the bound service took the request.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both start the row's track.
                case 14: {
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15: {
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only when the service is on this playlist and the row is its
                // current track, so other rows cannot control playback.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Rewinds a row. For the current track of this playlist the service seeks to 0 and
                // the cached position is reset; for any other row only the cached position is
                // reset, which needs the cache service. The rows are redrawn whenever something
                // changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refresh;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            refresh = true;
                        } else {
                            refresh = false;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy through the bound service, or by starting
                // AudioCacheService with a DELETE intent when unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.delete(track.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;

                // Unknown groups return the superclass result directly, skipping handled = true.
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
     * Switches for the context menu entries and the toolbar share item; all start enabled, and
     * onCreateItemContextMenu, onContextItemSelected and onCreateOptionsMenu check them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Last step of the sound flow: validates and hands the job to SetRingtoneService. It needs
     * mounted external storage, a playlist, a valid position with an item and a non-live track; a
     * ringtone also needs a phone radio, while notification and alarm sounds do not. Each failed
     * check shows its own long toast, using typeName for the storage and live-stream messages.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Audio238573.this, SetRingtoneService.class);

                            // The service receives the item, the playlist folder and the
                            // RingtoneManager type.
                            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        } else {
                            Toast.makeText(Audio238573.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio238573.this, getString(R.string.unable_to_set_live_stream,
                                typeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio238573.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio238573.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio238573.this, getString(R.string.unable_to_set_no_external_storage,
                    typeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True for any non-null text that differs from lastBadHtml; null text gives false.
     */
    private boolean isNewBadHtml(String text) {
        boolean isNew = text != null && !text.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Completion callback for a track-info fetch, also called directly for a stream whose uri
     * matches lastBadHtml. The task state is cleared at once and the dialog work is posted to the
     * handler. The progress dialog is removed rather than dismissed so the next showDialog(3)
     * creates and prepares it again, which is what starts a new fetch.
     */
    void onTrackInfoReady(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    bindTrackInfo(item, metadata);
                    // Fresh info always opens at the top; only recreation keeps an old scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and optional stream metadata. Metadata counts as
     * present unless it is null or the very StreamMetadata.empty() instance, since the check is by
     * reference. A song title goes under the item title after a blank line: item Radio and song
     * Tune give Radio, an empty line, then Tune, using the platform line separator.
     */
    private void bindTrackInfo(AudioItem item, StreamMetadata metadata) {
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String crlf = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title +
                        crlf + crlf +
                        metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A non-zero server status counts as online.
            trackInfoShoutcast = (metadata.serverStatus != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline));
            // Listener counts, peak, maximum and bitrate each go on their own line under the
            // status, formatted through string resources.
            trackInfoShoutcast += crlf +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                    crlf +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    crlf +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    crlf +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked, so onPrepareDialog hides those sections for
        // freshly bound info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Creates managed dialogs, which are reused until removeDialog. Dialog 2 is the info view, and
     * OK or cancel clears showingTrackInfo so it is not reopened after recreation. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops a running fetch. Other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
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

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Only a running task is cancelled and the dialog removed; with no task
                        // set, cancelling just closes the dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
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
     * Runs on every show. For dialog 2 it fills the info view; for dialog 3 it starts the fetch
     * for gettingTrackInfo, so showing dialog 3 is what triggers a fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section, made of heading, divider line and text, is shown only when its string
            // is non-empty and set to GONE otherwise; a missing title shows track_has_no_title.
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

                        // The scroll is posted so it runs after the new text is laid out;
                        // ScrollView clamps scrollTo to its content height, so an earlier call
                        // would end at 0. The offset is only restored when a description exists.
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
        } else if (id == 3) {
            // Preparing dialog 3 starts the fetch: streams use MetadataFetchTask, assets
            // AssetInfoTask and other files FileInfoTask. Each reports back through the item's
            // callback.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                // Live streams fetch stream metadata unless the uri matches lastBadHtml, in which
                // case empty metadata is shown straight away.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackInfo = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio238573_DownloadListener(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        onTrackInfoReady(item, StreamMetadata.empty());
                    }
                } else {
                    gettingTrackInfo = item;

                    // Assets are opened as a file descriptor on this thread before the task
                    // starts; openFd throws IOException when the path is missing or cannot be
                    // opened that way.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(new Audio238573_MetadataCallbackImpl(this, item));
                        infoTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Assets are opened relative to the playlist folder when it is set:
                            // folder "sounds" and uri "a.mp3" give "sounds/a.mp3". A null or empty
                            // folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // On failure the fetch state is cleared and
                            // Audio238573_ShowTrackInfoTask is posted for the item.
                            e.printStackTrace();
                            infoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Audio238573_ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(new Audio238573_MetadataCallbackImpl(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Row taps start the track; negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts, but only while the service is on
     * this playlist, so playback started from another list leaves this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistPlaying()) {
                if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.STATE");

                    intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.PLAYER_TYPE", 0);

                    // The STATE extra must be a PlaybackState name, since valueOf throws for
                    // anything else. Preparing resets the seek bar and time and shows pause;
                    // Stopped resets and blanks the title unless it shows the no_track
                    // placeholder; Playing reloads the controls; Paused shows play and blinks the
                    // time.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPause(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }

                        case Stopped: {
                            resetSeekBar();
                            updatePlayPause(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }

                        case Playing: {
                            updateControls();
                            updatePlayPause(true);
                            stopBlinking();
                            break;
                        }

                        case Paused: {
                            updatePlayPause(false);
                            startBlinking();
                            break;
                        }

                        default:
                            break;
                    }

                    // Every state change redraws the rows, which show per-track play state.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position arrives in the same unit as the seek bar maximum, which
                        // updateControls sets from getDuration.
                        int seekPosition = intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track placeholder. While stopped, new text is
                    // blanked unless the title currently shows the placeholder.
                    String text = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.NOW_PLAYING_TEXT");

                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }

                    setTrackTitle(text);
                } else if (!"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.ERROR".equals(action)) {
                    // ERROR replaces the title with the message text; TRACK_CHANGED matches no
                    // branch and changes nothing here.
                    String errorCode = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.ERROR_MESSAGE");
                    if (errorCode != null) {
                        setTrackTitle(errorCode);
                    }
                }
            }
        }
    }

    /**
     * serviceBound is set by the connection callback, while bindRequested is set as soon as
     * bindService is called, so onStart does not bind twice before the callback arrives. onStop
     * unbinds when either is set and clears both.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    private boolean bindRequested;
    /**
     * Next visibility the blinker gives the time label, flipped on each tick.
     */
    private boolean blinkVisible;

    /**
     * Service instances taken from the binders; audioService is null until connected and again
     * after onDestroy, so its uses check for null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * On connection the activity and service settle on one playlist. If the service already holds
     * a non-empty playlist with the same tracks, the activity adopts the service's object so both
     * share current index and state; if the service has none or an empty one, it receives the
     * activity's. A different non-empty playlist is left alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the audio service; get the service instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            updateControls();

            // A service already paused when the activity connects makes the time label blink.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Update playlist
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSameAs(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A restore requested before the service connected starts track 0 now.
                if (pendingRestore) {
                    playTrack(0);
                    pendingRestore = false;
                }
            }

            refreshIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service loads this screen's cache file; disconnection drops the
     * cache callback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the cache service; get the service instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            cacheService.loadCache("Audio238573_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheCallback = null;
        }
    };

    private CacheCallback cacheCallback;

    /**
     * Views looked up lazily and cached; onStop drops seekBar and trackTitleView so they are
     * looked up again when the activity returns.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Background pass that brings cache entries in line with storage and playback. The activity
     * field must be set before execute. doInBackground returns whether anything changed, and
     * onPostExecute then redraws the rows. onStop cancels a running check, and the loops stop at
     * the next item after cancellation.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio238573 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refresh = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per pass and apply to every item.
                boolean autoCleanup = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    Playlist audioServicePlaylist = activity.audioService.getPlaylist();
                    Playlist currentPlaylist = activity.playlist;

                    boolean samePlaylist = currentPlaylist.isSameAs(audioServicePlaylist);
                    // When the service plays a different playlist, AudioItem.empty() is used as
                    // the active item so no row counts as current.
                    AudioItem activeItem = (samePlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty());
                    int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = (item.isSameAs(activeItem));

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A downloaded entry is marked not saved unless storage is
                                // available and its file still exists: storage available but the
                                // file gone gives isCachedFile false, so setSaved(false) runs.
                                if (cacheItem.downloaded && (!(autoCleanup && activity.isCachedFile(uri)))) {
                                    activity.cacheService.setSaved(uri, false);
                                    refresh = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries start downloading when auto-download is on, for
                                // downloadable non-live items.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !sameItem) {
                                        activity.cacheService.setState(uri,
                                                CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }

                            // The current item gets STREAMING or PLAYING from the service's state,
                            // or PAUSED; a stopped service leaves its state unchanged.
                            if (samePlaylist && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        refresh = true;
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        refresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the saved-flag check runs.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri) &&
                                    activity.cacheService.getItem(uri).downloaded &&
                                    (!(autoCleanup && activity.isCachedFile(uri)))) {
                                activity.cacheService.setSaved(uri, false);
                                refresh = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            return new Boolean(refresh);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // NOP
        }
    }

    private CacheCheckTask cacheCheckTask;

    /**
     * Puts the seek bar at 0 and the time label at 0:00, looking the bar up if it is not cached.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The label is forced visible after stopping so it never stays hidden from the last blink;
     * nothing happens until both the blinker and the time view exist.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows exactly one of play and pause. A playing flag counts only while the service is on this
     * playlist, so playback from another list shows play here.
     */
    private void updatePlayPause(boolean isPlaying) {
        isPlaying = (isPlaying && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the service position and reschedules itself every 1000 ms while playing; once the
     * service stops playing it stops rescheduling, and updateControls starts it again. A position
     * of -1 passes -1 to the seek bar, which clamps it to 0, and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Refreshes the seek bar, times, title and buttons from the service. The bar is looked up anew
     * on each call and is enabled only while the service is on this playlist; with no track loaded
     * it sits at 0. A duration of -1 shows 0:00 as the total, and the title is set only when the
     * title view is not cached.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int durationMilliseconds = audioService.getDuration();
                    if (durationMilliseconds != -1) {
                        setTotalTime(TimeFormatter.format(durationMilliseconds));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed on each refresh. Only user drags seek, and only on
                // this playlist, while the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekbar, int progress,
                                                                boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlaylistPlaying()) {
                                            audioService.seekTo(progress);
                                        }

                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekbar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekbar) {
                            }
                        }
                );

                // audioService is non-null here because the enclosing check required it.
                updatePlayPause(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Each tick flips the time label between visible and invisible; BlinkController decides the
     * timing.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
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
     * Hands a newly loaded or expanded playlist to the service while keeping the service's place.
     * When the service's playlist has the same tracks, its current track is located in the new
     * playlist and set as current, the player state is copied, and the new playlist replaces the
     * service's. A service with no playlist simply receives the new one.
     */
    private void syncPlaylist(Playlist playlistToSync) {
        if (audioService != null && playlistToSync != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // equals is checked against the playlist field, not playlistToSync. From
                // PlaylistManagerReceiver the two are the same object, because the field is
                // assigned just before the call.
                if (!servicePlaylist.equals(playlist)) {
                    // Different tracks: return without touching the service, which keeps playing
                    // its own list.
                    if (!servicePlaylist.isSameAs(playlistToSync)) {
                        return;
                    }

                    int servicePosition = servicePlaylist.getCurrentIndex();

                    // The service's index is used only when it is valid and points at the
                    // service's current item; otherwise the item is looked up in the new playlist
                    // with indexOf, then with indexOfUri.
                    if (servicePosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            servicePosition = playlistToSync.indexOf(item);
                            if (servicePosition == -1) {
                                servicePosition = playlistToSync.indexOfUri(item.uri);
                            }
                        } else {
                            servicePosition = -1;
                        }
                    }

                    // An index of -1, or one outside the new playlist, leaves its current index
                    // unchanged.
                    if (playlistToSync.isValidIndex(servicePosition)) {
                        playlistToSync.setCurrentIndex(servicePosition);
                    }
                }

                playlistToSync.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlistToSync);
            audioService.startPosition = 0;
        }
    }

    /**
     * Computes the active and inactive tints and applies them to the controls. -1 means no swatch
     * colour: the foreground colour of the toolbar theme is used when that theme attribute exists,
     * otherwise the previous activeColor stays. The inactive tint is derived from the active one
     * through the theme, or equals it without a theme.
     */
    private void applyColors(int swatchBgColor) {
        if (swatchBgColor == -1) {
            int theme = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeAttrs.getForegroundColor(ThemeAttrs.createThemeContext(this, theme));
            }
        } else {
            activeColor = swatchBgColor;
        }

        inactiveColor = activeColor;

        int theme = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.createThemeContext(this, theme), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView temp = (TextView) findViewById(R.id.track_title);
        if (temp != null) {
            temp.setTextColor(activeColor);
        }

        temp = (TextView) findViewById(R.id.time_current);
        if (temp != null) {
            temp.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators get the inactive tint here; refreshIndicators later applies the
        // mode-specific tint.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        temp = (TextView) findViewById(R.id.time_total);
        if (temp != null) {
            temp.setTextColor(activeColor);
        }
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code 50 is the write-settings page opened by requestWriteSettings. If access is now
     * granted and a request is parked, the flow continues with the storage permission step;
     * otherwise the parked request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent resultIntent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingType != -1) {
                    requestWriteStorage(pendingRequestCode, pendingType);
                }
            } else {
                pendingRequestCode = -1;
                pendingType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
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
    protected void onUserLeaveHint() {
    }

    /**
     * Called with toolbar swatch colours, -1 meaning none. The background colour paints the
     * controls bar, and the title colour becomes the active tint through applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBgColor, int swatchTitleColor) {
        if (swatchBgColor != -1) {
            toolbarColor = swatchBgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(swatchTitleColor);
    }

    /**
     * Sets up the controls bar, button listeners and list, restores saved dialog and refresh
     * state, then obtains the playlist: through the playlist manager when the track arrays are
     * expandable, or built directly from the resource arrays otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio238573_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id from the inflated layout instead of assigning a new one.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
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

        ImageButton temp = (ImageButton) findViewById(R.id.prev);
        if (temp != null) {
            temp.setOnClickListener(this);
        }

        temp = (ImageButton) findViewById(R.id.next);
        if (temp != null) {
            temp.setOnClickListener(this);
        }

        temp = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (temp != null) {
            temp.setOnClickListener(this);
        }

        temp = (ImageButton) findViewById(R.id.indicator_repeat);
        if (temp != null) {
            temp.setOnClickListener(this);
        }

        // The layout must contain the recycler; a null result from findViewById would throw here.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (listeningTextId == -1) {
            listeningTextId = ListeningText.getDefaultMode(this);
        }

        boolean dontExpand = false;

        // Keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch interrupted by recreation forces a zero max age below.
            if (gettingTrackInfo != null) {
                dontExpand = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRestore = false;

        // When the manager is already loading or expanding, such as when the activity is recreated
        // while a request runs, no new request is made and the result arrives through
        // PlaylistManagerReceiver.
        if (!Audio238573_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio238573_track_types,
                    R.array.Audio238573_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. With the info dialog showing or a
                // fetch pending the max age is 0 instead.
                long maxAge = (!showingTrackInfo && !dontExpand ? 24 * 60 * 60 * 1000L : 0L);
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built in place from the resource arrays with the
                // stored modes and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = MY_PLAYLIST_KEY;

                builder = builder.fromResources(this,
                        R.array.Audio238573_track_files,
                        R.array.Audio238573_track_titles,
                        R.array.Audio238573_track_descriptions,
                        R.array.Audio238573_track_types
                );

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playOrder = getPlayOrder();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the saved ones are
            // kept. A running expansion restarts the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio238573_track_types,
                        R.array.Audio238573_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio238573_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme tints apply until onToolbarSwatchReady supplies swatch colours.
        applyColors(-1);
    }

    /**
     * Transport and indicator clicks. Play hands the activity's playlist to the service and plays
     * its current index, or 0 without a playlist. Previous and next go through the service only
     * when it is on this playlist; otherwise they move the activity's cursor and redraw the rows,
     * or show a toast when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final String action = audioService.getPlayAction();
                    Intent startIntent = new Intent(action, null, Audio238573.this, audioService.getClass());
                    startIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final String action = audioService.getPauseAction();
                    Intent pauseIntent = new Intent(action, null, Audio238573.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final String action = audioService.getStopAction();
                    Intent stopIntent = new Intent(action, null, Audio238573.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    final String action = audioService.getPreviousAction();
                    Intent prevIntent = new Intent(action, null, Audio238573.this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio238573.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    final String action = audioService.getNextAction();
                    Intent nextIntent = new Intent(action, null, Audio238573.this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio238573.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, each with its toast.
                Playlist.PlayOrder playOrder = getPlayOrder();
                if (playOrder == Playlist.PlayOrder.SEQUENTIAL) {
                    setPlayOrder(Playlist.PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(Playlist.PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load Audio238573_playlist.json with the given max age in ms;
     * the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238573.PlaylistManager.action.LOAD", null,
                this, Audio238573_PlaylistManager.class);

        loadIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", "Audio238573_playlist.json");
        loadIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio238573_activity_title);
    }

    /**
     * Cancels a running info fetch and drops the references, so no fetch callback works on a
     * destroyed activity's state.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returning to an expandable playlist repeats the manager's last recorded step: EXPANDED
     * expands again and SAVED reloads the file with a one-day max age of 86,400,000 ms; any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio238573_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The scroll position and player state are stored each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Answers the storage request made in requestWriteStorage. Codes 1, 2 and 3 match ringtone,
     * notification and alarm, and pendingType holds the list position. The parked values are
     * cleared afterwards for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingType = -1;
    }

    /**
     * Path given to the playlist builder in onCreate and expandPlaylist; both must use the same
     * value.
     */
    private static final String MY_PLAYLIST_KEY =
            "Audio238573/playlist_720670_613285_238573";

    /**
     * Saves the info dialog content and flags that onCreate reads back. The scroll offset is read
     * from the live view only while the dialog shows; otherwise no offset is stored and 0 is
     * restored.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Request code and list position parked during the permission steps; -1 means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingType = -1;
    /**
     * Play mode read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Binds the audio service once per start, registers the three receivers if they are not yet
     * registered, and refreshes the controls. Registering here and removing in onStop keeps
     * broadcasts reaching the activity only while it is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.audio.action.START", null,
                    Audio238573.this, AudioService.class);

            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, broadcastFilter);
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

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238573.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238573.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238573.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache check, unbinds when a bind is active or requested, unregisters the receivers, drops
     * cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio238573_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        stopBlinking();
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        stopRefreshAnimation();
    }

    /**
     * The activity's own playlist; after onServiceConnected it may be the same object as the
     * service's, or a different one.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
}
