package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238568_ShowTrackInfoTask implements Runnable {
    final Audio238568 audio;
    final AudioItem item;

    Audio238568_ShowTrackInfoTask(Audio238568 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void run() {
        audio.removeDialog(3);

        audio.metadataTask = null;

        // Here the pending item is cleared right after the task, before the fields are filled.
        // Only the item's title and description are set.
        audio.pendingTrackInfo = null;

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";

        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
}
