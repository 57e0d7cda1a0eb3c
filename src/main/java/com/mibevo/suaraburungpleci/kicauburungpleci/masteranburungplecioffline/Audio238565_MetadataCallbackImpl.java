/*
 * Callback that fills the owner's track-info fields and then opens dialog 2. Title and description
 * always come from the item captured at construction, while artist, album and year come from the
 * TrackInfo result.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238565_MetadataCallbackImpl
    implements MetadataCallback
{

    final Audio238565 owner;
    final AudioItem item;

    Audio238565_MetadataCallbackImpl(Audio238565 audio, AudioItem audioItem)
    {
        super();
        owner = audio;
        item = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null info leaves artist, album and year
     * empty rather than null.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        // The owner's task reference is cleared before any track field is written.
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Cleared in both branches.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll value is reset to 0 for every result, so it does not carry over from a
        // previous track.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Here the pending item is cleared after showingTrackInfo is set, whereas the task-less
        // ShowTrackInfoTask clears it before setting the fields.
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }
}
