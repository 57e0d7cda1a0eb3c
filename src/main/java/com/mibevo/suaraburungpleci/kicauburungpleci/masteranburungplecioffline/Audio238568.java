/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls. It
 * does not play anything itself: it drives a bound AudioService by starting it with action
 * intents. The playlist is either built straight from resource arrays in onCreate or, when those
 * arrays are expandable, loaded or expanded by Audio238568_PlaylistManager. That manager answers
 * with broadcasts, which PlaylistManagerReceiver turns into a new playlist for both the list
 * adapter and the service. onStart binds the player service and registers three broadcast
 * receivers, and onStop undoes both, so UI updates flow only while the activity is started.
 * Shuffle and repeat modes persist in shared preferences, and a per-track context menu leads to
 * track details, cache actions and setting a track as a phone sound.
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
 * Acts as the click listener for its own control buttons, and as the row-click and
 * row-context-menu listener that PlaylistAdapter calls back into.
 */
public class Audio238568 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * screen named by the "material" key can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means no theme mode has been chosen yet. onCreate then fills it from
     * ListeningText.getDefaultMode, and the share fallbacks pass it to ListeningText.getText.
     */
    int themeId = -1;
    
    /**
     * Play and pause share one slot in the controls: updatePlayPauseButtons keeps exactly one of
     * the two visible. Both buttons are looked up lazily wherever they are used.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Contains the title of the currently playing track.
     */
    private TextView trackTitleView;
    /**
     * updateSeekBar re-reads this on every call and onStop sets it to null, so any code that may
     * run after onStop must look it up again, as the Stopped branch of the receiver does.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    
    /**
     * Set only when the menu keeps its refresh entry. While it is null, showRefreshAction can only
     * record the request in progressPending, for onCreateOptionsMenu to act on later.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Ids for the managed-dialog API: the progress dialog is shown while metadata is fetched and
     * is swapped for the info dialog by showTrackInfo.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_PROGRESS = 3;

    private static boolean sAutoStart = true;

    /**
     * Kind of sound requested while waiting for a permission.
     *
     * <p>1 for ringtone
     * 2 for notification
     * 3 for alarm
     *
     * <p>-1 for none
     */
    private int pendingRequestCode = -1;

    /**
     * Track position of the sound requested while waiting for a permission, or -1 for none.
     */
    private int pendingRequestArg = -1;

    private static final String EVENT_CATEGORY = "Audio";

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Playlist playlist;

    /**
     * Created on first use by showToast and then reused, so each new message replaces the text of
     * the same toast.
     */
    private Toast toast = null;
    /**
     * Starting colours only; applyToolbarColors, called at the end of onCreate and again when the
     * toolbar swatch is ready, overwrites both fields before the controls are tinted.
     */
    private int defaultTint = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop; it tells
     * playTrackAt whether it still has to bind.
     */
    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called, so onStart and playTrackAt do not bind twice. It also
     * makes onStop unbind even when the connection callback never arrived.
     */
    private boolean bindRequested = false;
    /**
     * Feature switches for the entries of the track context menu and the share action; each one is
     * checked both when the menu is built and when an entry is chosen.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, not on disconnect, so every use is
     * guarded by a null check or by isPlayingThisPlaylist.
     */
    private AudioService audioService;
    /**
     * Runs once the bind started in onStart or playTrackAt completes. It reconciles the activity's
     * playlist with whatever the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is a ServiceBinder whose service reference yields the running
            // AudioService through get().
            audioService = (AudioService)((ServiceBinder)service).service.get();
            serviceBound = true;
            
            // The bar can now show the position and duration, and is enabled only if the service
            // is playing this activity's playlist.
            updateSeekBar();
            
            // A paused service makes the elapsed-time label blink, matching what the state
            // broadcast does for Paused.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }
            
            if (playlist != null && audioService != null)
            {
                Playlist fromService = audioService.getPlaylist();
                // An empty or missing service playlist is replaced with the activity's own, with
                // autoplay off, so binding alone never starts playback.
                if (fromService == null || fromService.size() == 0)
                {
                    // Service doesn't have playlist or it's empty: give it the activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When the service already holds an equivalent playlist, the activity adopts
                    // the service's instance and points the adapter at it, so both share one
                    // current index and player state. A different playlist in the service is left
                    // alone, so another list keeps playing.
                    if (playlist.isSameAs(fromService))
                    {
                        playlist = fromService;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(fromService);
                        }
                    }
                }
                
                // A pending refresh starts track 0 now that the service exists; clearing the flag
                // makes this happen once.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The indicators follow the persisted preferences, not the service's modes.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference, so a later
            // playTrackAt sees !serviceBound and binds again.
            serviceBound = false;
        }
    };
    
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Connection for the cache service; once connected it loads the cache file for this screen's
     * tracks before any download or delete goes through cacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
            IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).service.get();
            cacheBound = true;
            cacheService.loadCache("Audio238568_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Losing the cache service also drops any pending loader that depended on it.
            pendingLoader = null;
        }
    };

    private AudioServiceReceiver audioReceiver;
    /**
     * Receives the player service's broadcasts and mirrors playback state, position, title and
     * errors into the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is dropped while the service is unbound or is playing a different
            // playlist, so another screen's playback never changes these controls.
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            
            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.STATE");
                intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or is not the name of a
                // PlaybackState constant, so the service must always send one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch(state)
                {
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }

                        break;

                    // Playing refreshes the bar, which also restarts the once-a-second progress
                    // polling. The blinker is stopped and the label forced visible, because the
                    // last blink may have left it hidden.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Preparing a new track shows its title and the pause button at once, and
                    // resets the bar and time to zero before the service reports a real position.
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

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    // A stop can arrive after onStop has set seekBar to null, so the bar is looked
                    // up again before it is reset.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)Audio238568.this.findViewById(R.id.seekbar);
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

                        // The title is blanked on stop unless it already shows the no-track text,
                        // which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        
                        break;

                    default:
                        break;
                }

                // Each state change redraws all rows, since row appearance depends on which track
                // is playing or paused.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update seek bar and play time indicator
                if (seekBar != null)
                {
                    // The position is in the same units as the bar's maximum, which updateSeekBar
                    // takes from getDuration, and it is formatted with TimeFormatter for the
                    // label.
                    int position = intent.getIntExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. A non-empty text is blanked while the
                // service is stopped, unless the title currently shows no-track, so a stopped
                // player keeps an empty title line.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.ERROR".equals(action))
            {
                // Errors reuse the title line; a broadcast without a message changes nothing.
                String message = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.ERROR_MESSAGE");
                
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            {
                if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.ERROR".equals(action))
                {
                }
            }
        }       
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
        
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Handles the results of the requests sent to Audio238568_PlaylistManager. The playlists
     * themselves are read from the manager's static current-playlist slot, not from the intents.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238568.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This must be computed before playlist is replaced. The service takes the new
                // list only if it had none or held an equivalent of the old one, so a different
                // list it is playing is not taken over.
                boolean updateService = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                
                // The persisted repeat and shuffle modes override whatever modes the loaded
                // playlist carried.
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.PlayOrder shuffleMode = loadShuffleMode();
                Playlist loaded = Audio238568_PlaylistManager.getCurrentPlaylist();
                
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    
                    // Carries the service's current track and player state into the new list, then
                    // hands the list to the service; see insertOldPlaylistIntoNew for when it
                    // leaves the service alone.
                    insertOldPlaylistIntoNew(playlist);
                
                    refreshTrackList();
                    
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    
                    // A successful load is written back to the playlist file through the manager's
                    // SAVE action.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    
                    // As in onServiceConnected, a paused service on this playlist makes the time
                    // label blink.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no usable saved playlist could be loaded, the playlist is rebuilt from the
                // resource arrays by the manager.
                startPlaylistExpand();
            }
            else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238568.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Mirrors the loaded case, except that nothing is saved here, because the expand
                // request already asked the manager to save afterwards.
                boolean updateService = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.PlayOrder shuffleMode = loadShuffleMode();
                Playlist expanded = Audio238568_PlaylistManager.getCurrentPlaylist();
                
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    insertOldPlaylistIntoNew(playlist);
                    
                    refreshTrackList();
                    
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh spinner is hidden whether or not an expanded playlist was available.
                hideRefreshAction();
            }
            else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238568.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
            {
                if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238568.PlaylistManager.broadcast.ERROR".equals(action))
                {
                    String status = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.STATUS");
                    if (status != null)
                    {
                        // Like the state broadcast, the STATUS extra must be the name of a
                        // PlaylistStatus constant. Only ERROR_EXPANDING changes the UI, by
                        // stopping the spinner.
                        PlaylistStatus plStatus = PlaylistStatus.valueOf(status);
                        switch (plStatus)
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
    }
    
    /**
     * The metadata lookup currently running for the track-info dialog; it is cancelled on destroy
     * or when the progress dialog is cancelled, and showTrackInfo clears it.
     */
    MetadataTask metadataTask;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * Polls the service once a second while it plays. Each run posts itself again only while
     * isPlaying is true, so the polling stops by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the label then falls back to 0:00.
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
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * refreshPending makes the next service connection or list refresh start track 0.
     * progressPending remembers a spinner request made before the menu existed. needRefreshAction
     * decides whether the menu keeps its refresh entry.
     */
    private boolean refreshPending;
    private boolean progressPending;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private CacheUpdateTask cacheTask;
    private AudioCacheStore pendingLoader;

    /**
     * State of the track-info dialog, saved in onSaveInstanceState and restored in onCreate, so an
     * open dialog survives recreation with the same text and scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose metadata lookup is running; it is saved as a Parcelable so the lookup can be
     * resumed after recreation.
     */
    AudioItem pendingTrackInfo;
    /**
     * Compared with a live stream's uri by isDifferentFromLastHtml. When they match, the network
     * fetch is skipped and empty metadata is shown.
     */
    volatile String lastBadHtml;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing, so it can be
     * saved and shown again after recreation.
     */
    private String statusText;
    private int toolbarColor;

    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity, so the runnables posted to it touch views on
     * that thread.
     */
    private final Handler handler = new Handler();    

    
    /**
     * Each time the controller runs this runnable, the elapsed-time label flips between visible
     * and invisible. Every caller that stops the blinker therefore forces the label back to
     * VISIBLE.
     */
    private BlinkController blinker = new BlinkController( new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                if(blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                // Play hands the activity's playlist to the service, replacing what it held, and
                // starts it at the playlist's current index, or 0 when there is no playlist.
                // Nothing happens before the service is bound.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    final Intent i = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    i.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.PLAYER_TYPE", 0);
                    startService(i);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause and stop are plain action intents to the running service; they do not
                    // check which playlist it is playing.
                    Intent i = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(i);
               }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this playlist, previous is sent to it. Otherwise only the
                // local cursor moves and the list is redrawn, without starting playback.
                if (this.isPlayingThisPlaylist())
                {
                    Intent i = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(i);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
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
            }
            else if (id == R.id.next)
            {
                // Next follows the same split as previous. The local step is marked MANUAL so the
                // playlist can treat it as a user action.
                if (isPlayingThisPlaylist())
                {
                    Intent i = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(i);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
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
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between its two modes; the string passed in is shown as a toast.
                Playlist.PlayOrder mode = loadShuffleMode();
                if (mode == Playlist.PlayOrder.SEQUENTIAL)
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
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode)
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

    /**
     * Builds the controls and the list, restores saved state, then either builds the playlist at
     * once or asks the playlist manager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio238568_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // Puts the music controls layout into the placeholder stub; if inflation yields no
            // view, the stub is hidden.
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        
        // The fields may already be set, so each button is looked up only when it is still null
        // and wired only when found; missing controls are tolerated.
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
        
        ImageButton btn = null;
        
        btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        // Unlike the buttons, the recycler is used without a null check, so the audio_main layout
        // must contain R.id.recycler.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        
        if (themeId == -1)
        {
            themeId = ListeningText.getDefaultMode(this);
        }

        // True when a metadata lookup was in progress at save time; that forces a zero maximum age
        // on the playlist load below.
        boolean showingPlaceholder = false;
        
        // If we have a saved instance state, get some relevant items from it
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // The keys read here must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            
            if (pendingTrackInfo != null)
            {
                showingPlaceholder = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // A refresh requested before recreation is dropped.
        refreshPending = false;
        
        // The playlist is produced here only if the manager is idle. Otherwise its broadcast will
        // supply the playlist once onStart registers the receiver.
        if (!Audio238568_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio238568_track_types,
                R.array.Audio238568_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // 86,400,000 ms is 24 hours; 0 is passed instead when a track-info dialog or its
                // placeholder is being restored.
                final long maxAgeMilliSecs =
                    (showingTrackInfo || showingPlaceholder) ? 0L : 86400000L;
                this.startPlaylistLoad(maxAgeMilliSecs);
            }
            else
            {
                // Create new playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio238568/playlist_720670_613285_238568";
                Playlist.PlaylistExpander withTracks = expander.fromResources(this,
                        R.array.Audio238568_track_files,
                        R.array.Audio238568_track_titles,
                        R.array.Audio238568_track_descriptions,
                        R.array.Audio238568_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.playOrder = loadShuffleMode();
                withTracks.repeatMode = loadRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                this.refreshTrackList();
            }
        }
        else
        {
            // While the manager is busy, expandability is computed only on a fresh launch, since a
            // restored state already carries it. The spinner is shown if an expansion is running.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio238568_track_types,
                    R.array.Audio238568_track_files);
                if (playlistExpandable)
                {
                    needRefreshAction = true;
                }
            }
            
            if (Audio238568_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
        
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors derive the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a real text colour.
        applyToolbarColors(-1);
    }

    private int rotation = -1;

    /**
     * Cancels any metadata lookup and drops the service reference. Unbinding and unregistering the
     * receivers already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        
        pendingTrackInfo = null;

        audioService = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the list scroll position and playback state each time the screen loses focus, so
        // refreshTrackList can scroll back to it.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Everything written here is read back at the top of onCreate under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfo != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing and its view exists;
        // otherwise no offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * -1 means no swatch colour: the controls' background keeps its colour, but the tints are
     * still recomputed from textColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        
        applyToolbarColors(textColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // When enabled, share always sits on the toolbar with its own icon; otherwise the entry is
        // removed from the menu.
        if (showShareAction)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }            
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only for expandable playlists. A spinner requested before the
        // menu existed, recorded in progressPending, is started now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finished by the base class's three-argument variant, which receives the inflater as
        // well.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Ticks the submenu entries that match the persisted shuffle and repeat modes each time
        // the menu opens, so the menu stays in step with the indicator buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                item = subMenu.findItem(loadShuffleMode() == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int menuId;
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode)
                {
                    case OFF:
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                    
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(menuId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }            
        
        return super.onPrepareOptionsMenu(menu);
    }    
    
    /**
     * Handles the toolbar and overflow entries. Anything not marked as handled is passed on to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        
        switch (item.getItemId())
        {
            case R.id.stop:
                handled = true;
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(i);
                }
                break;
                
            // Refresh saves the scroll position and state, then rebuilds the playlist from the
            // resource arrays through the manager.
            case R.id.refresh:
                handled = true;
                savePlaybackState();
                this.startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                break;
                
            case R.id.share:
                {
                    handled = true;                    
                    
                    String description = "";

                    // With a track loaded in the service, the text uses the service's now-playing
                    // text. For example, "Song" becomes the listening_to string filled with
                    // "Song", followed by the uri when the item is a shareable link.
                    if (audioService != null && audioService.hasTrack())
                    {
                        String track = audioService.getNowPlayingText();
                        if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
                        {
                            description = getString(R.string.listening_to, track);
                        }
                        
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isShareableLink())
                        {
                            if (description.length() > 0)
                            {
                                description += " ";
                            }

                            description += audioItem.uri;
                        }                        
                    }
                    else
                    {
                        // Without a loaded service track, the current item of the local playlist
                        // is described instead; index -1 leaves the text empty.
                        if (playlist != null && playlist.getCurrentIndex() != -1)
                        {
                            AudioItem audioItem = playlist.getCurrentItem();
                            description = this.describeItem(audioItem);
                        }
                    }

                    if (description.length() == 0)
                    {
                        description = getString(R.string.listening_to, ListeningText.getText(this, themeId));
                    }

                    Intent share = new Intent("android.intent.action.SEND");
                    share.setType("text/plain");
                    share.putExtra("android.intent.extra.TEXT", description);

                    startActivity(share);
                }
                break;
                                
            case R.id.goto_current_track:
                handled = true;                
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
                
            // The shuffle entries leave handled false, so the base class is also consulted for
            // them; the repeat entries count as handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
                
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
                
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
                
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }                
                break;
                
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Context entries carry the track position as their item id and the action as their group id.
     * Groups 1 to 3 are the three sound kinds, 4 is share, 6 track info, 11 to 13 and 19 cache
     * actions, 14 to 18 playback actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        
        // Context items carry the track position as their item id and the action as their group
        // id, as set in onCreateItemContextMenu.
        final int position = item.getItemId();
        
        if (position != -1)
        {
            handled = true;
            
            switch (item.getGroupId())
            {
                case 1:
                    if (showRingtoneMenu)
                    {
                        // Setting a sound is a permission chain: first system-settings write
                        // access, then storage permission, then setAsSound. The kind and position
                        // wait in the pending fields across the dialogs.
                        if (canWriteSettings())
                        {
                            requestSetSoundPermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                    
                case 2:
                    if (showNotificationMenu)
                    {
                        if (canWriteSettings())
                        {
                            requestSetSoundPermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                    
                case 3:
                    if (showAlarmMenu)
                    {
                        if (canWriteSettings())
                        {
                            requestSetSoundPermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                    
                case 4:
                {
                    if (showShareMenu)
                    {
                        Intent share = null;

                        if (playlist != null)
                        {                            
                            // Sharing a row describes that row's item, so the text can differ from
                            // the toolbar share, which prefers the playing track.
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String description = describeItem(audioItem);

                                if (description.length() == 0)
                                {
                                    description = getString(R.string.listening_to, ListeningText.getText(this, themeId));
                                }

                                share = new Intent("android.intent.action.SEND");
                                share.setType("text/plain");
                                share.putExtra("android.intent.extra.TEXT", description);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();                    
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();                    
                        }
                        
                        if (share != null)
                        {
                            startActivity(share);
                        }
                    }
                    break;
                }
                
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            // Showing the progress dialog is what starts the lookup, in
                            // onPrepareDialog, for the item stored here.
                            pendingTrackInfo = audioItem;
                            showDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                    break;
                    
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        // Downloads apply only to downloadable items that are not live streams.
                        // The bound cache service is used when present; otherwise the request goes
                        // to AudioCacheService as an intent. Group 11 asks for autoplay and 12
                        // does not.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {                            
                                final Intent i = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.AUTOPLAY", true);
                                startService(i);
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
                            }
                            else
                            {
                                final Intent i = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;
                    
                case 13:
                {
                    if (playlist != null && cacheService != null)
                    {                        
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
                
                case 14:
                case 15:
                {
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: // Pause
                    // Pause and stop from a row affect the service only when that row is the
                    // current track of the same playlist the service holds.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                    }
                    break;
                
                case 17: // Stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                    }
                    break;

                case 18: // Reset play position
                    if (audioService != null && playlist != null)
                    {
                        // Reset rewinds the playing track in the service when it is current; in
                        // either case it stores position 0 in the cache. The list is redrawn only
                        // if one of those changes happened.
                        boolean updated = false;
                        
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            }
                            updated = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                                updated = true;
                            }
                        }

                        if (updated)
                        {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                
                case 19:
                    // Delete download file from cache
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.delete(audioItem.uri);
                            }
                            else
                            {
                                final Intent i = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI", audioItem.uri);
                                startService(i);
                            }
                        }
                    }
                    break;
                    
                default:
                    handled = false;
                    break;
            }
        }

        return (handled || super.onContextItemSelected(item));
    }
    
    /**
     * Builds share text from title, artist, album and year. Title "T", artist "A" and year "Y"
     * give "T (A, Y)"; title "T" with only album "Al" gives "T (Al)". Without a title the uri
     * alone is used. The result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem audioItem)
    {
            String description = "";
            
            if (audioItem != null)
            {
                String title = (audioItem.title != null) ? audioItem.title : "";
                String artist = (audioItem.artist != null) ? audioItem.artist : "";
                String album = (audioItem.album != null) ? audioItem.album : "";
                String year = (audioItem.year != null) ? audioItem.year : "";
                
                if (title != null && title.length() > 0)
                {
                    description = title;

                    boolean haveArtist = (artist != null && artist.length() > 0);
                    boolean haveAlbum = (album != null && album.length() > 0);
                    boolean haveYear = (year != null && year.length() > 0);

                    if (haveArtist || haveAlbum || haveYear)
                    {
                        description += " (";
                        if (haveArtist)
                        {
                            description += artist;
                            if (haveAlbum)
                            {
                                description += ", " + album;
                            }
                            if (haveYear)
                            {
                                description += ", " + year;
                            }
                        }
                        else
                        {
                            if (haveAlbum)
                            {
                                description += album;
                                if (haveYear)
                                {
                                    description += ", " + year;
                                }
                            }
                            else
                            {
                                if (haveYear)
                                {
                                    description += year;
                                }
                            }
                        }
                        description += ")";
                    }

                    // A shareable link is appended after a space, so the recipient gets the
                    // track's uri with the description.
                    if (audioItem.isShareableLink())
                    {
                        if (description.length() > 0)
                        {
                            description += " ";
                        }
                        description += audioItem.uri;
                    }
                }
                else
                {
                    if (audioItem.uri != null && audioItem.uri.length() > 0)
                    {
                        description = audioItem.uri;
                    }
                }
            }
            
            return getString(R.string.listening_to, description);
    }    

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Creates the managed dialogs once per id. Later showDialog calls reuse them and call
     * onPrepareDialog each time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Closing the info dialog by OK or by cancel clears the flag, so it is
                            // not restored after recreation.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
                               
                break;

            case DIALOG_TRACK_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling stops the lookup and removes the dialog, so the next
                            // request builds a fresh progress dialog.
                            if (metadataTask != null)
                            {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingTrackInfo = null;
                                removeDialog(DIALOG_TRACK_PROGRESS);
                            }
                        }
                    });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For the info dialog, it fills each section from the trackInfo fields; for the progress
     * dialog, it starts the metadata lookup for pendingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Each optional section, made of heading, divider line and text, is shown only when
            // its value is non-empty and is hidden with GONE otherwise. The title always shows,
            // with a fallback string when it is empty.
            if (showingTrackInfo && trackInfoView != null)
            {                
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);    
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);    
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);    
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);    
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);    
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);    
                    }
                }                
                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);    
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);    
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);    
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);    
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);    
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);    
                    }
                }
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);    
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);    
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);    
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);    
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);    
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);    
                    }
                }                
                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);    
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);    
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);    
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);    
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);    
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new description text has
                            // been laid out; scrolling earlier could be limited by the old content
                            // height.
                            scrollView.post(new Runnable() 
                            {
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
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);    
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);    
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else
        {
            if (id == DIALOG_TRACK_PROGRESS)
            {
                final AudioItem trackItem = pendingTrackInfo;
                if (trackItem != null)
                {
                    // A live stream has its stream metadata fetched over the network, unless its
                    // uri equals lastBadHtml, in which case empty metadata is shown right away.
                    if (trackItem.type.isLiveStream())
                    {
                        if (isDifferentFromLastHtml(trackItem.uri))
                        {
                            pendingTrackInfo = trackItem;

                            MetadataFetchTask task = new MetadataFetchTask(new Audio238568_DownloadListener(this, trackItem));
                            metadataTask = task;
                            task.execute(new String[]{ trackItem.uri });
                        }
                        else
                        {
                            showTrackInfo(trackItem, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfo = trackItem;
                        
                        if (trackItem.isAsset())
                        {
                            // An asset is read through a file descriptor from the app's assets.
                            // The playlist folder is prefixed when set: folder "f" and uri "a.mp3"
                            // open "f/a.mp3".
                            AssetInfoTask loader = new AssetInfoTask(new Audio238568_MetadataCallbackImpl(this, trackItem));
                            
                            metadataTask = loader;
                            
                            try
                            {
                                String fileSpec = trackItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    fileSpec = folder + "/" + fileSpec;
                                }
                                                        
                                AssetFileDescriptor afd = getAssets().openFd(fileSpec);
    
                                loader.execute(new AssetFileDescriptor[]{ afd });
                            }
                            catch (IOException e)
                            {
                                // The asset could not be opened. The pending lookup is cleared,
                                // and swapping the progress dialog for the item's title and
                                // description is posted so it runs after showDialog has finished
                                // with this dialog.
                                e.printStackTrace();
                                
                                metadataTask = null;
                                pendingTrackInfo = null;
                                
                                if (handler != null)
                                {
                                    handler.post(new Audio238568_ShowTrackInfoTask(this, trackItem));
                                }
                            }
                        }
                        else
                        {
                            // Any other non-asset, non-live track has its metadata read by
                            // FileInfoTask from its uri.
                            FileInfoTask loader = new FileInfoTask(new Audio238568_MetadataCallbackImpl(this, trackItem));                        
                            metadataTask = loader;
                            loader.execute(new String[]{ trackItem.uri });
                        }
                    }                    
                }
                else
                {
                    // With no pending item there is nothing to look up; the progress dialog is
                    // removed and a cannot-read error is shown, posted so it runs after showDialog
                    // has returned.
                    if (handler != null)
                    {
                        handler.post(
                            new Runnable()
                            {
                                public void run()
                                {
                                    removeDialog(DIALOG_TRACK_PROGRESS);
                                    showConfirmDialog(
                                        getString(R.string.error_message_cannot_read_track_metadata, "This item"),
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                            }
                                        },
                                        new DialogInterface.OnCancelListener()
                                        {
                                            @Override
                                            public void onCancel(DialogInterface dialog)
                                            {
                                            }
                                        }                           
                                    );                                    
                                }
                            }
                        );                                    
                    }
                }
            }            
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared parentChecker for the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio238568_activity_title);
    }

    /**
     * Receives lookup results. It clears the pending state at once, then swaps the progress dialog
     * for the info dialog on the main thread through the handler.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamMetadata result)
    {
        metadataTask = null;
        pendingTrackInfo = null;
        
        if (handler != null)
        {
            handler.post(
                new Runnable()
                {
                    public void run()
                    {
                        removeDialog(DIALOG_TRACK_PROGRESS);

                        // An empty result keeps the plain title and blanks the stream statistics.
                        // The comparison with StreamMetadata.empty() is by reference.
                        if (result == null || result == StreamMetadata.empty())
                        {
                            trackInfoTitle = trackItem.title;
                            trackInfoShoutcast = "";
                        }
                        else
                        {
                            String sep = System.getProperty("line.separator");

                            // A stream's song title is appended after a blank line: "Radio" and
                            // "Song" become "Radio", two line separators, then "Song".
                            if (result.getSongTitle().length() > 0)
                            {
                                trackInfoTitle = trackItem.title + sep + sep + result.getSongTitle();
                            }
                            else
                            {
                                trackInfoTitle = trackItem.title;
                            }

                            // The stream block is five lines: online or offline from serverStatus,
                            // current and unique listeners, peak, maximum and bitrate.
                            trackInfoShoutcast = (result.serverStatus != 0 ?
                                getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                sep +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                sep +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                sep +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                sep +
                                getString(R.string.metadata_bitrate, result.bitrate);
                        }

                        // Artist, album and year are blanked because this path fills only the
                        // title, stream block and description.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";

                        trackInfoDescription = trackItem.description;

                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        
                        isDifferentFromLastHtml(trackItem.uri);
                    }
                }
            );
        }
    }
    
    /**
     * True only for a non-null string that differs from lastBadHtml; null gives false, and both
     * null and equal values make the caller skip the fetch.
     */
    private boolean isDifferentFromLastHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    @Override
    public final void onItemClick(final int position)
    {
        // Negative positions, such as a row that no longer has a position, are ignored.
        if (position < 0)
        {
            return;
        }
        
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row, using the row index as the item id and the action as
     * the group id, matching onContextItemSelected. The ringtone entry appears only on devices
     * with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int menuItemIndex)
    {
        if (playlist != null && playlist.isValidIndex(menuItemIndex))
        {
            AudioItem audioItem = playlist.getItem(menuItemIndex);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && isCellularAvailable())
            {
                menu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu)
            {
                menu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu)
            {
                menu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu)
            {
                menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service is bound, a playlist exists, and the service holds an
        // equivalent playlist by isSameAs. Most service-facing UI updates are gated on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the player state and
     * current track, in this activity's private preferences; nothing is saved before the layout
     * manager exists.
     */
    private void savePlaybackState()
    {
        int position = 0;
        if (layoutManager != null)
        {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        // Reads the same preferences file that setRepeatMode writes. A missing key gives OFF, and
        // valueOf throws if a stored name is not a RepeatMode constant.
        SharedPreferences prefs = getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
                
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        
        return mode;
    }
    
    private Playlist.PlayOrder loadShuffleMode()
    {
        Playlist.PlayOrder mode = null;
        // Reads PLAYLIST_MODE from the file that setPlaylistMode writes; a missing key gives
        // SEQUENTIAL.
        SharedPreferences prefs = getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            mode = Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
        }
                
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.playOrder;
            }
            else if (audioService != null)
            {
                mode = audioService.getPlayOrder();
            }
            else
            {
                mode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        
        return mode;
    }

    /**
     * Applies the order to the local playlist and to the service's playlist, persists it, and
     * optionally toasts. Choosing shuffle reshuffles the lists immediately.
     */
    private void setPlaylistMode(Playlist.PlayOrder mode, String message)
    {
        if (playlist != null)
        {
            playlist.playOrder = mode;
            
            if (mode == Playlist.PlayOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist oldServicePlaylist = null;
        
        if (audioService != null)
        {
            oldServicePlaylist = audioService.getPlaylist();
        }
        
        if (oldServicePlaylist != null)
        {
            oldServicePlaylist.playOrder = mode;

            if (mode == Playlist.PlayOrder.SHUFFLE)
            {
                boolean isNewList = true;
                
                if (playlist != null)
                {
                    // The service's list is not shuffled again when it has the same tracks as the
                    // local one, whose order was already shuffled above.
                    isNewList = !oldServicePlaylist.hasSameTracks(playlist);
                }
                
                if (isNewList)
                {
                    oldServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }        
        
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }        
    }    

    /**
     * An active shuffle is drawn in the full defaultTint and keeps its current image; sequential
     * resets the image and uses the faded tintColor.
     */
    private void updateShuffleIndicator(Playlist.PlayOrder mode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                {
                    shuffleButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
    
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                
                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }        
    }

    /**
     * Applies the repeat mode to the service and the local playlist, redraws the indicator,
     * persists the mode under REPEAT_MODE, and shows the message if one was given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        
        SharedPreferences prefs = getSharedPreferences("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }        
    }

    /**
     * Repeat-one gets its own icon. The other modes share the repeat icon and differ only in tint:
     * faded for OFF, full for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter replaces this one, so ALL_TRACKS ends up drawn in
                    // defaultTint.
                    repeatButton.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                
                default:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }        
    }

    private static String getEventName()
    {
        // Lower-cases the category and appends a suffix, giving "audio_event".
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age the caller chose.
     * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs)
    {
        final Intent pIntent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238568.PlaylistManager.action.LOAD",
            null, this, Audio238568_PlaylistManager.class);
        pIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", "Audio238568_playlist.json");
        pIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        
        startService(pIntent);
    }
    
    private void startPlaylistExpand()
    {
        final Intent pIntent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238568.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio238568_PlaylistManager.class);

        // An empty playlist carrying the folder path and persisted modes is placed in the
        // manager's static slot before the service starts, so the expansion has a playlist to
        // fill.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio238568/playlist_720670_613285_238568";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playOrder = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio238568_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager receives resource ids rather than the arrays themselves, plus the file to
        // save to once expansion finishes.
        pIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio238568_track_files);
        pIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio238568_track_titles);
        pIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio238568_track_descriptions);
        pIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio238568_track_types);
        pIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", "Audio238568_playlist.json");
        pIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(pIntent);
        
        this.showRefreshAction();
    }

    /**
     * The static slot is set before the service starts, so SAVE writes the activity's current
     * playlist.
     */
    private void savePlaylist()
    {
        final Intent pIntent = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238568.PlaylistManager.action.SAVE",
            null, this, Audio238568_PlaylistManager.class);
        pIntent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME", "Audio238568_playlist.json");
        Audio238568_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pIntent);
    }
    
    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }        
    }
    
    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls back to the
     * row saved by savePlaybackState.
     */
    private void refreshTrackList()
    {
        if (trackList != null)
        {
            if (trackList.getAdapter() == null)
            {
                trackList.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio238568));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(position);
                }
            }
            
            // A pending refresh plays track 0 when the service is stopped, or when it is paused on
            // a playlist that is not the same as this one. The flag is then cleared so it fires
            // only once.
            if (refreshPending && playlist != null && audioService != null)
            {
                boolean isNewPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isNewPlaylist))
                {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }        
    }

    /**
     * Moves the service's current track and player state into a freshly loaded or expanded
     * playlist, then gives that playlist to the service.
     */
    private void insertOldPlaylistIntoNew(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                // Callers assign playlist to the new list first, so this compares the service's
                // list with the new one. A service list that differs and is not the same playlist
                // is left untouched.
                if (!serviceList.equals(playlist))
                {
                    if (!serviceList.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service list's own index is used when it still points at the service's
                    // current item. For example, index 3 holding the playing item sets the new
                    // list to 3. Otherwise the item is searched in the new list by identity, then
                    // by uri.
                    int oldIndex = serviceList.getCurrentIndex();
                    if (oldIndex == -1 || !AudioItem.areSame(serviceList.getItem(oldIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            oldIndex = newPlaylist.indexOf(item);
                            if (oldIndex == -1)
                            {
                                oldIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            oldIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldIndex))
                    {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }    

    private void playTrackAt(int position)
    {
        // The index is set on the playlist first, so the list handed to the service already points
        // at the chosen track.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        // The item is fetched through the adapter; without an adapter, an item or a bound service
        // nothing is played.
        AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            final Intent i = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            i.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.TRACK_INDEX", position);

            startService(i);

            // Dropping the cached title view makes updateSeekBar show the new track's title, since
            // it only sets the title while this field is null.
            trackTitleView = null;
            
            // If the connection was lost, the play intent is reused to bind again;
            // onServiceConnected will then refresh the bar.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }
    
    /**
     * Re-finds the bar and configures it for the current service state. It is enabled only when
     * the service plays this playlist; otherwise it is disabled and keeps its last values.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The maximum is the track duration, so positions from the service and from
                    // the POSITION_CHANGED broadcast map directly onto the bar.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }                    
                    
                    int progress = audioService.getPosition();

                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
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
                    
                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second polling only while the service is actually
                        // playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }                
                
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only on this playlist; the label follows the
                        // thumb even when no seek is sent.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }
    
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only when the service is playing this playlist; any other
        // playback shows the play button.
        boolean showAsPlaying = isPlaying && isPlayingThisPlaylist();
        
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showAsPlaying)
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
            if (showAsPlaying)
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
     * Like the other label setters, it looks the view up once and does nothing when the layout
     * lacks it.
     */
    private void setCurrentTime(String curTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(curTime);
        }
    }
    
    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }
    
    private void setTrackTitle(String title)
    {
        // statusText is recorded before the view is checked, so the text is saved even when the
        // view is missing.
        statusText = title;
        
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * When returning to the screen, an expandable playlist is rebuilt if it was last expanded, or
     * reloaded with a 24-hour maximum age if it was last saved.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio238568_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                this.startPlaylistExpand();
            }
            else
            {
                if (status == PlaylistStatus.SAVED)
                {
                    startPlaylistLoad(86400000L);
                }
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);
        
        // Binds only once per started period; bindRequested guards against binding again before
        // the connection callback arrives.
        if (!serviceBound)
        {
            if (!bindRequested)
            {
                bindRequested = true;
                Intent i = new Intent("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.audio.action.START",
                    null, this, AudioService.class);
                i.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.PLAYER_TYPE", 0);
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // sets the field to null, so registrations stay paired.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.STATE_CHANGED");
            filter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238568.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238568.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238568.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the bar up to date at once if the service is already connected.
        updateSeekBar();
    }

    /**
     * Ends the started period: saves the playlist, stops background work, unbinds, unregisters,
     * and forgets cached views that a later start will look up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved here only while the manager is neither saving nor
        // expanding, so it does not overlap the manager's own write.
        if (playlistExpandable && !Audio238568_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Unbinds when either flag is set, covering a bind whose callback has not yet arrived.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on the next start, since they may belong to a new layout
        // by then.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }
    
    /**
     * Expands the refresh item's action view to show progress. Without the item, the request is
     * only recorded for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }
    
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used when opening the system write-settings screen. On return, a
        // granted permission moves the pending request on to the storage step; otherwise it is
        // dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRequestArg != -1)
                {
                    requestSetSoundPermission(pendingRequestCode, pendingRequestArg);
                }
            }
            else
            {
                pendingRequestCode = pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the sound kind passed to requestPermissions: 1 ringtone, 2
        // notification, 3 alarm. A grant sets the pending track as that sound.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, so a later grant cannot reuse an
        // old position.
        pendingRequestCode = pendingRequestArg = -1;
    }
    
    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime check for writing system settings, so this reports
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }
    
    /**
     * Checks whether the device has a telephony radio.
     * @return True unless the device reports no phone type
     */
    private boolean isCellularAvailable()
    {
        boolean hasRadio = true;
        
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null)
        {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasRadio = false;
            }            
        }
        
        return hasRadio;
    }
    
    /**
     * Stores the pending request, then sets the sound at once if storage permission is already
     * granted. Otherwise it asks for it, with an explanation dialog first when Android suggests
     * one.
     */
    private void requestSetSoundPermission(final int what, final int position)
    {
        this.pendingRequestCode = what;
        this.pendingRequestArg = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The sound kind doubles as the permission request code, which
                                    // onRequestPermissionsResult switches on.
                                    ActivityCompat.requestPermissions(Audio238568.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode);
                                    break;
            
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = pendingRequestArg = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = pendingRequestArg = -1;
                        }
                    }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    what);
            }
        }
        else
        {
            // Permission is already available, start the operation.

            switch (what)
            {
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

            pendingRequestCode = pendingRequestArg = -1;
        }
    }
    
    /**
     * Explains, then opens the system screen where the user can allow this package to write
     * settings. The answer comes back through onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(final int what, final int position)
    {
        this.pendingRequestCode = what;
        this.pendingRequestArg = position;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                            
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = pendingRequestArg = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = pendingRequestArg = -1;
                }
            }
                    );
    }
    
    /**
     * Validates in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a phone radio for ringtones. It then hands the item, folder and sound type to
     * SetRingtoneService.
     */
    private void setAsSound(int position, int soundType)
    {
        String extState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extState))
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
        }
        else if (playlist != null)
        {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position))
            {
                audioItem = playlist.getItem(position);
            }

            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                        Toast.LENGTH_LONG).show();
                }
                else if (!isCellularAvailable() && soundType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();                    
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();                    
        }
    }
    
    /**
     * Only the three RingtoneManager sound types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        String name = "";
        switch (soundType)
        {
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

	@Override
	protected void onUserLeaveHint() 
	{
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener handles both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this)
	    	.setMessage(message)
	    	.setPositiveButton(android.R.string.ok, listener)
	    	.setNegativeButton(android.R.string.cancel, listener)
	    	.setOnCancelListener(cancelListener)
	    	.create()
	    	.show();	
	}

	/**
	 * A textColor of -1 means the tint is derived from the toolbar theme's text colour; any other
	 * value is used directly. defaultTint colours the play controls and time labels. tintColor,
	 * defaultTint faded by the toolbar theme's disabled alpha, colours the shuffle and repeat
	 * indicators when they are off.
	 */
	private void applyToolbarColors(int textColor)
	{
        if (textColor == -1)
        {        
            int parentTheme = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
            if (parentTheme != 0)
            {
                defaultTint = ThemeAttrs.getForegroundColor(ThemeAttrs.createThemeContext(this, parentTheme));
            }
        }
        else
        {
            defaultTint = textColor;
        }
        
        tintColor = defaultTint;
        
        // The faded indicator colour is derived only when the toolbar theme attribute exists;
        // otherwise tintColor stays equal to defaultTint.
        int parentTheme = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
        if (parentTheme != 0)
        {
            tintColor = ThemeAttrs.getInactiveColor(ThemeAttrs.createThemeContext(this, parentTheme), defaultTint);
        }
        
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null)
        {
            button.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }                

        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
        {
            button.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }                

        TextView text = null;
        
        text = (TextView)findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(defaultTint);
        }
        
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(defaultTint);
        }
        
        button = (ImageView)findViewById(R.id.prev);
        if (button != null)
        {
            button.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }                

        button = (ImageView)findViewById(R.id.next);
        if (button != null)
        {
            button.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }                
        
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }                

        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(defaultTint);
        }
	}
	
    /**
     * Background pass that reconciles cache entries with the files on disk and the player's state,
     * then redraws the list if anything changed. activity must be assigned before execute, since
     * doInBackground uses it without a null check.
     */
    final class CacheUpdateTask extends AsyncTask
    {
    	Audio238568 activity;

    	@Override
    	protected final Object doInBackground(Object[] dummy) 
    	{
    		boolean refreshNeeded = false;
        
            // Nothing is checked unless both a playlist and the cache service exist; the loops
            // stop early when the task is cancelled.
            if (activity.playlist != null && activity.cacheService != null)
            {
            	boolean cacheEnabled = CacheSettings.isStorageAvailable();
            	boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                
            	if (activity.audioService != null)
                {
            		boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
            		// When the lists differ, the current item is AudioItem.empty(); the sameList
            		// checks below keep any track from being treated as current in that case.
            		AudioItem audioItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;
                            
                            boolean isCurrent = item.isSameAs(audioItem);
                            
                            if (activity.cacheService.contains(key))
                            {
                                CacheItem existingItem = activity.cacheService.getItem(key);
                            
                                // A cached track marked downloaded whose file is gone, or whose
                                // storage is unavailable, is marked as not saved.
                                if (existingItem.downloaded)
                                {
                                    boolean fileExists = (cacheEnabled && activity.cacheService != null && key != null && key.length() > 0 &&
                                        (new File(activity.cacheService.getPath(key))).exists());
                                
                                    if (!fileExists)
                                    {
                                        activity.cacheService.setSaved(key, false);
                                        refreshNeeded = true;
                                    }
                                }

                                CacheItem.CacheState state = existingItem.state;
                                // Queued tracks are downloaded only when auto-download is on and
                                // the item is downloadable and not a live stream. Any other track
                                // left marked playing or streaming is reset to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable())
                                    {
                                        if (!item.type.isLiveStream())
                                        {
                                            activity.cacheService.download(item.uri, false, false);
                                        }
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!sameList || !isCurrent)
                                    {
                                        activity.cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        refreshNeeded = true;
                                    }
                                }
                            }                                        
                            
                            // The current track's cache state mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (sameList && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setState(key, CacheItem.CacheState.STREAMING);
                                        refreshNeeded = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(key, CacheItem.CacheState.PLAYING);
                                        refreshNeeded = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player, only the downloaded-file check runs.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;
                            if (activity.cacheService.contains(key))
                            {                                            
                                CacheItem existingItem = activity.cacheService.getItem(key);
                            
                                if (existingItem.downloaded)
                                {
                                    boolean fileExists = (cacheEnabled && activity.cacheService != null && key != null && key.length() > 0 &&
                                        (new File(activity.cacheService.getPath(key))).exists());
                                
                                    if (!fileExists)
                                    {
                                        activity.cacheService.setSaved(key, false);
                                        refreshNeeded = true;
                                    }
                                }						
                            }
                        }
                    }                                
                }
            }
            else
            {
            	if (activity.playlist != null)
            	{
            		AudioCacheService service = activity.cacheService;
	            }
            }

            // The flag is boxed because the untyped AsyncTask passes results as Object.
            return new Boolean(refreshNeeded);
    	}
    
    	@Override
        protected final void onPostExecute(Object result)
    	{
    		// Runs on the main thread and redraws the list only when the pass changed something
    		// and was not cancelled.
    		boolean refreshNeeded = ((Boolean)result).booleanValue();
            if (!isCancelled() && refreshNeeded)
    		{
                if (activity.trackList != null)
                {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
    		}
    	}
    	
        @Override
        protected final void onCancelled()
        { 
        }
    }    	
}
