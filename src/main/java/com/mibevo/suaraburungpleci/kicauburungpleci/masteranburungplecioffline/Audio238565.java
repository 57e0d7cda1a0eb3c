/*
 * Shows one playlist of audio tracks above a set of transport controls, plays them through a bound
 * AudioService and follows its state through broadcasts. The playlist is either built straight
 * from resource arrays or, when expandable, obtained from Audio238565_PlaylistManager, which
 * answers LOAD, EXPAND and SAVE requests with broadcasts handled by PlaylistManagerReceiver. The
 * activity's playlist field and the service's playlist are compared with isSameAs throughout, and
 * only when they match do the seek bar, the play/pause state and the service broadcasts apply to
 * this screen. onCreate obtains the playlist, onStart binds the player and registers the
 * receivers, and onStop unbinds, unregisters and may save the playlist file. A per-track context
 * menu chains permission checks into SetRingtoneService, opens a track-info dialog fed by
 * background metadata tasks, and drives AudioCacheService downloads.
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
 * The activity is its own click, item-click and context-menu listener. onCreate registers it on
 * the control buttons, and refreshTrackList passes it three times to the PlaylistAdapter, which
 * calls onItemClick and onCreateItemContextMenu for rows.
 */
public class Audio238565 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Created once in the static initializer and shared by every instance; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker themeChecker;

    private static boolean isFirstRun = true;
    private int toolbarColor;
    private String statusText;
    /**
     * Set only when playerConnection connects and cleared in onDestroy, so it is null until the
     * first bind completes, and each use checks it first. onServiceDisconnected does not clear it.
     */
    private AudioService audioService;
    private Audio238565.AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheServiceBound and cacheService are written only by cacheServiceConnection. While
     * cacheService is null, the download and delete actions fall back to starting
     * AudioCacheService with intents, while cancelling a download does nothing and resetting a
     * position changes no cache record.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private Audio238565.PlaylistManagerReceiver playlistReceiver;
    private Audio238565.CacheStatusTask cacheTask;
    /**
     * The content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo strings hold what dialog 2 shows. showTrackInfo fills
     * them, onSaveInstanceState writes them out under their own keys and onCreate reads them back,
     * so the dialog content survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while progress dialog 3 is up. onPrepareDialog
     * starts the fetch from it, and showTrackInfo, a cancel or an asset error clear it. It is
     * saved as a parcelable so a fetch in progress can be resumed after recreation.
     */
    AudioItem pendingTrackInfoItem;
    MetadataTask trackInfoTask;
    /**
     * The URI that hasNewBadHtml compares against before a live-stream metadata fetch. It is
     * volatile, so a write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, the next refreshTrackList or player connection starts track 0 and resets the flag
     * to false; onCreate sets it false.
     */
    private boolean needsRefresh;
    private boolean isRetainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records an expand request for the refresh action made before onCreateOptionsMenu has created
     * refreshMenuItem. onCreateOptionsMenu expands the item when it finds this flag set.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true only for an
     * expandable playlist.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The playlist the list shows. After the player connects it may be the very object the service
     * holds, and isSameAs comparisons with the service's playlist decide whether the controls act
     * on the service or only on this list.
     */
    private Playlist playlist;
    private CacheCallback cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate replaces it with ListeningText.getDefaultMode. It selects the
     * fallback share text used when a track description is empty.
     */
    int shareSourceIndex;
    /**
     * pendingPermissionRequest holds request code 1, 2 or 3 (ringtone, notification, alarm) and
     * pendingPermissionType holds the track index, with -1 in both meaning nothing is waiting.
     * Together they carry the choice across the rationale dialog, the system permission prompt and
     * the write-settings screen.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionType;
    private PlayerType playerType;
    private Toast toast;
    private int themeColor;
    private int inactiveColor;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceStarted turns true as soon
     * as a bind is requested. This keeps onStart and playTrackAt from binding twice while the
     * connection is pending, and onStop unbinds in either case.
     */
    private boolean serviceBound;
    private boolean serviceStarted;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * The next visibility the blink runnable applies to the current-time label; it flips on every
     * tick.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. showTrackInfo
     * and the dialog code use it to run UI work coming from metadata callbacks.
     */
    private final Handler handler;
    private int displayRotation;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * progressBlinker blinks the current-time label while playback is paused, and progressUpdater
     * refreshes the seek bar once a second while it plays.
     */
    private BlinkController progressBlinker;
    private Runnable progressUpdater;

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Only the three types used by setTrackAs
     * are accepted; any other value throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds the share text for one item. A titled item gets its non-empty artist, album and year
     * in parentheses, comma-separated in that order, then its URI when it is a shareable link. For
     * title "Dawn", artist "Kim", no album and year "2001" this gives "Dawn (Kim, 2001)". An
     * untitled item falls back to its URI alone, without the link check, and a null item or one
     * with neither title nor URI gives "". The result is always passed through the listening_to
     * format string.
     */
    private String describeTrack(AudioItem item) {
        String title;
        if(item != null) {
            title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of the three parts is present,
                // so a bare title stays "Dawn" with no empty "()".
                if(hasArtist || hasAlbum || hasYear) {
                    String src = title + " (";
                    if(hasArtist) {
                        src = src + artist;
                        if(hasAlbum) {
                            src = src + ", " + album;
                        }

                        if(hasYear) {
                            src = src + ", " + year;
                        }
                    } else if(hasAlbum) {
                        src = src + album;
                        if(hasYear) {
                            src = src + ", " + year;
                        }
                    } else if(hasYear) {
                        src = src + year;
                    }

                    title = src + ")";
                }

                // The URI of a shareable link is appended to the text after a single space.
                if(item.isShareableLink()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }
            } else if(item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            } else {
                title = "";
            }
        } else {
            title = "";
        }

        return this.getString(R.string.listening_to, title);
    }

    /**
     * Entry point for the storage step of setting a track as ringtone, notification or alarm; type
     * carries the track index from the context menu. The pair is recorded first. Then, if
     * WRITE_EXTERNAL_STORAGE is granted, it acts at once; otherwise it either shows a rationale
     * dialog whose OK button issues the system request, or issues the request directly. A system
     * request finishes in onRequestPermissionsResult with the same code.
     */
    private void checkStoragePermission(final int requestCode, final int type) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionType = type;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial, so the user
            // sees the explanation before being asked again.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The positive branch keeps the pending pair because
                        // onRequestPermissionsResult reads it.
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio238565.this.pendingPermissionRequest = -1;
                                Audio238565.this.pendingPermissionType = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio238565.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio238565.this.pendingPermissionRequest);
                                return;
                            default:
                                Audio238565.this.pendingPermissionRequest = -1;
                                Audio238565.this.pendingPermissionType = -1;
                        }
                    }
                };
                // Back or a touch outside the dialog cancels it, and clearing the pair keeps a
                // later onActivityResult from resuming a request the user dismissed.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio238565.this.pendingPermissionRequest = -1;
                        Audio238565.this.pendingPermissionType = -1;
                    }
                };
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // The permission is already granted. Request code 1, 2 or 3 picks ringtone,
            // notification or alarm, and the pair is cleared because nothing is left pending. Code
            // 2 with track 4 becomes setTrackAs(4, TYPE_NOTIFICATION).
            switch(requestCode) {
                case 1:
                    this.setTrackAs(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setTrackAs(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setTrackAs(type, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingPermissionRequest = -1;
            this.pendingPermissionType = -1;
        }

    }

    /**
     * Asks first, and on OK opens the system screen that lets this package modify system settings,
     * using request code 50. onActivityResult picks up from there with the stored pair. Any other
     * button, or a cancel, clears the pair.
     */
    private void checkWriteSettingsPermission(final int requestCode, final int type) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionType = type;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio238565.this.pendingPermissionRequest = -1;
                        Audio238565.this.pendingPermissionType = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent nextIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The "package:" URI names this app, so the screen opens on its own entry.
                        nextIntent.setData(Uri.parse("package:com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"));
                        Audio238565.this.startActivityForResult(nextIntent, 50);
                        return;
                    default:
                        Audio238565.this.pendingPermissionRequest = -1;
                        Audio238565.this.pendingPermissionType = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio238565.this.pendingPermissionRequest = -1;
                Audio238565.this.pendingPermissionType = -1;
            }
        };
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Runs these checks in order: external storage mounted, a playlist loaded, the index valid,
     * the item not a live stream, and for TYPE_RINGTONE a phone radio. The first failing check
     * shows a long toast and stops. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the type, and reports back with RINGTONE_SET or ERROR broadcasts.
     */
    private void setTrackAs(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED, meaning storage is readable and
        // writable.
        if("mounted".equals(state)) {
            if(this.playlist != null) {
                AudioItem e = this.playlist.isValidIndex(index)?this.playlist.getItem(index):null;
                if(e != null) {
                    if(e.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent nextIntent = new Intent(this, SetRingtoneService.class);
                        nextIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.AUDIO_ITEM", e);
                        nextIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        nextIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(nextIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Finds the label on first use and keeps it. A layout without it is skipped silently.
     */
    private void setCurrentTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private void setTotalTimeText(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Also stores the text in statusText. onSaveInstanceState saves it so onCreate can restore the
     * title after recreation, and the Stopped handling compares it with no_track.
     */
    private void setTrackTitle(String name) {
        this.statusText = name;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(name);
        }

    }

    /**
     * Asks Audio238565_PlaylistManager to LOAD the saved playlist file, passing a maximum age in
     * milliseconds. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * receiver expands the playlist on the latter.
     */
    private void reloadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238565.PlaylistManager.action.LOAD", (Uri)null, this, Audio238565_PlaylistManager.class);
        serviceIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", "Audio238565_playlist.json");
        serviceIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(serviceIntent);
    }

    /**
     * Makes index current in this playlist. Then, if the adapter has an item there and the service
     * is known, it gives the service this playlist, resets its start position, turns off auto-play
     * and sends the play action with the track index. Without a service nothing plays and only the
     * index moves.
     */
    private void playTrackAt(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null?(AudioItem)adapter.getItem(index):null;
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes the next updateSeekBar reread the now-playing
            // text from the service, because it sets the title only when this field is null.
            this.trackTitleView = null;
            // When not yet bound, this binds with BIND_AUTO_CREATE, and the connection
            // callback updates the seek bar. Setting serviceStarted keeps onStart from binding a
            // second time.
            if(!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }

    }

    /**
     * A colorHint of -1 means no hint. themeColor then comes from the foreground colour of the
     * toolbar theme, or keeps its current value if the theme attribute is missing. inactiveColor
     * is derived from the same theme, with themeColor as fallback. Transport buttons and the time
     * and title labels take themeColor. Shuffle and repeat take inactiveColor here, and
     * updateModeIcons recolours them by their mode.
     */
    private void applyThemeColors(int colorHint) {
        if(colorHint != -1) {
            this.themeColor = colorHint;
        } else {
            int toolbarTheme = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                this.themeColor = ThemeAttrs.getForegroundColor(ThemeAttrs.createThemeContext(this, toolbarTheme));
            }
        }

        this.inactiveColor = this.themeColor;
        int attrId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
        if(attrId != 0) {
            this.inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.createThemeContext(this, attrId), this.themeColor);
        }

        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackView = (TextView)this.findViewById(R.id.track_title);
        if(trackView != null) {
            trackView.setTextColor(this.themeColor);
        }

        TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if(currentTimeView != null) {
            currentTimeView.setTextColor(this.themeColor);
        }

        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if(prevView != null) {
            prevView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if(nextView != null) {
            nextView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if(totalTimeView != null) {
            totalTimeView.setTextColor(this.themeColor);
        }

    }

    /**
     * True only when the service holds a playlist that isSameAs matches with this one, and
     * false without a service or a playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isPlaying = false;
        if(this.audioService != null && this.playlist != null) {
            isPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
        }

        return isPlaying;
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the cache service gives for that URI.
     */
    private boolean isCachedFileAvailable(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
    }

    // Carries the activity's current play position over to a newly loaded playlist before handing it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if(current != null) {
                // Remapping is needed only when the service's playlist is not the activity's own.
                // If it is a different playlist altogether, the service keeps its own and this
                // method returns without handing over newPlaylist.
                if(!current.equals(this.playlist)) {
                    if(!current.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Worked case: the service's own list has current index 2, but the item the
                    // service is playing is not at index 2 in it. The item is then searched for in
                    // newPlaylist, first as an item and then by URI; if it is found at 5,
                    // newPlaylist's current index becomes 5. Not finding it gives -1, which
                    // isValidIndex rejects, leaving newPlaylist's index unchanged.
                    int index = current.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem curItem = this.audioService.getCurrentItem();
                        if(curItem != null) {
                            index = newPlaylist.indexOf(curItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(curItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's state into the new list, so the saved state and the rows
                // match what is actually playing. This also runs when the service already holds
                // this activity's list.
                newPlaylist.playerState = this.audioService.getState();
            }

            // Also reached when the service has no playlist yet, in which case it simply receives
            // the new one with a zero start position.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Refreshes the seek bar, time labels, title and play/pause buttons from the service. The bar
     * is enabled only when the service plays this playlist; otherwise it is disabled and returns
     * without further changes. A position or duration of -1 shows "0:00". While playing,
     * progressUpdater is scheduled one second later and then keeps rescheduling itself.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
            } else {
                this.seekBar.setEnabled(false);
                return;
            }

            if(this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is read from the service only when the cached title view is null,
                // which playTrackAt and onStop arrange by clearing it.
                if(this.trackTitleView == null) {
                    String message = this.audioService.getNowPlayingText();
                    this.setTrackTitle(message);
                }

                int position = this.audioService.getPosition();
                int seconds;
                if(position != -1) {
                    this.seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    this.setCurrentTimeText(timeString);
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }

                seconds = this.audioService.getDuration();
                if(seconds != -1) {
                    String totalTime = TimeFormatter.format(seconds);
                    this.setTotalTimeText(totalTime);
                } else {
                    this.setTotalTimeText("0:00");
                }

                if(this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }

            // The listener is reattached on every call. Only user drags act on it: the service
            // seeks only if it still plays this list, and the current-time label follows the thumb
            // either way.
            SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(fromUser && Audio238565.this.audioService != null) {
                        if(Audio238565.this.isCurrentPlaylistPlaying()) {
                            Audio238565.this.audioService.seekTo(progress);
                        }

                        String timeString = TimeFormatter.format(progress);
                        Audio238565.this.setCurrentTimeText(timeString);
                    }

                }
            };
            this.seekBar.setOnSeekBarChangeListener(listener);
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Settings.System.canWrite exists only from API 23, so older versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having phone service; otherwise any phone type other
     * than 0 (PHONE_TYPE_NONE) does. The result gates the ringtone menu entry and the ringtone
     * case of setTrackAs.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhoneService = false;
        if(telephonyManager == null) {
            hasPhoneService = true;
        }

        if(telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            if(type != 0) {
                hasPhoneService = true;
            }
        }

        return hasPhoneService;
    }

    /**
     * Needs both the blinker and a cached label. After stopping, the label is forced visible so a
     * blink cycle cannot leave it hidden.
     */
    private void stopBlinking() {
        if(this.progressBlinker != null && this.currentTimeView != null) {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if(this.progressBlinker != null) {
            this.progressBlinker.start();
        }
    }

    /**
     * Zeroes the bar and shows "0:00"; it is used when the service reports Stopped.
     */
    private void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Reads both modes from preferences and redraws the two indicator icons. It is called after
     * the player connects and after a playlist arrives.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.loadShuffleMode());
        this.updateRepeatIcon(this.loadRepeatMode());
    }

    /**
     * Reads REPEAT_MODE from the shared "AudioActivity" preferences, defaulting to OFF, and
     * converts it with valueOf, which throws on an unknown name. Only when no preferences object
     * exists does it fall back to this playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }

        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Follows the same pattern as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL and
     * falling back to the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.PlayOrder loadShuffleMode() {
        Playlist.PlayOrder playOrder = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name());
            playOrder = Playlist.PlayOrder.valueOf(shuffleName);
        }

        if(playOrder == null) {
            if(this.playlist != null) {
                playOrder = this.playlist.playOrder;
            } else if(this.audioService != null) {
                playOrder = this.audioService.getPlayOrder();
            } else {
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
        }

        return playOrder;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service holds this playlist, so a service playing another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && this.isCurrentPlaylistPlaying();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * SHUFFLE only recolours the icon with themeColor and keeps its drawable. SEQUENTIAL and any
     * other value reset the shuffle drawable and use inactiveColor.
     */
    private void updateShuffleIcon(Playlist.PlayOrder shuffleMode) {
        ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * OFF shows the plain repeat icon in inactiveColor and ONE_TRACK the repeat-one icon in
     * themeColor. ALL_TRACKS shows the plain repeat icon in themeColor, so it differs from OFF by
     * colour only.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            switch(repeatMode) {
                case OFF:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeAttrs.getAttrColor(this, R.attr.colorPrimary);
                    repeat.setColorFilter(primaryColor);
                    repeat.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Starts a full expansion. It builds an empty playlist carrying the path, the stored modes and
     * this class name, registers it with Audio238565_PlaylistManager, then sends EXPAND with the
     * four resource arrays and the file name, asking the manager to save afterwards. The refresh
     * action shows progress until PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING status,
     * collapses it.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238565.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio238565_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio238565/playlist_720670_613285_238565";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playOrder = this.loadShuffleMode();
        expander.repeatMode = this.loadRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist pList = expander.build();
        // The playlist is registered before the service is started. PlaylistManagerReceiver later
        // reads the result back through getCurrentPlaylist.
        Audio238565_PlaylistManager.setCurrentPlaylist(pList);
        serviceIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238565_track_files);
        serviceIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238565_track_titles);
        serviceIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio238565_track_descriptions);
        serviceIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238565_track_types);
        serviceIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", "Audio238565_playlist.json");
        serviceIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);
        this.expandRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row saved as "listIndex" by savePlaybackState. With needsRefresh set, a playlist and
     * a service, track 0 starts when the service is stopped or is paused on a different list.
     * Because && binds tighter than ||, a service paused on this same list is left alone.
     * needsRefresh is cleared either way.
     */
    private void refreshTrackList() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio238565));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                int positionIndex = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(positionIndex);
                }
            }

            if(this.needsRefresh && this.playlist != null && this.audioService != null) {
                boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    this.playTrackAt(0);
                }

                this.needsRefresh = false;
            }
        }

    }

    /**
     * True for a non-null URI that differs from lastBadHtml. While lastBadHtml is null, any
     * non-null URI counts as new.
     */
    private boolean hasNewBadHtml(String nextHtml) {
        return nextHtml != null && !nextHtml.equals(this.lastBadHtml);
    }

    /**
     * May be called from metadata callbacks on any thread. The task and the pending item are
     * cleared at once, and the UI work is posted to handler: it closes progress dialog 3, fills
     * the trackInfo fields and shows dialog 2, which onPrepareDialog fills from them. For item
     * "Radio One" with song "Tune", the title becomes "Radio One", two line separators, then
     * "Tune".
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio238565.this.removeDialog(3);
                    // Compared by reference with StreamMetadata.empty(). A null value or that
                    // empty instance yields only the item title and no server block.
                    if(metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if(metadata.getSongTitle().length() > 0) {
                            Audio238565.this.trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            Audio238565.this.trackInfoTitle = item.title;
                        }

                        String statusText;
                        // Any non-zero serverStatus counts as online. The server block has five
                        // lines (status, current and unique listeners, peak, max, and bitrate),
                        // joined with the platform line separator.
                        if(metadata.serverStatus != 0) {
                            statusText = Audio238565.this.getString(R.string.metadata_status_online);
                        } else {
                            statusText = Audio238565.this.getString(R.string.metadata_status_offline);
                        }

                        String listenerText = Audio238565.this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners));
                        String peakText = Audio238565.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners));
                        String maxText = Audio238565.this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners));
                        int bitrate = metadata.bitrate;
                        String bitrateText = Audio238565.this.getString(R.string.metadata_bitrate, Integer.valueOf(bitrate));
                        StringBuilder builder = (new StringBuilder()).append(statusText).append(newline);
                        builder.append(listenerText).append(newline);
                        builder.append(peakText).append(newline);
                        builder.append(maxText).append(newline);
                        builder.append(bitrateText);
                        Audio238565.this.trackInfoShoutcast = builder.toString();
                    } else {
                        Audio238565.this.trackInfoTitle = item.title;
                        Audio238565.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared here, so the dialog hides those
                    // sections; only the title, the server block and the description can show.
                    Audio238565.this.trackInfoArtist = "";
                    Audio238565.this.trackInfoAlbum = "";
                    Audio238565.this.trackInfoYear = "";
                    Audio238565.this.trackInfoDescription = item.description;
                    Audio238565.this.trackInfoScrollY = 0;
                    Audio238565.this.showingTrackInfo = true;
                    Audio238565.this.showDialog(2);
                    Audio238565.this.hasNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. The cancel
     * listener covers back and outside touches, which call neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Keeps one Toast and changes its text, so quick repeated taps reuse it instead of creating a
     * new toast each time. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Applies the mode to the service and to this playlist, redraws the icon and commits
     * REPEAT_MODE synchronously, so loadRepeatMode sees it at once. A non-empty message is shown
     * as a toast; menu choices pass null and show none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Sets the order on this playlist and on the service's playlist, shuffling each one for
     * SHUFFLE; switching to SEQUENTIAL only changes the order field here. It then redraws the icon
     * and commits PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.PlayOrder shuffleMode, String message) {
        if(this.playlist != null) {
            this.playlist.playOrder = shuffleMode;
            if(shuffleMode == Playlist.PlayOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist srcPlaylist = null;
        if(this.audioService != null) {
            srcPlaylist = this.audioService.getPlaylist();
        }

        if(srcPlaylist != null) {
            srcPlaylist.playOrder = shuffleMode;
            if(shuffleMode == Playlist.PlayOrder.SHUFFLE) {
                boolean playlistEqual = false;
                if(this.playlist != null) {
                    // The service's list is shuffled only when hasSameTracks reports that it
                    // differs from this one. After onServiceConnected, both fields can refer to
                    // the same Playlist object, which was already shuffled above.
                    playlistEqual = srcPlaylist.hasSameTracks(this.playlist);
                }

                if(!playlistEqual) {
                    srcPlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = this.getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * If the menu item exists, its action view is expanded now; otherwise startProgressWhenReady
     * defers the expansion to onCreateOptionsMenu.
     */
    private void expandRefreshAction() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Collapses the item when it exists and always clears the deferred flag, so a later
     * onCreateOptionsMenu does not show progress again.
     */
    private void collapseRefreshAction() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Writes to this activity's own preferences, not the shared "AudioActivity" file. It saves the
     * first fully visible row (-1 when there is none becomes 0) and, when a playlist exists, its
     * player state name and current index. Nothing is written without a layout manager.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int viewIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(viewIndex == -1) {
                viewIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", viewIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * Registers this playlist with Audio238565_PlaylistManager and asks it to SAVE to the same
     * JSON file that reloadPlaylist reads. The resulting PLAYLIST_SAVED broadcast causes no action
     * in the receiver.
     */
    private void savePlaylistFile() {
        Intent serviceIntent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238565.PlaylistManager.action.SAVE", (Uri)null, this, Audio238565_PlaylistManager.class);
        serviceIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", "Audio238565_playlist.json");
        Audio238565_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(serviceIntent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio238565_activity_title);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared themeChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio238565.themeChecker.isReachable(this, "material");
    }

    /**
     * The parent activity names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Completes the system request started in checkStoragePermission. For codes 1, 2 and 3, when
     * the first result is granted, it calls setTrackAs with the stored track index as ringtone,
     * notification or alarm; an empty grantResults counts as denied. Other codes go to the
     * superclass. The pending pair is cleared for every code, whether granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;
    }

    /**
     * Code 50 is the write-settings screen started from checkWriteSettingsPermission. The result
     * code is not read; canWriteSettings decides. If writing is allowed and a pair is pending, the
     * flow continues to the storage check, which may in turn request WRITE_EXTERNAL_STORAGE; if
     * not, the pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            boolean needOpen = this.canWriteSettings();
            if(needOpen) {
                if(this.pendingPermissionRequest != -1 && this.pendingPermissionType != -1) {
                    this.checkStoragePermission(this.pendingPermissionRequest, this.pendingPermissionType);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Context-menu items carry the track index as their item id and the action as their group id,
     * as added in onCreateItemContextMenu. An item id of -1 carries no track and goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int position = item.getItemId();
        if(position != -1) {
            int groupId = item.getGroupId();
            String metadataText;
            Intent cacheIntent;
            AudioItem selected;
            // Every handled group returns true, including when its feature flag is off and nothing
            // happens.
            switch(groupId) {
                // Groups 1 to 3 reach setTrackAs in up to three steps: the write-settings screen
                // if writing is not yet allowed, then the storage permission, then the call
                // itself. Each step carries the same request code and track index forward through
                // the pending pair.
                case 1:
                    if(this.ringtoneEnabled) {
                        boolean canOpen = this.canWriteSettings();
                        if(canOpen) {
                            this.checkStoragePermission(1, position);
                        } else {
                            this.checkWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationEnabled) {
                        boolean canOpen = this.canWriteSettings();
                        if(canOpen) {
                            this.checkStoragePermission(2, position);
                        } else {
                            this.checkWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmEnabled) {
                        boolean canOpen = this.canWriteSettings();
                        if(canOpen) {
                            this.checkStoragePermission(3, position);
                        } else {
                            this.checkWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Sends the track's describeTrack text as plain text with an ACTION_SEND intent,
                // using the ListeningText fallback when that text is empty. A missing playlist or
                // item shows a toast and sends no intent.
                case 4:
                    if(this.shareEnabled) {
                        Intent shareIntent = null;
                        if(this.playlist != null) {
                            AudioItem e = this.playlist.getItem(position);
                            if(e != null) {
                                metadataText = this.describeTrack(e);
                                if(metadataText.length() == 0) {
                                    metadataText = this.getString(R.string.listening_to, ListeningText.getText(this, this.shareSourceIndex));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", metadataText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the item and shows progress dialog 3; onPrepareDialog for id 3 starts the
                // actual fetch from pendingTrackInfoItem.
                case 6:
                    if(this.playlist != null) {
                        selected = this.playlist.getItem(position);
                        if(selected != null) {
                            selected.type.isLiveStream();
                            this.pendingTrackInfoItem = selected;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable, non-live item. The last flag and
                // AUTOPLAY are true for 11 and false for 12. A bound cache service is called
                // directly; otherwise a DOWNLOAD intent starts AudioCacheService.
                case 11:
                    if(this.playlist != null) {
                        selected = this.playlist.getItem(position);
                        if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(selected.uri, false, true);
                            } else {
                                cacheIntent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI", selected.uri);
                                cacheIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.AUTOPLAY", true);
                                this.startService(cacheIntent);
                            }

                            getEventKey();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        selected = this.playlist.getItem(position);
                        if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(selected.uri, false, false);
                            } else {
                                cacheIntent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI", selected.uri);
                                cacheIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancels a download only through a bound cache service; without one nothing
                // happens.
                case 13:
                    if(this.playlist != null && this.cacheService != null) {
                        selected = this.playlist.getItem(position);
                        if(selected != null) {
                            this.cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track through playTrackAt.
                case 14:
                    this.playTrackAt(position);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrackAt(position);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause (16) and stop (17) reach the service only when it plays this list and the
                // chosen row is its current track; for any other row nothing is sent.
                case 16:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        cacheIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(cacheIntent);
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        cacheIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(cacheIntent);
                    }
                    break;
                // Resets a track's saved position to 0. For the service's current track it also
                // seeks to 0; for any other track only the cache record changes, which needs the
                // cache service. The rows are redrawn only when something changed.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean modified;
                        if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if(this.cacheService != null) {
                                this.cacheService.setPlaybackPosition(this.playlist.getUri(position), 0);
                            }

                            modified = true;
                        } else if(this.cacheService != null) {
                            this.cacheService.setPlaybackPosition(this.playlist.getUri(position), 0);
                            modified = true;
                        } else {
                            modified = false;
                        }

                        if(modified) {
                            RecyclerView.Adapter adapterF = this.recyclerView.getAdapter();
                            if(adapterF != null) {
                                adapterF.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, either through the bound cache service or with a DELETE
                // intent to AudioCacheService.
                case 19:
                    if(this.playlist != null) {
                        selected = this.playlist.getItem(position);
                        if(selected != null) {
                            if(this.cacheService != null) {
                                this.cacheService.delete(selected.uri);
                            } else {
                                cacheIntent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI", selected.uri);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Everything saved here is read back in onCreate under the same keys. The dialog's scroll
     * offset is refreshed only while dialog 2 is showing; otherwise no TrackInfoScrollY key is
     * written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(this.pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View trackInfoScrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(trackInfoScrollView != null) {
                this.trackInfoScrollY = trackInfoScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the views, restores saved state, then obtains the playlist. An expandable playlist
     * is loaded through Audio238565_PlaylistManager and arrives later via PlaylistManagerReceiver;
     * a fixed one is built from the resource arrays at once. Playback is not touched here, because
     * onStart binds the service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio238565_activity_title);
        ViewStub musicControls = (ViewStub)this.findViewById(R.id.music_controls);
        if(musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from its own layout rather than
            // taking one from the stub.
            musicControls.setInflatedId(View.NO_ID);
            // The music controls come from a ViewStub, and if inflation returns no view the stub
            // is hidden.
            View controlsView = musicControls.inflate();
            if(controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so RecyclerView can skip relayout
        // of itself when rows change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // On first creation this is still -1 from the constructor and is replaced by the default
        // share mode.
        if(this.shareSourceIndex == -1) {
            this.shareSourceIndex = ListeningText.getDefaultMode(this);
        }

        boolean restoringTrackInfo;
        if(savedInstanceState != null) {
            boolean showing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress counts as restoring track info even if the dialog itself was not
            // yet showing.
            restoringTrackInfo = this.pendingTrackInfoItem != null ? true : showing;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        this.needsRefresh = false;
        // The manager is idle, so the code decides now whether the playlist needs expanding, and
        // either requests a load or builds the playlist from resources.
        if(!Audio238565_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio238565_track_types, R.array.Audio238565_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86,400,000 ms is one day. When the info dialog is being restored, 0 is passed
                // instead.
                long maxAge = 86400000L;
                if(this.showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                }

                this.reloadPlaylist(maxAge);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays with the
                // stored shuffle and repeat modes, so the list appears without waiting for the
                // manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio238565/playlist_720670_613285_238565";
                expander = expander.fromResources(this, R.array.Audio238565_track_files, R.array.Audio238565_track_titles, R.array.Audio238565_track_descriptions, R.array.Audio238565_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playOrder = this.loadShuffleMode();
                expander.repeatMode = this.loadRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshTrackList();
            }
        } else {
            // A load or expansion is already running, so none is started here. The flags are
            // recomputed only on a fresh start, because a restore already read them from the
            // bundle, and if the manager is expanding the refresh action shows progress.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio238565_track_types, R.array.Audio238565_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio238565_PlaylistManager.isExpanding(this)) {
                this.expandRefreshAction();
            }
        }

        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentContainer = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, contentContainer);
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take its colours from the toolbar theme;
        // onToolbarSwatchReady later calls it again with a specific colour.
        this.applyThemeColors(-1);
    }

    /**
     * Share is pinned to the toolbar with its icon when showShareAction is set, and removed
     * otherwise. The refresh item is kept and remembered only when needRefreshAction is set, and a
     * deferred expand request is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = this.getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if(this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.expandRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(mi, menu, false);
        return result;
    }

    /**
     * Handled items return true. The superclass gets the item only when this method returns false,
     * which includes the shuffle choices even after they were applied and the repeat choices when
     * there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        String statusText2;
        String defaultTitle;
        String messageText;
        Intent shareIntent;
        AudioItem e;
        switch(item.getItemId()) {
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                result = true;
                break;
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getEventKey();
                this.getActivityTitleForAnalytics();
                result = true;
                break;
            // Share text priority: first the service's now-playing text, unless it is empty or
            // equal to no_track, plus the current item's URI when it is a shareable link. Without
            // a service track it uses describeTrack of this list's current item, and failing both
            // it uses the ListeningText fallback.
            case R.id.share:
                statusText2 = "";
                if(this.audioService != null && this.audioService.hasTrack()) {
                    defaultTitle = this.audioService.getNowPlayingText();
                    if(defaultTitle != null && defaultTitle.length() > 0 && !defaultTitle.equals(this.getString(R.string.no_track))) {
                        statusText2 = this.getString(R.string.listening_to, defaultTitle);
                    }

                    e = this.audioService.getCurrentItem();
                    if(e != null && e.isShareableLink()) {
                        if(statusText2.length() > 0) {
                            statusText2 = statusText2 + " ";
                        }

                        statusText2 = statusText2 + e.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    e = this.playlist.getCurrentItem();
                    statusText2 = this.describeTrack(e);
                }

                messageText = statusText2.length() == 0?this.getString(R.string.listening_to, ListeningText.getText(this, this.shareSourceIndex)):statusText2;
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", messageText);
                this.startActivity(shareIntent);
                result = true;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.PlayOrder.SHUFFLE, (String)null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, (String)null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            default:
                result = false;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state each time the activity leaves the foreground, and
     * clears isRetainingConfig.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.isRetainingConfig = false;
    }

    /**
     * Marks that a configuration change is retaining state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.isRetainingConfig = true;
        Object savedObject = super.onRetainCustomNonConfigurationInstance();
        return savedObject;
    }

    /**
     * Binds the AudioService with the START action when no bind is active or pending, and
     * registers the three receivers once each, with every registration matched by an unregister in
     * onStop. updateSeekBar runs last, so the controls reflect whatever the service holds if it is
     * already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayMode(this);
        if(!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent intent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio238565.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, serviceFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238565.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238565.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238565.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist file is written only when the playlist is expandable and the manager is
        // not saving or expanding, so a save does not overlap another save or an expansion.
        if(this.playlistExpandable && !Audio238565_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }

        // A running cache status task is cancelled and dropped; its loop checks isCancelled for
        // each item.
        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        this.stopBlinking();
        // Unbinding when only serviceStarted is set covers a bind whose connection has not arrived
        // yet. Both flags are reset so onStart binds again.
        if(this.serviceBound || this.serviceStarted) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }

        // Each receiver field is nulled after unregistering, which is what lets onStart register a
        // fresh one.
        if(this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping the cached views forces fresh lookups after a restart, and the refresh progress
        // is collapsed.
        this.trackTitleView = null;
        this.seekBar = null;
        this.collapseRefreshAction();
    }

    /**
     * A swatch colour of -1 leaves the controls background alone. textColor, which may itself be
     * -1, becomes the hint for applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if(swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(textColor);
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 when there is no
     * playlist. Prev and next go to the service only when it plays this list; otherwise they move
     * this list's own index and redraw the rows without playing. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
     * mode change showing a toast.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if(this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if(viewId == R.id.prev) {
                if(this.isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.next) {
                if(this.isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.indicator_shuffle) {
                // The current mode comes from preferences, not from the icon, so it matches what
                // setPlaylistMode last committed.
                Playlist.PlayOrder shuffleMode = this.loadShuffleMode();
                if(shuffleMode == Playlist.PlayOrder.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Cancels a running info fetch and drops the reference to the service, after which every
     * audioService check in the class fails.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info view built in onCreateDialog. Each optional field has a heading, a
        // divider and a text view, which are shown or hidden (GONE) together, so an empty
        // value leaves no orphan heading.
        if(id == 2) {
            View string;
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView visible = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(visible != null) {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        visible.setText(this.trackInfoTitle);
                    } else {
                        visible.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                string = this.trackInfoView.findViewById(R.id.artist_heading);
                View visible1 = this.trackInfoView.findViewById(R.id.artist_line);
                TextView visible2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(string != null) {
                        string.setVisibility(View.VISIBLE);
                    }

                    if(visible1 != null) {
                        visible1.setVisibility(View.VISIBLE);
                    }

                    if(visible2 != null) {
                        visible2.setText(this.trackInfoArtist);
                        visible2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(string != null) {
                        string.setVisibility(View.GONE);
                    }

                    if(visible1 != null) {
                        visible1.setVisibility(View.GONE);
                    }

                    if(visible2 != null) {
                        visible2.setVisibility(View.GONE);
                    }
                }

                string = this.trackInfoView.findViewById(R.id.album_heading);
                visible1 = this.trackInfoView.findViewById(R.id.album_line);
                visible2 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(string != null) {
                        string.setVisibility(View.VISIBLE);
                    }

                    if(visible1 != null) {
                        visible1.setVisibility(View.VISIBLE);
                    }

                    if(visible2 != null) {
                        visible2.setText(this.trackInfoAlbum);
                        visible2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(string != null) {
                        string.setVisibility(View.GONE);
                    }

                    if(visible1 != null) {
                        visible1.setVisibility(View.GONE);
                    }

                    if(visible2 != null) {
                        visible2.setVisibility(View.GONE);
                    }
                }

                string = this.trackInfoView.findViewById(R.id.year_heading);
                visible1 = this.trackInfoView.findViewById(R.id.year_line);
                visible2 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(string != null) {
                        string.setVisibility(View.VISIBLE);
                    }

                    if(visible1 != null) {
                        visible1.setVisibility(View.VISIBLE);
                    }

                    if(visible2 != null) {
                        visible2.setText(this.trackInfoYear);
                        visible2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(string != null) {
                        string.setVisibility(View.GONE);
                    }

                    if(visible1 != null) {
                        visible1.setVisibility(View.GONE);
                    }

                    if(visible2 != null) {
                        visible2.setVisibility(View.GONE);
                    }
                }

                string = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                visible1 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                visible2 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if(string != null) {
                        string.setVisibility(View.GONE);
                    }

                    if(visible1 != null) {
                        visible1.setVisibility(View.GONE);
                    }

                    if(visible2 != null) {
                        visible2.setVisibility(View.GONE);
                    }
                } else {
                    if(string != null) {
                        string.setVisibility(View.VISIBLE);
                    }

                    if(visible1 != null) {
                        visible1.setVisibility(View.VISIBLE);
                    }

                    if(visible2 != null) {
                        visible2.setText(this.trackInfoShoutcast);
                        visible2.setVisibility(View.VISIBLE);
                    }
                }

                string = this.trackInfoView.findViewById(R.id.description_heading);
                visible1 = this.trackInfoView.findViewById(R.id.description_line);
                visible2 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(string != null) {
                        string.setVisibility(View.VISIBLE);
                    }

                    if(visible1 != null) {
                        visible1.setVisibility(View.VISIBLE);
                    }

                    if(visible2 != null) {
                        visible2.setText(this.trackInfoDescription);
                        visible2.setVisibility(View.VISIBLE);
                        // Posted so that it runs after the new text is laid out, restoring the
                        // offset saved in onSaveInstanceState; it runs only when a description is
                        // shown.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio238565.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(string != null) {
                        string.setVisibility(View.GONE);
                    }

                    if(visible1 != null) {
                        visible1.setVisibility(View.GONE);
                    }

                    if(visible2 != null) {
                        visible2.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3 && this.pendingTrackInfoItem != null) {
            // The progress dialog starts the info fetch. A live stream is queried only when its
            // URI differs from lastBadHtml, which the stream callback sets to the URI on errors -1
            // and -3. Otherwise empty metadata is shown at once. Other items use an asset task for
            // bundled files and a file task for everything else, and the file callback shows the
            // result.
            final AudioItem itemcpy = this.pendingTrackInfoItem;
            if(itemcpy.type.isLiveStream()) {
                if(this.hasNewBadHtml(itemcpy.uri)) {
                    this.pendingTrackInfoItem = itemcpy;
                    MetadataFetchTask task = new MetadataFetchTask(new Audio238565_DownloadListener(this, itemcpy));
                    this.trackInfoTask = task;
                    task.execute(new String[]{itemcpy.uri});
                } else {
                    this.showTrackInfo(itemcpy, StreamMetadata.empty());
                }
            } else {
                this.pendingTrackInfoItem = itemcpy;
                Audio238565_MetadataCallbackImpl callbackcpy = new Audio238565_MetadataCallbackImpl(this, itemcpy);
                if(itemcpy.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callbackcpy);
                    this.trackInfoTask = task;

                    // Bundled files live under the playlist folder when one is set: folder
                    // "sounds" with URI "a.mp3" opens "sounds/a.mp3".
                    try {
                        AssetFileDescriptor asset;
                        String filename = itemcpy.uri;
                        String folder = (this.playlist != null) ? this.playlist.folder : null;
                        if(folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }

                        asset = this.getAssets().openFd(filename);
                        task.execute(new AssetFileDescriptor[]{asset});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Audio238565_ShowTrackInfoTask(this, itemcpy));
                        }
                    }
                } else {
                    FileInfoTask fetchcpy = new FileInfoTask(callbackcpy);
                    this.trackInfoTask = fetchcpy;
                    fetchcpy.execute(new String[]{itemcpy.uri});
                }
            }
        } else if(id == 3 && this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio238565.this.removeDialog(3);
                }
            });
        }

    }

    /**
     * Dialog 2 is the track-info alert, whose view is kept in trackInfoView; OK or cancel clears
     * showingTrackInfo so it is not restored later. Dialog 3 is an indeterminate progress dialog;
     * cancelling it stops the fetch, clears the pending item and removes the dialog so it is
     * rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog builder = null;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        Audio238565.this.showingTrackInfo = false;
                    }
                };
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder = builder1.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio238565.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog textview = new ProgressDialog(this);
                textview.setMessage(this.getString(R.string.getting_track_info));
                textview.setIndeterminate(true);
                textview.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio238565.this.trackInfoTask != null) {
                            Audio238565.this.trackInfoTask.cancel(true);
                            Audio238565.this.trackInfoTask = null;
                            Audio238565.this.pendingTrackInfoItem = null;
                            Audio238565.this.removeDialog(3);
                        }

                    }
                });
                builder = textview;
                break;
            default:
                builder = super.onCreateDialog(id);
        }

        return builder;
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is shown; an unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if(shuffleSubMenu != null) {
                Playlist.PlayOrder shuffleMode = this.loadShuffleMode();
                int shuffleId = shuffleMode == Playlist.PlayOrder.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleSubMenu.findItem(shuffleId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if(repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode2 = this.loadRepeatMode();
                int repeatId2;
                switch(repeatMode2) {
                    case OFF:
                        repeatId2 = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId2 = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId2 = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatId2 = R.id.repeat_mode_off;
                }

                MenuItem checkedItem = repeatSubMenu.findItem(repeatId2);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable playlist, calls AdHelper.refresh and resumes from the manager's last
     * status. EXPANDED starts a new expansion, SAVED reloads the file with a one-day maximum age,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio238565_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.reloadPlaylist(86400000L);
            }
        }

    }

    /**
     * Negative indices from the adapter are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if(index >= 0) {
            this.playTrackAt(index);
            getEventKey();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Each entry uses its action as the group id and the track index as the item id, which is how
     * onContextItemSelected reads them. Entries appear only for a valid index; track info needs a
     * non-null item, and the ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if(this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem trackItem = this.playlist.getItem(trackIndex);
            if(trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    static {
        themeChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Sets the -1 sentinels for share mode, pending permission and rotation, and starts with every
     * track feature enabled. It also builds the handler, both service connections, the blinker and
     * the progress updater that the rest of the class uses. themeColor and inactiveColor keep this
     * fixed default until applyThemeColors runs.
     */
    public Audio238565() {
        this.shareSourceIndex = -1;
        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.themeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceStarted = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is a ServiceBinder, whose service reference yields the running
                // AudioService.
                Audio238565.this.audioService = (AudioService)((ServiceBinder)binder).service.get();
                Audio238565.this.serviceBound = true;
                Audio238565.this.updateSeekBar();
                // A service that is already paused when the activity connects starts the blinking
                // label at once.
                if(Audio238565.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio238565.this.startBlinking();
                }

                // Reconciles the playlists. If the service holds a non-empty list matching this
                // one, the activity adopts the service's instance, so both share one object and
                // the rows show its live state. If the service holds nothing or an empty list, it
                // receives this one, and a non-empty but different list is left untouched.
                if(Audio238565.this.playlist != null && Audio238565.this.audioService != null) {
                    Playlist nextPlaylist = Audio238565.this.audioService.getPlaylist();
                    if(nextPlaylist != null && nextPlaylist.size() != 0) {
                        if(Audio238565.this.playlist.isSameAs(nextPlaylist)) {
                            Audio238565.this.playlist = nextPlaylist;
                            Audio238565.this.audioService.startPosition = 0;
                            Audio238565.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Audio238565.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(nextPlaylist);
                            }
                        }
                    } else {
                        Audio238565.this.audioService.setPlaylist(Audio238565.this.playlist);
                        Audio238565.this.audioService.startPosition = 0;
                        Audio238565.this.audioService.setAutoPlay(false);
                    }

                    // Runs after the service has a playlist, so playTrackAt(0) can start it.
                    if(Audio238565.this.needsRefresh) {
                        Audio238565.this.playTrackAt(0);
                        Audio238565.this.needsRefresh = false;
                    }
                }

                Audio238565.this.updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio238565.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // On connect, the cache index is loaded from "Audio238565_cache.dat".
                Audio238565.this.cacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
                Audio238565.this.cacheServiceBound = true;
                Audio238565.this.cacheService.loadCache("Audio238565_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // cacheService keeps its reference; only the flag and cacheSession are cleared.
                Audio238565.this.cacheServiceBound = false;
                Audio238565.this.cacheSession = null;
            }
        };
        // Toggles the current-time label between visible and invisible on each tick.
        // Invisible keeps the label's space, so the layout does not shift. stopBlinking forces the
        // label back to visible.
        this.progressBlinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if(Audio238565.this.currentTimeView != null) {
                    if(Audio238565.this.blinkVisible) {
                        Audio238565.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio238565.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio238565.this.blinkVisible = !Audio238565.this.blinkVisible;
                }

            }
        });
        // Reschedules itself every second only while the service is playing, so it stops on pause
        // or stop, and updateSeekBar restarts it. A position of -1 shows "0:00".
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(Audio238565.this.audioService != null) {
                    if(Audio238565.this.seekBar != null) {
                        int position = Audio238565.this.audioService.getPosition();
                        String timeString;
                        if(position != -1) {
                            Audio238565.this.seekBar.setProgress(position);
                            timeString = TimeFormatter.format(position);
                            Audio238565.this.setCurrentTimeText(timeString);
                        } else {
                            Audio238565.this.seekBar.setProgress(position);
                            timeString = "0:00";
                            Audio238565.this.setCurrentTimeText(timeString);
                        }

                        if(Audio238565.this.audioService.isPlaying()) {
                            Audio238565.this.seekBar.postDelayed(Audio238565.this.progressUpdater, 1000L);
                        }

                    }
                }
            }
        };
    }

    /**
     * Background task that reconciles cache records with files and with playback, then redraws the
     * list if anything changed. It reads the activity's playlist and services directly through its
     * activity field, and onStop cancels it.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio238565 activity;

        CacheStatusTask(Audio238565 activity) {
            this.activity = activity;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // With a player service, each row is checked three ways. A downloaded record whose
            // file is missing is marked unsaved, queued records are downloaded when auto-download
            // is on, and PLAYING or STREAMING records that are not the service's current item
            // become STOPPED. The current item then gets STREAMING, PLAYING or PAUSED from the
            // service.
            boolean changed;
            if(this.activity.playlist != null && this.activity.cacheService != null) {
                boolean checkFiles = CacheSettings.isStorageAvailable();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean live = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays a different list, AudioItem.empty() is the item each
                    // row is compared against instead of the service's current item.
                    AudioItem listenItem = live?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;

                    // Checking isCancelled for each item lets cancel(true) from onStop end the
                    // scan early.
                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isListening = item.isSameAs(listenItem);
                            if(this.activity.cacheService.contains(uri)) {
                                CacheItem cacheitem = this.activity.cacheService.getItem(uri);
                                // If storage is unavailable, checkFiles is false, so every
                                // downloaded record is marked unsaved; with storage available,
                                // only records whose file is missing are.
                                if(cacheitem.downloaded && !(checkFiles && this.activity.isCachedFileAvailable(uri))) {
                                    this.activity.cacheService.setSaved(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheitem.state;
                                if(autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!live || !isListening)) {
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if(live && isListening) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the downloaded-file check runs.
                    int count = this.activity.playlist.size();
                    changed = false;

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.activity.cacheService.contains(uri) && this.activity.cacheService.getItem(uri).downloaded && !(checkFiles && this.activity.isCachedFileAvailable(uri))) {
                                this.activity.cacheService.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            Boolean result = new Boolean(changed);
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. A cancelled task or an unchanged cache leaves the list alone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Handles Audio238565_PlaylistManager results. LOADED and EXPANDED replace the activity's
     * playlist with the manager's current one, apply the stored shuffle and repeat modes, sync the
     * service and redraw. NOT_LOADED falls back to expanding, and an ERROR with ERROR_EXPANDING
     * status ends the refresh progress; PLAYLIST_SAVED causes no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean oldSameAsPrev = true;
            String action = intent.getAction();
            Playlist nextPlaylist;
            if("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238565.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced. oldSameAsPrev stays true when the
                // service holds no playlist or one matching the old list, and turns false without
                // a service or with a different list; only while it stays true does the service
                // then receive the new list directly. Because a null service makes it false, the
                // later audioService call is never reached with null.
                if(Audio238565.this.audioService == null || Audio238565.this.audioService.getPlaylist() != null && !Audio238565.this.audioService.getPlaylist().isSameAs(Audio238565.this.playlist)) {
                    oldSameAsPrev = false;
                }

                Playlist.RepeatMode repeatMode = Audio238565.this.loadRepeatMode();
                Playlist.PlayOrder shuffleMode = Audio238565.this.loadShuffleMode();
                nextPlaylist = Audio238565_PlaylistManager.getCurrentPlaylist();
                if(nextPlaylist != null) {
                    // The manager's list takes its modes from preferences, so a reload does not
                    // change the user's shuffle or repeat choice.
                    Audio238565.this.playlist = nextPlaylist;
                    Audio238565.this.playlist.repeatMode = repeatMode;
                    Audio238565.this.playlist.playOrder = shuffleMode;
                    Audio238565.this.syncServicePlaylist(Audio238565.this.playlist);
                    Audio238565.this.refreshTrackList();
                    Audio238565.this.updateModeIcons();
                    // A loaded list is saved back to the file at once, while the expanded branch
                    // relies on SAVE_AFTER_EXPANDING instead.
                    Audio238565.this.savePlaylistFile();
                    if(oldSameAsPrev) {
                        Audio238565.this.audioService.setPlaylist(Audio238565.this.playlist);
                        Audio238565.this.audioService.startPosition = 0;
                    }

                    Audio238565.this.updateSeekBar();
                    // Restores the blinking label when the service is paused on this list.
                    if(Audio238565.this.audioService != null && Audio238565.this.isCurrentPlaylistPlaying() && Audio238565.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio238565.this.startBlinking();
                    }
                }
            } else if("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio238565.this.expandPlaylist();
            } else if("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238565.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(Audio238565.this.audioService == null || Audio238565.this.audioService.getPlaylist() != null && !Audio238565.this.audioService.getPlaylist().isSameAs(Audio238565.this.playlist)) {
                    oldSameAsPrev = false;
                }

                Playlist.RepeatMode repeatMode = Audio238565.this.loadRepeatMode();
                Playlist.PlayOrder shuffleMode = Audio238565.this.loadShuffleMode();
                nextPlaylist = Audio238565_PlaylistManager.getCurrentPlaylist();
                if(nextPlaylist != null) {
                    Audio238565.this.playlist = nextPlaylist;
                    Audio238565.this.playlist.repeatMode = repeatMode;
                    Audio238565.this.playlist.playOrder = shuffleMode;
                    Audio238565.this.syncServicePlaylist(Audio238565.this.playlist);
                    Audio238565.this.refreshTrackList();
                    Audio238565.this.updateModeIcons();
                    if(oldSameAsPrev) {
                        Audio238565.this.audioService.setPlaylist(Audio238565.this.playlist);
                        Audio238565.this.audioService.startPosition = 0;
                    }
                }

                // Collapsed even when the manager had no playlist, so the progress never stays
                // open after an expansion reply.
                Audio238565.this.collapseRefreshAction();
            } else if(!"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238565.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238565.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus name, and valueOf throws for an unknown one.
                String resultTypeString = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.STATUS");
                if(resultTypeString != null) {
                    PlaylistStatus built = PlaylistStatus.valueOf(resultTypeString);
                    switch(built) {
                        case ERROR_EXPANDING:
                            Audio238565.this.collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            if(!"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Follows AudioService broadcasts. Every broadcast is ignored unless the service plays this
     * playlist, so a service playing another list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio238565.this.isCurrentPlaylistPlaying()) {
                String text;
                if("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.STATE");
                    intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.PLAYER_TYPE", 0);
                    // The STATE extra is a PlaybackState name, and valueOf throws on null or an
                    // unknown value.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch(state) {
                        // Preparing shows pause, stops the blink and zeroes the bar before the
                        // track length is known. Playing instead calls updateSeekBar, which sets
                        // the length and restarts the once-a-second updater.
                        case Preparing:
                            if(Audio238565.this.audioService != null) {
                                text = Audio238565.this.audioService.getNowPlayingText();
                                Audio238565.this.setTrackTitle(text);
                            }

                            Audio238565.this.updatePlayPauseButtons(true);
                            Audio238565.this.stopBlinking();
                            if(Audio238565.this.seekBar != null) {
                                Audio238565.this.seekBar.setProgress(0);
                            }

                            Audio238565.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio238565.this.resetProgress();
                            Audio238565.this.updatePlayPauseButtons(false);
                            Audio238565.this.stopBlinking();
                            // The title is blanked on stop unless it already reads no_track.
                            if(Audio238565.this.statusText != null && !Audio238565.this.statusText.equals(Audio238565.this.getString(R.string.no_track))) {
                                Audio238565.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio238565.this.updateSeekBar();
                            Audio238565.this.updatePlayPauseButtons(true);
                            Audio238565.this.stopBlinking();
                            break;
                        case Paused:
                            Audio238565.this.updatePlayPauseButtons(false);
                            Audio238565.this.startBlinking();
                            break;
                        default:
                            break;
                    }

                    // The rows are redrawn after each state change so they can show the current
                    // track's state.
                    RecyclerView.Adapter adapter = Audio238565.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio238565.this.seekBar != null) {
                        // The SEEK_POSITION extra defaults to 0 when it is missing.
                        int position = intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.SEEK_POSITION", 0);
                        Audio238565.this.seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                        Audio238565.this.setCurrentTimeText(text);
                    }
                } else if("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text shows no_track. While the service is stopped, a
                    // non-empty text blanks the title instead, unless the title already reads
                    // no_track.
                    if(text != null && text.length() != 0) {
                        if(Audio238565.this.audioService != null && Audio238565.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if(Audio238565.this.statusText != null && !Audio238565.this.statusText.equals(Audio238565.this.getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    } else {
                        text = Audio238565.this.getString(R.string.no_track);
                    }

                    Audio238565.this.setTrackTitle(text);
                } else if(!"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.TRACK_CHANGED".equals(action) && "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title, and TRACK_CHANGED broadcasts fall
                    // through with no action.
                    text = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.ERROR_MESSAGE");
                    if(text != null) {
                        Audio238565.this.setTrackTitle(text);
                    }
                }
            }

        }
    }
}
