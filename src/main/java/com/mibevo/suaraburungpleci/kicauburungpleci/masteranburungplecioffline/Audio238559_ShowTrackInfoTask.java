/*
 * Opens dialog 2 for one item using only what the item holds, its title and description, after
 * closing dialog 3 and clearing metadataTask and pendingTrack; this yields the same fields as the
 * metadata callback given a null TrackInfo.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238559_ShowTrackInfoTask
    implements Runnable
{

    final Audio238559 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.pendingTrack = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio238559_ShowTrackInfoTask(Audio238559 audio238559, AudioItem audioitem)
    {
        activity = audio238559;
        item = audioitem;
    }
}
