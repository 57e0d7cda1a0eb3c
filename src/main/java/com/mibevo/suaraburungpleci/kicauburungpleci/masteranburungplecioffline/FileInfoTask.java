package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

/** Reads the tags of an audio file given by its path, or by its URL when it is remote. */
final class FileInfoTask extends MetadataTask<String, TrackInfo> {
    private final MetadataCallback callback;

    FileInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        return TrackInfo.read(uris[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
