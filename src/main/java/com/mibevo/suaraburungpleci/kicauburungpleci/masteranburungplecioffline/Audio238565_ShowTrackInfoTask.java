package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238565_ShowTrackInfoTask
    implements Runnable
{

    final Audio238565 owner;
    final AudioItem item;

    Audio238565_ShowTrackInfoTask(Audio238565 audio, AudioItem audioItem)
    {
        super();
        owner = audio;
        item = audioItem;
    }

    /**
     * Same result as a null info: only the item's title and description are filled in. Here the
     * pending item is cleared before the fields are set.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
