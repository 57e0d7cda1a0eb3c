/*
 * Fills the Audio238559 screen's track-info fields from a looked-up TrackInfo for one item and
 * opens dialog 2 to show them, after closing dialog 3 and dropping the finished metadataTask.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238559_MetadataCallbackImpl
    implements MetadataCallback
{

    final Audio238559 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog: title and description come from the item, and
        // artist, album and year become empty strings.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrack = null;
        activity.showDialog(2);
    }

    Audio238559_MetadataCallbackImpl(Audio238559 audio238559, AudioItem audioitem)
    {
        activity = audio238559;
        item = audioitem;
    }
}
