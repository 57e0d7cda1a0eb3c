/*
 * Runs every test once per screen class in HomeActivity.SCREENS, each run named by that class's
 * simple name. Before each test, every media source is faked to last 61000 ms, a real AudioService
 * is built, and binding to it returns that instance's binder, so the screen and the test share one
 * service. The screen is opened by clicking its row on the home list and starting the intent the
 * home screen fired. After each action, idle() drains the main looper and delivers started-service
 * intents, so the service's state and the screen's views are checked only once that work has run.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The jobs of every playlist screen, each opened from the home screen as a user would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * Package prefix used to build the SharedPreferences file name and the SetRingtoneService
     * extra keys.
     */
    static final String P = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // One parameter row per screen, so a class listed twice gives two runs with the same name.
        for (Class<?> screen : HomeActivity.SCREENS) {
            screens.add(new Object[] {screen.getSimpleName()});
        }
        return screens;
    }

    /**
     * Simple class name of the screen under test; it picks the home-list position and the
     * "<name>_track_titles" array.
     */
    private final String name;
    private Application app;
    private AudioService service;
    private AndromoActivity screen;
    private ActivityController<? extends AndromoActivity> controller;
    private String[] titles;
    /**
     * Service intents not meant for AudioService, in start order, kept unrun so tests can inspect
     * them.
     */
    private final List<Intent> otherServices = new ArrayList<>();

    public PlaylistScreenTest(String name) {
        this.name = name;
    }

    @Before
    public void openFromHome() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each source reports a 61000 ms duration and no preparation delay, so prepare completes
        // without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));

        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Finds the screen's position in SCREENS, assuming the home list shows the screens in that
        // order; the name always comes from SCREENS, so the loop ends.
        int index = 0;
        while (!HomeActivity.SCREENS[index].getSimpleName().equals(name)) {
            index++;
        }
        shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(index);
        Intent open = shadowOf(home).getNextStartedActivity();
        // Passing the home screen's intent gives the screen the same extras; asSubclass throws if
        // the started class is not an AndromoActivity.
        controller = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(AndromoActivity.class), open)
                .setup();
        screen = controller.get();
        // Delivers the service intents the screen started during setup before any test looks at
        // the service.
        idle();
        // A screen named X reads the array X_track_titles; if it is absent, getIdentifier gives 0
        // and getStringArray throws.
        titles = app.getResources().getStringArray(
                app.getResources().getIdentifier(name + "_track_titles", "array", app.getPackageName()));
    }

    /** Runs the main looper and hands every intent the screen started on to the service. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(AudioService.class.getName())) {
                // Handled here with flags 0 and start id 1 each time, since the service was built
                // by hand rather than started by the framework.
                service.onStartCommand(started, 0, 1);
            } else {
                otherServices.add(started);
            }
            // Idles after each intent because handling one may post work or start further
            // services; the loop ends when none are left.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about 5 s, pumping idle() between; for work that
     * finishes off the main thread. The final assert fails the test if the condition never held.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A fixed 480x800 layout makes the layout manager create child views; without it,
        // findViewByPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void contextItem(int group, int position) {
        // The item id is the track position and the group chooses the action, e.g. group 6 with
        // position 2 opens the info dialog for titles[2].
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        idle();
    }

    private void option(int id) {
        // A bare item with only its id set, enough for the screen to dispatch on.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    @Test
    public void listShowsTracks() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        assertEquals(titles[1], ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappedRowPlaysAndControlsFollow() {
        row(1).performClick();
        idle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(service.getNowPlayingText(), text(R.id.track_title));
        // 61000 ms is 61 s, that is 1 minute 1 second, shown as "1:01"; the seek bar uses the raw
        // milliseconds as its maximum.
        assertEquals("1:01", text(R.id.time_total));
        assertEquals(61000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void transportButtonsDriveTheService() {
        // With nothing chosen yet, play starts the first track; next then prev returns to it, so
        // the screen needs at least two tracks.
        click(R.id.play);
        assertEquals(titles[0], service.getCurrentItem().title);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        click(R.id.next);
        assertEquals(titles[1], service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(titles[0], service.getCurrentItem().title);
        // Stop is reached through the options menu, not a button.
        option(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void stopUnbindsAfterTheServiceDisconnectedAndStartBindsAgain() {
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        // The most recently made binding; it is disconnected first, so stop has to unbind a
        // connection whose service is gone.
        ServiceConnection connection = bound.get(bound.size() - 1);
        connection.onServiceDisconnected(null);
        controller.stop();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
        controller.start();
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(connection));
    }

    @Test
    public void stopEndsThePausedBlinkAndStartResumesIt() {
        click(R.id.play);
        click(R.id.pause);
        // Paused playback makes the current time blink; after stop, four half-second steps (2 s)
        // must all find it visible.
        controller.stop();
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        }
        controller.start();
        boolean hidden = false;
        // After start, at least one of four half-second steps must catch the blink's hidden phase.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            hidden |= screen.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE;
        }
        assertTrue("the blink starts again with the screen", hidden);
    }

    @Test
    public void shuffleAndRepeatAreKept() {
        click(R.id.indicator_shuffle);
        // Each indicator tap shows a toast naming the new mode; the first repeat tap gives
        // repeat-one.
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        option(R.id.repeat_mode_all);
        // Modes are saved by enum name in the file named after AudioActivity, and the service
        // follows the saved repeat mode.
        android.content.SharedPreferences modes = app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTitleAndDescription() throws Exception {
        contextItem(6, 2);
        assertNotNull(ShadowDialog.getLatestDialog());
        // The dialog's content appears later, so the test polls until its title view exists before
        // reading it.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(titles[2], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
    }

    @Test
    public void shareSendsListeningText() {
        contextItem(4, 0);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Only the start is checked; the shared text can carry more after the formatted
        // listening_to string.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.listening_to, titles[0])));
    }

    @Test
    public void soundTypesGoToSetRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted and write permission granted, the request reaches
        // SetRingtoneService and idle() keeps it in otherServices instead of running it.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(3, 1);
        Intent set = otherServices.get(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(4, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(titles[1], ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void missingItemGivesErrorToast() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Position titles.length is one past the last track, so no item can be found.
        contextItem(2, titles.length);
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuGoesUpToPreferencesAndToCurrentTrack() {
        // A PopupMenu supplies a real Menu for the screen to inflate its items into.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
        screen.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.preferences));
        assertNotNull(menu.findItem(R.id.goto_current_track));
        // Nothing has played yet, so going to the current track only shows a toast.
        option(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        option(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The home button opens HomeActivity.
        option(android.R.id.home);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
