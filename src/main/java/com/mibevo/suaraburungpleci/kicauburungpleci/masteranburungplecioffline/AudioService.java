package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. So far it holds only the playback states that playlists and screens
 * show; playing is not written yet, so it binds to nothing.
 */
public class AudioService extends Service {

    /** Broadcast by name as the STATE extra; the mixed case is the one the screens switch on. */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
