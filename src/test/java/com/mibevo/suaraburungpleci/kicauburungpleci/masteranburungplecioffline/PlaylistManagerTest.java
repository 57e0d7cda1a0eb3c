/*
 * Runs the same jobs against each of the thirteen PlaylistManager services, one run per screen
 * name. Each manager is an IntentService found by class name. Most tests call its onHandleIntent
 * directly through reflection, so the work runs on the test thread. Results are read from recorded
 * broadcasts, from the status in shared preferences, and from the manager's current playlist
 * through static methods found by signature. Cancel goes through onStartCommand, ahead of the work
 * it affects. setUp clears the current playlist through its static setter so no test starts with
 * one left over.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The jobs of the 13 PlaylistManagers, each run on every one of them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.";
    /**
     * Prefix of the manager's extra keys, such as FILENAME and STATUS.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> list = new ArrayList<>();
        // Each number n gives the screen name "Audio2385" + n; for example 58 gives Audio238558.
        for (String n : "58 59 60 61 62 63 64 65 67 68 70 72 73".split(" ")) {
            list.add(new Object[] {"Audio2385" + n});
        }
        return list;
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private Class<?> cls;
    private IntentService manager;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // The class is named P + screen + "_PlaylistManager".
        cls = Class.forName(P + screen + "_PlaylistManager");
        // create() runs onCreate, which starts the IntentService's worker looper that
        // cancelLeavesTheQueuedSaveToRun pauses.
        manager = (IntentService) Robolectric.buildService(cls.asSubclass(IntentService.class)).create().get();
        setCurrent(null);
    }

    @Test
    public void loadOfFreshFileBroadcastsLoadedPlaylist() throws Exception {
        // Saved just now, so the file is fresh.
        Playlist saved = playlist();
        new Playlist.PlaylistFile(saved).save(app, "p.json");
        handle(load("p.json"));
        Intent loaded = lastBroadcast("PLAYLIST_LOADED");
        assertEquals("p.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        // isSameAs compares content, since the loaded playlist is a different object.
        assertTrue(saved.isSameAs(current()));
        assertStatus(PlaylistStatus.FRESH);
    }

    @Test
    public void oldMissingOrBrokenFileIsNotLoaded() throws Exception {
        new Playlist.PlaylistFile(playlist()).save(app, "old.json");
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath("old.json").toPath()), "UTF-8"));
        // The timestamp is set 86400001 ms earlier, just over a day, which the manager reports as
        // STALE.
        write("old.json", json.put("timestamp", System.currentTimeMillis() - 86400001L).toString());
        // "{" cannot be parsed, which gives ERROR_LOADING.
        write("broken.json", "{");
        String[][] cases = {{"old.json", "STALE"}, {"none.json", "NOT_FOUND"}, {"broken.json", "ERROR_LOADING"}};
        for (String[] c : cases) {
            handle(load(c[0]));
            Intent notLoaded = lastBroadcast("PLAYLIST_NOT_LOADED");
            assertEquals(c[1], notLoaded.getStringExtra(EXTRA + "STATUS"));
            assertEquals(c[0], notLoaded.getStringExtra(EXTRA + "FILENAME"));
            // The status name in the broadcast is also the stored PlaylistStatus.
            assertStatus(PlaylistStatus.valueOf(c[1]));
        }
        // None of the three files became the current playlist.
        assertNull(current());
    }

    @Test
    public void expandBuildsFromArraysAndSavesWhenAsked() throws Exception {
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
        skeleton.path = screen + "/list";
        // Expand needs a current playlist to fill; this skeleton has only its path set.
        setCurrent(skeleton.build());
        Intent expand = expand()
                .putExtra(EXTRA + "FILENAME", "e.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        handle(expand);
        assertEquals(screen + "/list", lastBroadcast("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = current();
        assertEquals(screen + "/list", expanded.folder);
        assertEquals("Stream", expanded.getItem(0).title);
        // The first entries of the resource arrays give the title "Stream" and a type that is a
        // live stream.
        assertTrue(expanded.getItem(0).type.isLiveStream());
        assertEquals("e.json", lastBroadcast("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertStatus(PlaylistStatus.SAVED);
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "e.json");
        // Reloading the saved file gives back the same playlist.
        assertTrue(expanded.isSameAs(file.createPlaylist(app)));

        setCurrent(null);
        // With no current playlist, the same expand fails with ERROR_EXPANDING.
        handle(expand);
        assertEquals("ERROR_EXPANDING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "s.json"));
        // Before a playlist is set, save has nothing to write and reports ERROR_SAVING.
        assertEquals("ERROR_SAVING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        setCurrent(playlist());
        // Taken before the save, so file.timestamp >= before shows the save stamped the current
        // time.
        long before = System.currentTimeMillis();
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "s.json"));
        assertEquals("s.json", lastBroadcast("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertStatus(PlaylistStatus.SAVED);
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "s.json");
        assertTrue(file.timestamp >= before);
        assertTrue(playlist().isSameAs(file.createPlaylist(app)));
    }

    @Test
    public void cancelStopsTheLoad() throws Exception {
        new Playlist.PlaylistFile(playlist()).save(app, "p.json");
        // Sent the way a screen would send it; the load handled next then broadcasts
        // CANCELLED_LOADING and leaves no current playlist.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        handle(load("p.json"));
        assertEquals("CANCELLED_LOADING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(lastBroadcast("PLAYLIST_LOADED"));
        assertNull(current());

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // With AbortMode.CANCEL, the load ends as cancelled while hasFailed stays false, so a
        // cancelled load does not count as a failure.
        file.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
        file.load(app, "p.json");
        assertTrue(file.isCancelled());
        assertFalse(file.hasFailed());
    }

    @Test
    public void cancelStopsTheExpandWithOneError() throws Exception {
        setCurrent(playlist());
        manager.onStartCommand(action("CANCEL"), 0, 1);
        handle(expand());
        // Every ERROR broadcast is collected, to show a cancelled expand reports exactly one error
        // and not one per step.
        List<String> errors = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().endsWith(".broadcast.ERROR")) {
                errors.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors);
        assertStatus(PlaylistStatus.CANCELLED_EXPANDING);
        assertNull(lastBroadcast("PLAYLIST_EXPANDED"));
    }

    @Test
    public void cancelLeavesTheQueuedSaveToRun() throws Exception {
        setCurrent(playlist());
        // mServiceLooper is IntentService's private worker looper. Pausing it queues SAVE and
        // CANCEL without running them.
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        Looper worker = (Looper) field.get(manager);
        shadowOf(worker).pause();
        manager.onStartCommand(action("SAVE").putExtra(EXTRA + "FILENAME", "q.json"), 0, 1);
        manager.onStartCommand(action("CANCEL"), 0, 2);
        // The CANCEL does not stop the service while the SAVE is still queued.
        assertFalse(shadowOf(manager).isStoppedBySelf());
        shadowOf(worker).idle();
        assertEquals("q.json", lastBroadcast("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // IntentService calls stopSelf with each intent's start id after handling it. The last id,
        // 2, is the CANCEL's, so the service stops only after the queued SAVE has run.
        assertEquals(2, shadowOf(manager).getStopSelfId());
    }

    /**
     * Also used by PlaylistAdapterTest: track A is the asset a.wav and track B is the file type at
     * a URL.
     */
    static Playlist playlist() {
        return new Playlist.PlaylistExpander("Audio/list", "Tones").expand(new String[] {"a.wav", "http://h/b.mp3"},
                new String[] {"A", "B"}, new String[] {"a", "b"}, new String[] {"asset", "file"}).build();
    }

    private Intent action(String name) {
        // An explicit intent carrying both the screen's action and the manager class.
        return new Intent(P + screen + ".PlaylistManager.action." + name, null, app, cls);
    }

    /** An EXPAND with four string arrays; "STREAM" is also a track type. */
    private Intent expand() {
        // Files and types both come from play_mode_values, and titles and descriptions from
        // play_mode_entries.
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.play_mode_values)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.play_mode_entries)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.play_mode_entries)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.play_mode_values);
    }

    private Intent load(String filename) {
        return action("LOAD").putExtra(EXTRA + "FILENAME", filename);
    }

    private void handle(Intent intent) throws Exception {
        // getDeclaredMethod finds onHandleIntent only on a class that declares it itself, and
        // setAccessible is needed because it is protected.
        Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, intent);
    }

    private Intent lastBroadcast(String name) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + screen + ".PlaylistManager.broadcast." + name).equals(intent.getAction())) {
                // Every matching broadcast must carry CATEGORY_DEFAULT. The method returns null
                // when none was sent, which the cancel tests rely on.
                assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
                last = intent;
            }
        }
        return last;
    }

    /** The status kept under "STATUS", as the manager's own static reader returns it. */
    private void assertStatus(PlaylistStatus expected) throws Exception {
        // Checks the raw preference value and also the result of the manager's static reader.
        assertEquals(expected.name(), app.getSharedPreferences(P + screen + ".PlaylistManager", 0).getString("STATUS", null));
        assertEquals(expected, staticMethod(PlaylistStatus.class, ContextWrapper.class).invoke(null, app));
    }

    private Playlist current() throws Exception {
        return (Playlist) staticMethod(Playlist.class).invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        staticMethod(void.class, Playlist.class).invoke(null, playlist);
    }

    /**
     * Matches by static modifier, return type and exact parameter list, returning the first match.
     * Synthetic access$ methods are skipped because they are static too and could match the same
     * signature.
     */
    private Method staticMethod(Class<?> returns, Class<?>... parameters) {
        for (Method m : cls.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns
                    && Arrays.equals(m.getParameterTypes(), parameters) && !m.getName().startsWith("access$")) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError(screen + ": no static " + returns);
    }

    private void write(String filename, String text) throws Exception {
        // Mode 0 is MODE_PRIVATE, so any existing file in the app's files directory is
        // overwritten, the same directory save and load use.
        try (FileOutputStream out = app.openFileOutput(filename, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
