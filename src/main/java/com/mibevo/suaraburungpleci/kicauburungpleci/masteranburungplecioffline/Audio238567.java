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

public class Audio238567 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it about
	 * the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Turns player-service broadcasts into UI changes for this screen. Every branch sits inside
	 * the isPlayingPlaylist() check, so while the service is not yet connected, or is playing some
	 * other playlist, each broadcast is ignored and the controls are left as they are.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.STATE_CHANGED"
						.equals(action)) {
					String stateValue = intent
							.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.STATE");
					@SuppressWarnings("unused")
					int playerType = intent.getIntExtra(
							"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.PLAYER_TYPE",
							0);
					// The sender must put a PlaybackState constant name in the STATE extra:
					// Enum.valueOf throws NullPointerException for a missing extra and
					// IllegalArgumentException for an unknown name.
					AudioService.PlaybackState state = AudioService.PlaybackState
							.valueOf(stateValue);
					switch (state) {
					// While a track loads, the title is taken from the service, the pause button
					// is shown and the position readout is reset to 0:00, so the old track's
					// position does not linger.
					case Preparing:

						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						// Stopping the blink alone can leave the time view in its invisible phase,
						// so visibility is restored explicitly; the same pair of steps is repeated
						// wherever blinking ends.
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeCurrent("0:00");
						break;
					case Stopped:

						// onStop sets seekBar to null, so a Stopped broadcast arriving after a
						// restart has to look the view up again before it can reset it.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeCurrent("0:00");

						updatePlayPauseButtons(false);

						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// A real track title is cleared on stop, but the no_track text is left in
						// place rather than replaced with an empty string.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// refreshPlayerControls reads the duration and position from the service and,
					// because the service is playing, schedules progressRunnable to move the seek
					// bar every second.
					case Playing:

						refreshPlayerControls();
						updatePlayPauseButtons(true);

						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// A paused track is shown by blinking the current-time view; Playing,
					// Preparing and Stopped each stop the blink again.
					case Paused:

						updatePlayPauseButtons(false);

						if (blinkController != null) {
							blinkController.start();
						}
						break;
					default:
						break;
					}

					// The rows are redrawn after every state change so each row can show the new
					// playback state; recyclerView is set in onCreate and is not null-checked
					// here.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.POSITION_CHANGED"
						.equals(action)) {
					// The seek position uses the same units as the seek bar's maximum, which
					// refreshPlayerControls takes from getDuration(), and TimeFormatter turns it
					// into the readout text.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra(
								"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.SEEK_POSITION",
								0);
						seekBar.setProgress(seekPosition);
						setTimeCurrent(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					// Three outcomes: empty or missing text shows no_track; a stopped service
					// while a real title is shown blanks the title, matching the Stopped branch;
					// otherwise the service's text is shown as sent.
					String nowPlayingText = intent
							.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.NOW_PLAYING_TEXT");
					String displayText;
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						displayText = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						displayText = "";
					} else {
						displayText = nowPlayingText;
					}
					setTrackTitle(displayText);
				} else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.ERROR"
						.equals(action)) {
					// A service error message takes the title slot, replacing the current title; a
					// broadcast without a message changes nothing.
					String message = intent
							.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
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
	 * Handles the replies of Audio238567_PlaylistManager to the LOAD, EXPAND and SAVE requests
	 * this screen sends. The playlist itself is not in the intent: it is read from the manager's
	 * static getCurrentPlaylist() slot. PLAYLIST_SAVED is in the registered filter but matches
	 * none of these branches, so it has no effect.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238567.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Because && binds tighter than ||, updateService ends false when there is no
				// service, or when the service holds a non-null playlist that is not the same as
				// this screen's. It stays true when the service has no playlist or holds this same
				// one, so a different playlist the service is busy with is never replaced.
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				// The modes come from shared preferences, falling back to the current playlist
				// only when preferences are missing, and are stamped onto the incoming playlist so
				// the user's choice overrides the modes stored with it.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.PlayOrder playOrder = getPlayOrder();

				// A null slot means the manager produced nothing, and the current playlist, list
				// and controls stay untouched.
				Playlist newPlaylist = Audio238567_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;

					// syncPlaylist first copies the service's current track index and state into
					// the new playlist, so the highlighted row matches what is really playing
					// before the list is redrawn.
					syncPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getPlayOrder());
					updateRepeatIcon(getRepeatMode());

					// The loaded playlist is written back through the manager so the file carries
					// the modes just applied.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlayerControls();

					// refreshPlayerControls does not start blinking, so a paused service playing
					// this playlist needs the blink started again here.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// The manager could not supply a saved playlist, so one is requested by expanding
				// the resource arrays; the reply comes back as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238567.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				// Same adoption steps as PLAYLIST_LOADED, except that no save is started here
				// (expandPlaylist already asks the manager to save after expanding) and the player
				// controls are not refreshed.
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.PlayOrder playOrder = getPlayOrder();

				Playlist newPlaylist = Audio238567_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;

					syncPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getPlayOrder());
					updateRepeatIcon(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The refresh spinner is collapsed whether or not the expansion produced a
				// playlist.
				stopRefreshing();
			} else if ("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238567.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Only ERROR_EXPANDING ends the spinner; other error statuses leave it running. An
				// unknown status name makes valueOf throw.
				String statusString = intent
						.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					if (status == PlaylistStatus.ERROR_EXPANDING) {
						stopRefreshing();
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with what the player is
	 * doing, on a background thread. The activity field must be set before execute(). It returns
	 * true when any record was changed, and then onPostExecute redraws the list so rows show the
	 * corrected cache state. isCancelled() is checked once per track so cancel(true) in onStop
	 * ends the loop early.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

		Audio238567 activity;

		@Override
		protected final Object doInBackground(Object[] params) {

			boolean hasCacheDownloadsStopped = false;

			// Without both a playlist and a connected cache service nothing is checked and false
			// is returned.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// When storage is not available, keepCache is false, so every downloaded item
				// counts as missing and is marked unsaved below.
				boolean keepCache = CacheSettings.isStorageAvailable();
				boolean autoCache = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());
					// When the service plays some other playlist, each track is compared against
					// an empty item, so no track in this list is treated as the current one.
					AudioItem serviceAudioItem = null;
					if (isCurrentPlaylist) {
						serviceAudioItem = activity.audioService.getCurrentItem();
					} else {
						serviceAudioItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String itemUri = audioItem.uri;
							boolean isSameUri = audioItem.isSameAs(serviceAudioItem);

							if (activity.audioCacheService.contains(itemUri)) {

								CacheItem cacheItem = activity.audioCacheService
										.getItem(itemUri);

								// A record says downloaded but the file is gone (or storage is
								// unavailable): the saved flag is cleared so the row no longer
								// offers a local copy.
								if (cacheItem.downloaded) {
									boolean fileExists = keepCache
											&& activity.cacheFileExists(itemUri);
									if (!fileExists) {
										activity.audioCacheService.setSaved(itemUri,
												false);
										hasCacheDownloadsStopped = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued tracks start downloading now; live
								// streams and items that are not downloadable stay queued.
								if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {

									if (audioItem.isDownloadable()
											&& !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(
												audioItem.uri, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark left on a track that is not the
									// service's current track is reset to STOPPED, so only one row
									// can show as active.
									if (!isCurrentPlaylist || !isSameUri) {
										activity.audioCacheService.setState(itemUri,
												CacheItem.CacheState.STOPPED);
										hasCacheDownloadsStopped = true;
									}
								}
							}

							// The current track's cache state is set from the service: STREAMING
							// or PLAYING while it plays, PAUSED when paused; a stopped service
							// leaves the state unchanged.
							if (isCurrentPlaylist && isSameUri) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService
											.isStreaming()) {
										activity.audioCacheService.setState(itemUri,
												CacheItem.CacheState.STREAMING);
										hasCacheDownloadsStopped = true;
									} else {
										activity.audioCacheService.setState(itemUri,
												CacheItem.CacheState.PLAYING);
										hasCacheDownloadsStopped = true;
									}
								} else if (activity.audioService
										.isPaused()) {
									activity.audioCacheService.setState(itemUri,
											CacheItem.CacheState.PAUSED);
									hasCacheDownloadsStopped = true;
								}
							}
						}
					}
				} else {

					// Without a player service there is no current track to mark, so only the
					// file-existence check runs.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String itemUri = audioItem.uri;
							if (activity.audioCacheService.contains(itemUri)) {

								CacheItem cacheItem = activity.audioCacheService
										.getItem(itemUri);

								if (cacheItem.downloaded) {
									boolean fileExists = keepCache
											&& activity.cacheFileExists(itemUri);
									if (!fileExists) {
										activity.audioCacheService.setSaved(itemUri,
												false);
										hasCacheDownloadsStopped = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(hasCacheDownloadsStopped);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {

			Boolean hasCacheStopped = (Boolean) result;
			if (!isCancelled() && hasCacheStopped) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Builds the share text for one track, wrapped in the listening_to string. Example: title
	 * "Rain", no album, artist "Bird", year "2001" gives "Rain (Bird, 2001)"; with album "A" as
	 * well it gives "Rain (A, Bird, 2001)". A shareable link adds a space and the URI. An empty or
	 * missing title falls back to the URI alone, and a null item formats an empty string.
	 */
	private String getListeningText(AudioItem trackItem) {
		String audioText = "";
		if (trackItem != null) {
			audioText = trackItem.title;
			if (audioText != null && audioText.length() > 0) {

				String album = trackItem.album;
				String artist = trackItem.artist;
				String year = trackItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The bracket is added only when at least one of album, artist or year is
				// non-empty, and the parts inside are joined with ", " in the order album, artist,
				// year.
				if (hasAlbum || hasArtist || hasYear) {
					audioText += " (";

					if (hasAlbum) {
						audioText += album;
						if (hasArtist) {
							audioText += ", " + artist;
						}
						if (hasYear) {
							audioText += ", " + year;
						}

					} else if (hasArtist) {
						audioText += artist;
						if (hasYear) {
							audioText += ", " + year;
						}

					} else if (hasYear) {
						audioText += year;
					}

					audioText += ")";
				}
				if (trackItem.isShareableLink()) {
					if (audioText.length() > 0) {
						audioText += " ";
					}
					audioText += trackItem.uri;
				}

			} else {
				// A track without a title is described by its URI; with no URI either the text
				// stays empty.
				String url = trackItem.uri;
				if (url != null && url.length() > 0) {
					audioText = trackItem.uri;
				} else {
					audioText = "";
				}
			}
		}

		return getString(R.string.listening_to, audioText);
	}

	/**
	 * Starting colours for the active and inactive control tints; applyToolbarColors replaces both
	 * in onCreate and again when the toolbar swatch arrives.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * -1 means not yet chosen; onCreate fills it from ListeningText.getDefaultMode, and it is
	 * passed to ListeningText.getText to build the fallback share text.
	 */
	int listeningColor = -1;
	private int toolbarColor;

	private static boolean firstRun = true;

	private boolean cacheBound;

	private AudioCacheService audioCacheService;

	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * True when the track resources describe a playlist that has to be loaded or expanded by the
	 * manager; it picks the load, save and restart paths and is kept in the saved instance state.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, refreshList or the service connection starts track 0; onCreate resets it to
	 * false.
	 */
	private boolean pendingRefresh;

	/**
	 * Records a refresh requested before the options menu created refreshItem; onCreateOptionsMenu
	 * replays it, and it survives recreation through the saved state.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the refresh action stays in the options menu; it is set for expandable playlists.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private CacheSyncTask cacheSyncTask;

	/**
	 * The track-info dialog's state. These fields are written to the saved instance state and read
	 * back in onCreate so the dialog can be refilled with the same content after recreation.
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
	 * The item whose metadata is being fetched; non-null means the progress dialog is up.
	 * metadataTask is the running fetch, cancelled when the dialog is cancelled or the activity is
	 * destroyed.
	 */
	AudioItem gettingTrackInfo;
	MetadataTask metadataTask;
	/**
	 * Marked volatile so a write on one thread is seen by reads on others. isNewBadHtml compares a
	 * live-stream URL against it, and a match skips the network fetch and shows the dialog without
	 * stream data.
	 */
	volatile String lastBadHtml;

	private Playlist playlist;

	private CacheCallback cacheCallback;

	private SeekBar seekBar;

	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private static final String EXTRA_TRACK_INDEX = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.TRACK_INDEX";

	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	private static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * A set-sound request waiting on permission: the context group and the list position. -1 in
	 * either means nothing is waiting; every refusal or completion path resets both.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; the two
	 * dialog ids below are passed to showDialog and switched on in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int REQUEST_WRITE_SETTINGS_CODE = 50;
	private static final int ALERT_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * File name the manager uses for loading, saving and expanding this screen's playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio238567_playlist.json";

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	private String statusText;

	/**
	 * serviceBound is set when the connection arrives; bindRequested stops onStart from binding a
	 * second time while a connection is still pending. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;

	private boolean bindRequested = false;

	private boolean retainingInstance;

	/**
	 * Group ids for context menu items. RINGTONE, NOTIFICATION and ALARM are also used as
	 * permission request codes by applySoundWithPermission, which is how
	 * onRequestPermissionsResult tells the three cases apart.
	 */
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_GROUP_ALARM = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_PLAY_AND_DOWNLOAD = 11;
	private static final int CONTEXT_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_GROUP_STOP_AND_DELETE = 13;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_STREAM = 14;
	private static final int CONTEXT_GROUP_PLAY_AND_STREAM = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_STOP_AND_CLEAR = 18;
	private static final int CONTEXT_GROUP_DELETE = 19;

	/**
	 * Each flag controls both whether its context menu entry is added and whether
	 * onContextItemSelected acts on it.
	 */
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;

	private boolean showShareItem = true;

	private boolean showShareAction = true;
	private boolean blinkOn = false;

	/**
	 * Each run flips the current-time view between visible and invisible; blinkOn holds which
	 * state comes next. Start, stop and timing belong to BlinkController.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {

		@Override
		public final void run() {

			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}

	});

	/**
	 * Callback methods for the ServiceConnection class.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
			// The service reference is taken from the binder and stored before the controls are
			// refreshed, because refreshPlayerControls reads audioService.
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			audioService = (AudioService) binder.service.get();
			serviceBound = true;

			refreshPlayerControls();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			// Three cases: the service holds a non-empty playlist that is the same as this one, so
			// this screen adopts the service's instance and the adapter shows it, sharing one
			// current index and state; the service has none or an empty one, so this playlist is
			// handed over without autoplay; the service holds a different non-empty playlist,
			// which is left alone.
			if (playlist != null && audioService != null) {

				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;

						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}

				} else {

					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// A track start that was deferred until the service connected is carried out now,
				// then the flag is cleared so it runs once.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			updateShuffleIndicator(getPlayOrder());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy sets it to
		// null.
		@Override
		public final void onServiceDisconnected(ComponentName classname) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {

			// On connection the cache service is told to load its records from this screen's own
			// cache file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;
			audioCacheService.loadCache("Audio238567_cache.dat");

		}

		@Override
		public final void onServiceDisconnected(ComponentName classname) {
			cacheBound = false;
			cacheCallback = null;
		}
	};

	/**
	 * Returns "audio_event", built by lowercasing "Audio".
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The playlist is handed over through the manager's static slot, not through the intent, so
	 * the slot is filled before the SAVE request is started.
	 */
	private void savePlaylist() {

		Intent intent = new Intent(
				"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238567.PlaylistManager.action.SAVE",
				null, this, Audio238567_PlaylistManager.class);
		intent.putExtra(
				"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Audio238567_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The first call creates the adapter; later calls only swap in the current playlist. The list
	 * then scrolls to the index saveListPosition stored, and a pending refresh starts track 0 only
	 * when the service is stopped, or paused on a different playlist, so a track already playing
	 * is not interrupted.
	 */
	private void refreshList() {

		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio238567));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// pendingRefresh is cleared once the check runs, even if no track was started.
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist
						.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}

		}
	}

	/**
	 * Sets the playlist index first, then hands the playlist to the service and sends the play
	 * action with the index as an extra. If the service is not bound yet, the same intent is used
	 * to bind, and onServiceConnected finishes updating the controls. A missing adapter or item
	 * leaves the index changed but plays nothing.
	 */
	private void playTrack(int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(index);
		}

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());

			intent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(intent);

			// refreshPlayerControls writes the service's now-playing text only while
			// trackTitleView is null, so clearing it here makes the new track's title show.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

			} else {
				refreshPlayerControls();
			}
		}
	}

	/**
	 * The pause button is shown only when playback is on and the service is playing this screen's
	 * playlist; otherwise the play button is shown. Exactly one of the two is visible whenever
	 * both views exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		if (isPlaying && isPlayingPlaylist()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}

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
	 * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
	 * active tint, and ALL_TRACKS the plain icon in the active tint; the last setColorFilter call
	 * is the one that takes effect.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				int color = ThemeAttrs.getAttrColor(this, R.attr.colorPrimary);

				repeatView.setColorFilter(color);
				repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:

				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.PlayOrder playOrder) {

		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (playOrder) {
			case SEQUENTIAL:
				shuffleIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			// SHUFFLE only recolours the icon and keeps whatever drawable it already has.
			case SHUFFLE:

				shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:

				shuffleIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Applies the order to this playlist and to the service's playlist, reshuffling for SHUFFLE.
	 * The service's copy is reshuffled only when it does not hold the same tracks as this one, or
	 * when this screen has no playlist. The order is then shown, saved under PLAYLIST_MODE in the
	 * shared "AudioActivity" preferences, and a non-empty toast is shown.
	 */
	private void setPlayOrder(Playlist.PlayOrder playOrder, String toast) {
		if (playlist != null) {
			playlist.playOrder = playOrder;
			if (playOrder == Playlist.PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		boolean differentPlaylist = true;
		if (servicePlaylist != null) {
			servicePlaylist.playOrder = playOrder;
			if (playOrder == Playlist.PlayOrder.SHUFFLE) {
				if (playlist != null) {
					differentPlaylist = !servicePlaylist.hasSameTracks(playlist);
				}
				if (differentPlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(playOrder);

		// commit() writes synchronously, so getPlayOrder, which rereads these preferences, sees
		// the new value at once.
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, playOrder.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Pushes the repeat mode to the service, the playlist and the icon, then persists it under
	 * REPEAT_MODE in the same preferences file that getRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = this.getSharedPreferences(
				"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * One Toast is created and reused, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private void showToast(String message) {

		if (message != null && message.length() > 0) {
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
	 * OK and Cancel share one click listener, which tells them apart by the which argument;
	 * dismissing by back or outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Stores the pending request, then asks the user to open the system screen that grants
	 * write-settings access to this package. onActivityResult picks the request up again;
	 * declining or cancelling clears it.
	 */
	private void requestWriteSettings(int type, int position) {

		pendingType = type;
		pendingPosition = position;
		final String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline"));
					Audio238567.this.startActivityForResult(intent,
							REQUEST_WRITE_SETTINGS_CODE);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingType = -1;
					pendingPosition = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		};

		showConfirmDialog(message, onClickListener, onCancelListener);
	}

	/**
	 * The second permission gate. Without storage permission, either a rationale dialog is shown
	 * first or the permission is requested directly, using the sound type as request code. With
	 * permission the sound is set at once and the pending request is cleared.
	 */
	private void applySoundWithPermission(int type, int position) {
		pendingType = type;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingType holds the same value as type here, so
							// onRequestPermissionsResult receives the context group as its request
							// code.
							ActivityCompat.requestPermissions(
									Audio238567.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingPosition = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				};

				showConfirmDialog(message, onClickListener, onCancelListener);

			} else {

				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// Maps the context group to the RingtoneManager sound type; any other type does
			// nothing.
			switch (type) {
			case CONTEXT_GROUP_RINGTONE:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case CONTEXT_GROUP_NOTIFICATION:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case CONTEXT_GROUP_ALARM:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Checks, in order: external storage mounted, a playlist present, a valid position, not a live
	 * stream, and, for a ringtone, a phone radio. Any failure shows a toast naming the reason.
	 * Otherwise SetRingtoneService receives the item, the playlist folder and the sound type, and
	 * reports through the RINGTONE_SET or ERROR broadcasts.
	 */
	private void setAsSound(int position, int ringtoneType) {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundName(ringtoneType)),
								Toast.LENGTH_LONG).show();

					} else if (!hasTelephony()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// A device without telephony cannot take a ringtone; notification and
						// alarm sounds are still allowed.
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra(
								"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundName(ringtoneType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Success is judged by checking canWriteSettings again, not by resultCode. If access was
	 * granted, the stored request goes on to the storage-permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS_CODE:
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					applySoundWithPermission(pendingType, pendingPosition);
				}
			} else {
				pendingType = -1;
				pendingPosition = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before Android M, apps have no separate write-settings grant, so this returns true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Only a reported phone type of NONE counts as no telephony; a missing TelephonyManager is
	 * treated as having it.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}

		return hasTelephony;
	}

	/**
	 * False for a missing service or an empty URI; otherwise it asks the cache service for the
	 * file path and checks that the file exists on disk.
	 */
	private boolean cacheFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * A negative position, such as a row with no adapter position, starts nothing.
	 */
	@Override
	public final void onItemClick(int position) {

		if (position >= 0) {

			playTrack(position);

			eventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Collapses the refresh action view that serves as the busy indicator, and drops any request
	 * waiting for the menu to be built.
	 */
	private void stopRefreshing() {
		if (refreshItem != null) {

			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * True only when the service is connected, this screen has a playlist, and the service's
	 * playlist is the same as it; the receivers and controls use this to ignore other playlists.
	 */
	boolean isPlayingPlaylist() {
		boolean isPlaying = false;
		if (audioService != null && playlist != null) {
			isPlaying = playlist.isSameAs(audioService.getPlaylist());
		}

		return isPlaying;
	}

	/**
	 * Requests a fresh expansion. A skeleton playlist carrying the path, modes and owner class is
	 * put in the manager's slot before the request starts; the intent names the four resource
	 * arrays and asks for a save afterwards. The spinner runs until PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238567.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio238567_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio238567/playlist_720670_613285_238567";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.playOrder = getPlayOrder();
		expander.repeatMode = getRepeatMode();

		expander.ownerClassName = getClass().getName();

		Audio238567_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra(
				"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio238567_track_files);
		intent.putExtra(
				"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio238567_track_titles);
		intent.putExtra(
				"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio238567_track_descriptions);
		intent.putExtra(
				"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio238567_track_types);
		intent.putExtra(
				"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra(
				"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshing();
	}

	/**
	 * statusText is kept even when the view is missing, because the receiver compares against it
	 * and onSaveInstanceState stores it.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Only the three RingtoneManager types used by setAsSound are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundName(int ringtoneType) {
		String name = null;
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
		return name;
	}

	private void setTimeCurrent(String time) {

		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTimeTotal(String time) {

		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, in this activity's own preferences,
	 * together with the playlist's player state and current index. refreshList reads listIndex
	 * back; the mode settings live in a separate shared preferences file.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listPosition = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (listPosition == RecyclerView.NO_POSITION) {
				listPosition = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listPosition);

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
	 * Reads the stored order, defaulting to SEQUENTIAL. A stored name that is not a PlayOrder
	 * constant makes valueOf throw. The fallbacks to the playlist, then the service, then
	 * SEQUENTIAL run only when the preferences object is null.
	 */
	private Playlist.PlayOrder getPlayOrder() {
		Playlist.PlayOrder playOrder = null;
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			String defaultValue = Playlist.PlayOrder.SEQUENTIAL.name();
			String spPlayOrder = prefs.getString(PLAYLIST_MODE, defaultValue);
			playOrder = Playlist.PlayOrder.valueOf(spPlayOrder);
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
		return playOrder;
	}

	/**
	 * Same lookup as getPlayOrder for the repeat mode, defaulting to OFF when nothing is stored.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			String defaultValue = Playlist.RepeatMode.OFF.name();
			String spRepeatMode = prefs.getString(REPEAT_MODE, defaultValue);

			repeatMode = Playlist.RepeatMode.valueOf(spRepeatMode);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * If the refresh menu item does not exist yet, the request is remembered and
	 * onCreateOptionsMenu starts the spinner once the item exists.
	 */
	private void startRefreshing() {

		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * -1 means no swatch colour: the active colour is then the foreground colour of the
	 * toolbar_theme attribute, if the theme defines one. The inactive colour starts equal to the
	 * active one and is derived from it when the theme exists. Transport buttons and time and
	 * title text take the active colour; shuffle and repeat start inactive until their indicator
	 * methods recolour them.
	 */
	private void applyToolbarColors(int toolbarColor) {

		if (toolbarColor == -1) {
			int theme = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				this.activeColor = ThemeAttrs.getForegroundColor(ThemeAttrs.createThemeContext(this, theme));
			}
		} else {
			this.activeColor = toolbarColor;
		}

		this.inactiveColor = this.activeColor;
		int contextTheme = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
		if (contextTheme != 0) {
			this.inactiveColor = ThemeAttrs.getInactiveColor(
					ThemeAttrs.createThemeContext(this, contextTheme), activeColor);
		}

		ImageView imageView = null;
		TextView textView = null;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

	}

	/**
	 * Fills the track-info fields and opens the dialog. The work is posted to the handler, created
	 * with the activity on the main thread, so the dialogs are handled there whichever thread
	 * delivers the result.
	 */
	void showTrackInfo(AudioItem trackItem, StreamMetadata info) {

		metadataTask = null;
		gettingTrackInfo = null;

		if (handler != null) {

			final AudioItem item = trackItem;
			final StreamMetadata result = info;
			handler.post(new Runnable() {

				@Override
				public final void run() {

					removeDialog(GETTING_TRACK_INFO_DIALOG);
					// StreamMetadata.empty() is compared by reference and means no stream data.
					// With data, the title becomes the item title, two line breaks and the song
					// title; for example "Radio One", a blank line, then "Song X".
					if (result != null && result != StreamMetadata.empty()) {
						String trackTitle;
						String newLine = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackTitle = item.title + newLine + newLine
									+ result.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						trackInfoTitle = trackTitle;
						String shoutcastText = null;
						String listeningText = null;
						// A non-zero serverStatus reads as online; the listener, peak, maximum and
						// bitrate lines follow, separated by the platform line separator.
						if (result.serverStatus != 0) {
							listeningText = getString(R.string.metadata_status_online);
						} else {
							listeningText = getString(R.string.metadata_status_offline);
						}
						shoutcastText = listeningText
								+ newLine
								+ getString(R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners,
										result.peakListeners) + newLine
								+ getString(R.string.metadata_max_listeners,
										result.maxListeners) + newLine
								+ getString(R.string.metadata_bitrate,
										result.bitrate);
						trackInfoShoutcast = shoutcastText;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared on this path, so the dialog shows only
					// title, stream statistics and description.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(ALERT_DIALOG);

					isNewBadHtml(item.uri);
				}

			});
		}
	}

	/**
	 * True for any non-null URL other than the last one recorded in lastBadHtml; null gives false.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Aligns destinationPlaylist with the service before handing it over. When the service holds
	 * another object that counts as the same playlist, its current item is located in
	 * destinationPlaylist, first by item and then by URI, and that index is set if valid. When the
	 * service holds a different playlist, this returns without touching the service.
	 */
	private void syncPlaylist(Playlist destinationPlaylist) {

		if (audioService != null && destinationPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				if (!audioPlaylist.equals(playlist)) {
					boolean same = audioPlaylist
							.isSameAs(destinationPlaylist);
					if (!same) {
						return;
					}
					// The service's own index is trusted only if it points at the item the service
					// reports as current; -1 or a mismatch triggers the search in
					// destinationPlaylist.
					int index = audioPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							index = destinationPlaylist
									.indexOf(serviceItem);

							if (index == -1) {
								index = destinationPlaylist
										.indexOfUri(serviceItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (destinationPlaylist.isValidIndex(index)) {
						destinationPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied whenever it has a playlist, so rows can
				// show playing or paused after a reload.
				destinationPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(destinationPlaylist);
			audioService.startPosition = 0;
		}

	}

	/**
	 * Looks the seek bar up again on each call, since onStop clears it. The bar is disabled unless
	 * the service plays this playlist. With a track it takes the duration as maximum and the
	 * current position, shows both as text (-1 reads as 0:00), and starts the one-second progress
	 * updates while playing.
	 */
	private void refreshPlayerControls() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {

					int totalTime = audioService.getDuration();
					seekBar.setMax(totalTime);

					// The title is written from the service only when trackTitleView is null,
					// which happens after playTrack or onStop clear it.
					if (trackTitleView == null) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}

					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setTimeCurrent(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}

					if (totalTime != -1) {
						setTimeTotal(TimeFormatter.format(totalTime));
					} else {
						setTimeTotal("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}

				} else {
					seekBar.setProgress(0);
				}

				// A new listener replaces the previous one on every refresh. Only user drags seek,
				// and only while this playlist is the service's; a drag still moves the time
				// readout either way.
				final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setTimeCurrent(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				};
				seekBar.setOnSeekBarChangeListener(seekListener);

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Moves the seek bar to the service's position and posts itself again one second later while
	 * the service is playing; once playback stops, the loop ends by itself. A -1 position is
	 * passed to setProgress, which clamps it to zero.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public final void run() {

			if (audioService != null) {

				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeCurrent(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeCurrent("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * The item id of every entry is the list position, which onContextItemSelected reads back with
	 * getItemId(). A track-info entry appears only when the item exists, and the ringtone entry
	 * also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneItem && hasTelephony()) {
				menu.add(CONTEXT_GROUP_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (showNotificationItem) {
				menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmItem) {
				menu.add(CONTEXT_GROUP_ALARM, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (showShareItem) {
				menu.add(CONTEXT_GROUP_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio238567_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The dark colour fills the music-controls bar; the vibrant colour, or -1 when there is none,
	 * decides the control tints in applyToolbarColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int darkVibrantColor,
			int vibrantColor) {
		if (darkVibrantColor != -1) {
			toolbarColor = darkVibrantColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(vibrantColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The menu item id is the list position, and the group id picks the action; an id of -1 goes
	 * to the superclass. Groups this switch does not list also go to the superclass, and every
	 * listed group counts as handled even when its guard skips the work.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			// Ringtone, notification and alarm follow the same order: write-settings access first,
			// then the storage permission inside applySoundWithPermission.
			case CONTEXT_GROUP_RINGTONE:
				if (showRingtoneItem) {
					if (canWriteSettings()) {
						applySoundWithPermission(CONTEXT_GROUP_RINGTONE,
								position);
					} else {
						requestWriteSettings(CONTEXT_GROUP_RINGTONE,
								position);
					}
				}
				break;
			case CONTEXT_GROUP_NOTIFICATION:
				if (showNotificationItem) {
					if (canWriteSettings()) {
						applySoundWithPermission(CONTEXT_GROUP_NOTIFICATION,
								position);
					} else {
						requestWriteSettings(CONTEXT_GROUP_NOTIFICATION,
								position);
					}
				}
				break;
			case CONTEXT_GROUP_ALARM:
				if (showAlarmItem) {
					if (canWriteSettings()) {
						applySoundWithPermission(CONTEXT_GROUP_ALARM,
								position);
					} else {
						requestWriteSettings(CONTEXT_GROUP_ALARM,
								position);
					}
				}
				break;
			case CONTEXT_GROUP_SHARE:
				if (showShareItem) {
					// Same share text as the options-menu share of a playlist item; when the built
					// text is empty, a text naming the app from ListeningText is used instead.
					String shareText = "";
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							shareText = getListeningText(audioItem);

							if (shareText.length() == 0) {
								String appName = ListeningText.getText(this,
										listeningColor);
								shareText = getString(R.string.listening_to,
										appName);
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent
									.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// gettingTrackInfo must be set before showDialog, because onPrepareDialog reads it to
			// choose and start the metadata fetch.
			case CONTEXT_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						gettingTrackInfo = trackItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
			// With the cache service connected, the download is requested directly; otherwise the
			// cache service is started with a DOWNLOAD intent whose AUTOPLAY extra holds the same
			// boolean the direct call passes last (true here, false for plain download).
			case CONTEXT_GROUP_PLAY_AND_DOWNLOAD:

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(
									audioItem.uri, false,
									true);
						} else {
							Intent cacheIntent = new Intent(
									"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);

							cacheIntent.putExtra(
									"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI",
									audioItem.uri);
							cacheIntent.putExtra(
									"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.AUTOPLAY",
									true);
							startService(cacheIntent);
						}
						eventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case CONTEXT_GROUP_DOWNLOAD:

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(
									audioItem.uri, false,
									false);
						} else {
							Intent cacheIntent = new Intent(
									"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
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
			// Cancels the track's download; it needs a connected cache service and does nothing
			// otherwise.
			case CONTEXT_GROUP_STOP_AND_DELETE:

				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case CONTEXT_GROUP_STREAM:
				playTrack(position);

				eventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_GROUP_PLAY_AND_STREAM:
				playTrack(position);

				eventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the chosen row is the current track of this playlist
			// inside the service, so another row's entry cannot pause what is playing.
			case CONTEXT_GROUP_PAUSE:

				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case CONTEXT_GROUP_STOP:

				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Resets the stored playback position to 0. For the current track the service also
			// seeks to the start; other tracks need the cache service. The list is redrawn only if
			// something was reset.
			case CONTEXT_GROUP_STOP_AND_CLEAR:

				if (audioService != null && playlist != null) {
					boolean refresh;
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(
									playlist.getUri(position), 0);
						}
						refresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(
								playlist.getUri(position), 0);
						refresh = true;
					} else {
						refresh = false;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy, directly when the cache service is connected or by starting
			// it with a DELETE intent otherwise.
			case CONTEXT_GROUP_DELETE:

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent(
									"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FROM_URI",
									audioItem.uri);
							startService(cacheIntent);
						}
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

	@Override
	public void onClick(View view) {
		if (view != null) {
			Intent intent;
			switch (view.getId()) {
			// Hands the playlist to the service and plays its current index, or index 0 when there
			// is no playlist, with PLAYER_TYPE 0.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX,
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.PLAYER_TYPE",
							0);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			// When the service plays this playlist, it moves to the previous track itself;
			// otherwise only this playlist's index moves back and the list is redrawn, with
			// nothing played.
			case R.id.prev:
				if (isPlayingPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}

				break;
			case R.id.next:
				if (isPlayingPlaylist()) {
					intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}

				break;

			// The shuffle button toggles between SEQUENTIAL and SHUFFLE, based on the stored order
			// rather than the icon.
			case R.id.indicator_shuffle:
				if (getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL) {
					setPlayOrder(Playlist.PlayOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlayOrder(Playlist.PlayOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
				// with a toast naming each new mode.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Checks the submenu entry matching the stored shuffle and repeat modes each time the menu is
	 * about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleItem = menu
				.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				Playlist.PlayOrder playOrder = getPlayOrder();
				int itemId = -1;
				if (playOrder == Playlist.PlayOrder.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				MenuItem item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				int itemId = -1;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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
				MenuItem item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Share is always shown as an action. The refresh item is kept only when needRefreshAction is
	 * set, and refreshItem is captured here so startRefreshing can expand it, including a request
	 * that arrived before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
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
			if (startProgressWhenReady) {
				startRefreshing();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Inflates the controls, wires the click listeners, restores saved dialog and refresh state,
	 * then picks how the playlist arrives: built here, loaded through the manager, or left to a
	 * manager request already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio238567_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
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

		// Later code uses recyclerView without null checks, so this layout must contain the
		// recycler view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (listeningColor == -1) {

			listeningColor = ListeningText.getDefaultMode(this);
		}

		// needCurrentTrack is true when a metadata fetch was running or the info dialog was open
		// at save time; it drops the load age limit to 0.
		boolean needCurrentTrack = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			// This key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			needCurrentTrack = (gettingTrackInfo != null) ? true
					: showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");

		}

		// Cleared on every creation so a fresh screen does not start track 0 by itself.
		pendingRefresh = false;
		// Manager not loading or expanding: an expandable playlist is loaded in the background,
		// and a fixed one is built from resources right here. Otherwise expandability is
		// recomputed only on a fresh start, because saved state already restored it.
		if (!Audio238567_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio238567_track_types,
					R.array.Audio238567_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// one day, or no cache age limit while track info is pending
				long maxAge = 86400000L;
				if (showingTrackInfo || needCurrentTrack) {
					maxAge = 0L;
				}

				// The result comes back by broadcast, which PlaylistManagerReceiver receives once
				// onStart has registered it.
				loadPlaylist(maxAge);

			} else {
				// A fixed playlist is built synchronously from the four resource arrays and shown
				// at once, so it needs no refresh action.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.path = "Audio238567/playlist_720670_613285_238567";

				expander = expander.fromResources(this,
						R.array.Audio238567_track_files,
						R.array.Audio238567_track_titles,
						R.array.Audio238567_track_descriptions,
						R.array.Audio238567_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.playOrder = getPlayOrder();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				refreshList();
			}
		} else {
			// The manager is already working, so the playlist will arrive by broadcast; only the
			// spinner is started when that work is an expansion.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio238567_track_types,
						R.array.Audio238567_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio238567_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.attach(this, layout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Until the toolbar swatch arrives, the controls take theme-derived colours.
		applyToolbarColors(-1);
	}

	/**
	 * Builds the two dialogs this screen shows; their content is filled in onPrepareDialog each
	 * time they appear.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {

		case GETTING_TRACK_INFO_DIALOG:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			// Cancelling the progress dialog stops the running fetch and clears the request, so no
			// info dialog follows; without a running task the cancel does nothing extra.
			final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {

					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						gettingTrackInfo = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			};
			progressDialog.setOnCancelListener(onCancelListener);
			dialog = progressDialog;
			break;
		case ALERT_DIALOG:
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position. OK and cancel both clear
			// showingTrackInfo so the dialog is not shown again after recreation.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog,
								int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Stops a pending metadata fetch and drops the service reference; the service binding itself
	 * is released in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.share: {

			String shareText = "";
			// The service's now-playing text is used unless it equals no_track, followed by the
			// current item's URI when it is a shareable link. Without a service track, the
			// playlist's current item is described instead.
			if (audioService != null && audioService.hasTrack()) {
				String text = audioService.getNowPlayingText();
				if (text != null && text.length() > 0) {
					String noTrackText = getString(R.string.no_track);
					if (!text.equals(noTrackText)) {
						shareText = getString(R.string.listening_to, text);
					}
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isShareableLink()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				shareText = getListeningText(audioItem);
			}
			if (shareText.length() == 0) {
				String appName = ListeningText.getText(this, listeningColor);
				shareText = getString(R.string.listening_to, appName);
			}
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sharingIntent);
		}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			break;
		// The scroll position is stored first, so refreshList can scroll back to it once the
		// expanded playlist arrives.
		case R.id.refresh:

			saveListPosition();
			expandPlaylist();

			eventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			break;

		// Shuffle choices return false so the superclass also sees the item; repeat choices count
		// as handled only when a playlist exists.
		case R.id.shuffle_mode_on:
			setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		default:
			handled = false;
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Stores the list position each time the screen loses focus.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each section (artist, album, year, stream statistics, description)
	 * shows its heading, rule and text only when its text is non-empty; an empty title is replaced
	 * by track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case ALERT_DIALOG:

			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView trackTitleView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (trackTitleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							trackTitleView.setText(trackInfoTitle);
						} else {
							trackTitleView
									.setText(getString(R.string.track_has_no_title));
						}
					}

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View ruleView = trackInfoView.findViewById(R.id.artist_line);
					TextView bodyText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (ruleView != null) {
							ruleView.setVisibility(View.VISIBLE);
						}
						if (bodyText != null) {
							bodyText.setText(trackInfoArtist);
							bodyText.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}

						if (ruleView != null) {
							ruleView.setVisibility(View.GONE);
						}

						if (bodyText != null) {
							bodyText.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					ruleView = trackInfoView.findViewById(R.id.album_line);
					bodyText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (ruleView != null) {
							ruleView.setVisibility(View.VISIBLE);
						}
						if (bodyText != null) {
							bodyText.setText(trackInfoAlbum);
							bodyText.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}

						if (ruleView != null) {
							ruleView.setVisibility(View.GONE);
						}

						if (bodyText != null) {
							bodyText.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					ruleView = trackInfoView.findViewById(R.id.year_line);
					bodyText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (ruleView != null) {
							ruleView.setVisibility(View.VISIBLE);
						}
						if (bodyText != null) {
							bodyText.setText(trackInfoYear);
							bodyText.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}

						if (ruleView != null) {
							ruleView.setVisibility(View.GONE);
						}

						if (bodyText != null) {
							bodyText.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
					bodyText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (ruleView != null) {
							ruleView.setVisibility(View.VISIBLE);
						}
						if (bodyText != null) {
							bodyText.setText(trackInfoShoutcast);
							bodyText.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}

						if (ruleView != null) {
							ruleView.setVisibility(View.GONE);
						}

						if (bodyText != null) {
							bodyText.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					ruleView = trackInfoView.findViewById(R.id.description_line);
					bodyText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (ruleView != null) {
							ruleView.setVisibility(View.VISIBLE);
						}
						if (bodyText != null) {
							bodyText.setText(trackInfoDescription);
							bodyText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the description has been laid
							// out; scrolling earlier would have no content to scroll.
							final ScrollView scroll = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scroll != null) {
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}

						if (ruleView != null) {
							ruleView.setVisibility(View.GONE);
						}

						if (bodyText != null) {
							bodyText.setVisibility(View.GONE);
						}
					}
				}
			}

			break;
		// Starts the metadata fetch for gettingTrackInfo. Each path ends in showTrackInfo through
		// a listener, the handler, or directly; with no item, the progress dialog is removed.
		case GETTING_TRACK_INFO_DIALOG: {
			final AudioItem trackItem = gettingTrackInfo;
			if (trackItem != null) {
				// A live-stream URL matching lastBadHtml is not fetched again; the dialog opens
				// without stream data.
				if (trackItem.type.isLiveStream()) {
					if (isNewBadHtml(trackItem.uri)) {
						gettingTrackInfo = trackItem;
						MetadataFetchTask streamInfoTask = new MetadataFetchTask(
								new Audio238567_DownloadListener(this, trackItem));
						metadataTask = streamInfoTask;
						streamInfoTask.execute(new String[] { trackItem.uri });
					} else {
						showTrackInfo(trackItem, StreamMetadata.empty());
					}
				} else {
					gettingTrackInfo = trackItem;
					Audio238567_MetadataCallbackImpl listener = new Audio238567_MetadataCallbackImpl(this, trackItem);
					// An asset is opened under the playlist folder when one is set, for example
					// "sounds/bird.mp3", otherwise by its bare name. If it cannot be opened, the
					// request is cleared and the info is shown from the item alone.
					if (trackItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						metadataTask = assetTask;
						try {
							String fileName = trackItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							String path = folder != null && !"".equals(folder)
									? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Audio238567_ShowTrackInfoTask(this, trackItem));
							}
						}
					} else {
						FileInfoTask urlTask = new FileInfoTask(listener);
						metadataTask = urlTask;
						urlTask.execute(new String[] { trackItem.uri });
					}
				}
			} else if (handler != null) {
				// Posted so the removal runs after this prepare call has returned.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				});
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * The request code is the context group from applySoundWithPermission, and a grant sets the
	 * sound for pendingPosition.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {

		switch (requestCode) {
			case CONTEXT_GROUP_RINGTONE: {

				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case CONTEXT_GROUP_NOTIFICATION: {

				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingPosition,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case CONTEXT_GROUP_ALARM: {

				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
			}
		}

		// The pending request is cleared whatever the outcome, so a later result cannot reuse it.
		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * For expandable playlists on return to the screen: an EXPANDED status triggers a new
	 * expansion, and a SAVED status reloads with a one-day age limit; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {

			AdHelper.refresh();

			PlaylistStatus status = Audio238567_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause sets the flag
	 * back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the dialog only while it is showing; otherwise no offset is
	 * stored and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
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

		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service once per start, with bindRequested blocking a second bind while the
	 * first is pending, and registers each receiver only if onStop has cleared it. The final
	 * refresh leaves the seek bar disabled if the service has not connected yet.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !bindRequested) {

			bindRequested = true;
			Intent intent = new Intent(
					"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.audio.action.START",
					null, this, AudioService.class);

			intent.putExtra(
					"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.PLAYER_TYPE",
					0);

			bindService(intent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238567.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238567.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238567.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		refreshPlayerControls();
	}

	/**
	 * Undoes onStart: saves an expandable playlist, cancels the cache sync, stops blinking,
	 * unbinds, unregisters the receivers and clears cached views so the next start looks them up
	 * again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved before the screen goes away, unless the manager is
		// already saving or expanding it.
		if (playlistExpandable
				&& !Audio238567_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (blinkController != null && timeCurrentView != null) {
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		// The service is also unbound when the bind was only requested, because bindService
		// registers the connection at once, even before it connects.
		if (serviceBound || bindRequested) {

			unbindService(playerConnection);

			serviceBound = false;
			bindRequested = false;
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

		// trackTitleView and seekBar are cleared so the next refresh finds the views again and
		// rewrites the title from the service.
		trackTitleView = null;

		seekBar = null;
		stopRefreshing();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources()
				.getStringArray(R.array.activity_000_classes);

	}

	/**
	 * Asks the manager to load the saved playlist file; the age in milliseconds is passed to the
	 * manager, and the reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxRefreshAge) {

		Intent intent = new Intent(
				"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.Audio238567.PlaylistManager.action.LOAD",
				null, this, Audio238567_PlaylistManager.class);
		intent.putExtra(
				"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra(
				"com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxRefreshAge);
		startService(intent);
	}

	private int displayRotation = -1;

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Created as the activity is constructed, so it is tied to the main thread; showTrackInfo and
	 * onPrepareDialog post dialog work to it.
	 */
	private final Handler handler = new Handler();
}
