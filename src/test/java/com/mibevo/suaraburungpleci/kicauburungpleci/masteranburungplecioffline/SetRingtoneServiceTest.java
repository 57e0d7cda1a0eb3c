/*
 * Each test runs SetRingtoneService on one request, built the way a screen builds it, and checks
 * the action of the broadcast it sends afterwards. The tests then read the system default sound
 * settings and the media store to see what the service changed, or left alone on an error.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService run with the extras the screens send. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the service on one request and returns the action it broadcast. */
    private String run(AudioItem item, String folder, int type) {
        // Each extra key is P plus the field name: the item, its asset folder and the ringtone
        // type.
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", folder).putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent runs synchronously on the test thread, so the broadcast already exists
        // when it returns.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Broadcasts build up across runs within a test, so only the last one belongs to this
        // request.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void assetBecomesTheDefaultNotificationSound() throws IOException {
        // With type 2, the service copies the asset, sets it as the default notification sound and
        // reports RINGTONE_SET.
        assertEquals(P + "RINGTONE_SET", run(new AudioItem(AudioItem.Type.ASSET, "tone2.wav", "Two", ""), "Audio238558/playlist_720670_613285_238558", 2));

        ContentResolver resolver = app.getContentResolver();
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The media store row must be flagged as a notification and stored under a relative path
        // starting with "Notifications".
        try (Cursor row = resolver.query(sound, new String[] {MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            row.moveToFirst();
            assertEquals(1, row.getInt(0));
            assertTrue(row.getString(1), row.getString(1).startsWith("Notifications"));
        }
        // The stored sound must be byte for byte the asset at folder + "/" + uri.
        try (InputStream copy = resolver.openInputStream(sound); InputStream asset = app.getAssets().open("Audio238558/playlist_720670_613285_238558/tone2.wav")) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        // Type 2 sets only the notification default; the ringtone default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void liveStreamOrMissingItemGivesError() throws IOException {
        // A local file, so only its being a live stream stops it.
        File file = new File(app.getCacheDir(), "live.wav");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        assertEquals(P + "ERROR", run(new AudioItem(AudioItem.Type.STREAM, file.getPath(), "Live", ""), "", 2));
        // A null item and a missing asset each report ERROR.
        assertEquals(P + "ERROR", run(null, "Audio238558/playlist_720670_613285_238558", 2));
        assertEquals(P + "ERROR", run(new AudioItem(AudioItem.Type.ASSET, "missing.wav", "Gone", ""), "Audio238558/playlist_720670_613285_238558", 2));
        // None of the three failed requests set a notification default.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
