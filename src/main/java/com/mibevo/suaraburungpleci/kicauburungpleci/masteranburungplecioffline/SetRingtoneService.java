/*
 * Runs on the IntentService worker thread. onHandleIntent reads the three extras, passes them to
 * setSound and turns the result into one broadcast, treating an IOException or RuntimeException
 * from any step as failure. setSound picks the folder and media store flag from the type, opens
 * the source stream, inserts a media store row, copies the audio into that row and only then makes
 * it the default sound. Both streams are closed on every path once opened.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * IntentService: makes the AUDIO_ITEM's audio the default sound of RINGTONE_TYPE, one of
 * RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4). The item is
 * registered with the media store as that kind of sound, in that kind's folder on external
 * storage, and its audio (an asset under AUDIO_FOLDER, or a local or web file at its uri) is
 * copied there. Broadcasts RINGTONE_SET, or ERROR when any step fails; a live stream or a
 * missing item fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix for the extra names and the result actions; senders and receivers must use the full
     * names.
     */
    private static final String P = "com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // No broadcast is sent for a null intent.
        if (null == intent)
            return;
        AudioItem item = (AudioItem) intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // The default 0 matches none of the three types, so a missing type ends in ERROR.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", 0);
        boolean set;
        try {
            set = setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            set = false;
        }
        Intent result = new Intent(P + (set ? "RINGTONE_SET" : "ERROR"));
        // A receiver's filter must list the default category for this intent to match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String kind;
        // The type picks both the public folder and the flag column; for example 2 gives the
        // notifications folder and IS_NOTIFICATION.
        if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
            kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            kind = MediaStore.Audio.AudioColumns.IS_ALARM;
        } else {
            return false;
        }
        if (item == null || item.uri == null || item.type == null || item.type.isLiveStream())
            return false;

        // The last path segment becomes the file name and the MIME guess; for example
        // "birds/pleci.mp3" gives "pleci.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        InputStream in;
        // An asset is read from AUDIO_FOLDER when one is given: folder "sounds" and uri "a.mp3"
        // open "sounds/a.mp3". A shareable link is fetched over the network, and anything else is
        // read from the uri's local path.
        if (item.isAsset())
            in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        else if (item.isShareableLink())
            in = new URL(item.uri).openStream();
        else
            in = new FileInputStream(Uri.parse(item.uri).getPath());
        // From here on the input is closed whatever happens, including the early return when the
        // insert fails.
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the extension alone; it is null for an extension that is not known.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(kind, true);
            Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Before API 29 the absolute file path goes in DATA instead, and the folder is created
            // first; mkdirs does nothing if it already exists.
            if (Build.VERSION.SDK_INT >= 29) {
                // The media store places the file in that kind's folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            // A null row means the media store refused the insert, and the service reports ERROR.
            Uri uri = getContentResolver().insert(collection, values);
            if (uri == null)
                return false;
            OutputStream out = getContentResolver().openOutputStream(uri);
            try {
                // Copies in 8 KB pieces until read returns -1.
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
            } finally {
                out.close();
            }
            // If this call throws, ERROR is broadcast even though the copied sound stays in the
            // media store.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return true;
        } finally {
            in.close();
        }
    }
}
