/*
 * Tests AudioService against Robolectric's shadow media player by sending it play, pause, stop and
 * next intents through onStartCommand. Results are read back from the shadow players, from the
 * broadcasts the application recorded, and from the service's getters. setUp installs three static
 * shadow hooks: a descriptor transform so asset sources compare by their offset, a media info
 * provider, and a create listener that collects every new player in order. Each test then hands a
 * two-track asset playlist to a freshly created service. send drains the main looper after each
 * intent, so posted prepare and completion callbacks have run before the asserts.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService playing a two-track asset playlist, driven by the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the service's extra keys and broadcast actions; send, sent and states build
     * full names such as P + "extra.TRACK_INDEX" from it.
     */
    private static final String P = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener in creation order, so players.get(0) is the first player the
     * service made and the size counts every track that was opened.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Playlist list;
    private AudioService service;

    @Before
    public void setUp() {
        // An asset is told by its place in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Every source reports a duration of 1000 ms and a preparation delay of 0. That is why
        // getDuration returns 1000 and why idling 1100 ms carries a track past its end.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        String[] files = {"tone1.wav", "tone2.wav"}, titles = {"One", "Two"}, types = {"asset", "asset"};
        // Both tracks have type "asset" under the folder that asset() opens from, and the title
        // array is also passed as the third array.
        list = new Playlist.PlaylistExpander("Audio238558/playlist_720670_613285_238558", "Tones").expand(files, titles, titles, types).build();
        // create() runs onCreate before the playlist is set, as it would when the service starts.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(list);
    }

    @After
    public void tearDown() {
        // The descriptor transform is static, so it is reset here to keep it out of other tests
        // that build data sources from the same assets.
        DataSource.reset();
    }

    private void send(String action, int index) {
        // The index extra goes on every intent; pause, stop and next pass -1. Idling the main
        // looper lets the posted prepare finish, so the state has reached Playing before the next
        // assert.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DataSource asset(String name) throws IOException {
        // Builds the same DataSource the service gets for that asset, so equality with a player's
        // getDataSource shows which file it opened. Under the transform, two assets differ only by
        // their offset in the APK.
        AssetFileDescriptor fd = app.getAssets().openFd("Audio238558/playlist_720670_613285_238558/" + name);
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        // Keeps only broadcasts whose action is P + "broadcast." + action, in the order they were
        // sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ((P + "broadcast." + action).equals(intent.getAction()))
                found.add(intent);
        return found;
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : sent("STATE_CHANGED"))
            states.add(intent.getStringExtra(P + "extra.STATE"));
        return states;
    }

    @Test
    public void playOpensTheAssetAtTheIndexAndBroadcastsPreparingThenPlaying() throws IOException {
        // Before any play, the position is -1.
        assertEquals(-1, service.getPosition());
        // Index 1 selects the second track, tone2.wav.
        send(service.getPlayAction(), 1);

        assertEquals(1, players.size());
        assertEquals(asset("tone2.wav"), players.get(0).getDataSource());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        // Entry 1 is the Playing broadcast, which carries the current item.
        AudioItem item = sent("STATE_CHANGED").get(1).getParcelableExtra(P + "extra.CURRENT_ITEM");
        assertEquals("tone2.wav", item.uri);
        assertEquals(1, list.getCurrentIndex());
        assertEquals(1000, service.getDuration());
        assertEquals("Two", sent("NOW_PLAYING_TEXT_CHANGED").get(0).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
    }

    @Test
    public void pauseResumeAndStop() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // The service mirrors its state into the playlist's playerState.
        assertEquals(AudioService.PlaybackState.Paused, list.playerState);
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());

        // Play after pause resumes the same player instead of opening a new one, so there is still
        // one player.
        send(service.getPlayAction(), 0);
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // END means the player was released; stopping also resets the position to -1 and the
        // now-playing text to the no_track string.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
    }

    @Test
    public void endOfTrackAndNextUnderEachRepeatMode() throws IOException {
        // With ONE_TRACK, the completion of track 1 reopens the same file in a new player.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 1);
        // 1100 ms covers the 1000 ms duration, so completion fires and a second player opens
        // tone2.wav again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(2, players.size());
        assertEquals(asset("tone2.wav"), players.get(1).getDataSource());
        assertTrue(service.isPlaying());

        // Next from index 1 under ALL_TRACKS wraps around to index 0 in a third player.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        assertEquals(asset("tone1.wav"), players.get(2).getDataSource());
        assertEquals(0, list.getCurrentIndex());

        // With OFF, the first next goes from 0 to 1 in a fourth player. The second next runs past
        // the last track and stops without opening a player, so the count stays at 4.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getNextAction(), -1);
        send(service.getNextAction(), -1);
        assertEquals(4, players.size());
        assertTrue(service.isStopped());
        assertEquals("Stopped", states().get(states().size() - 1));
    }
}
