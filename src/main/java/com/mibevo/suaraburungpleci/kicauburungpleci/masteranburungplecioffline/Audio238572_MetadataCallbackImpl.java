/*
 * Copies a looked-up TrackInfo for one item into the Audio238572 owner's track fields and opens
 * dialog 2, after dialog 3 is closed.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238572_MetadataCallbackImpl
implements MetadataCallback {
    final Audio238572 owner;
    final AudioItem item;

Audio238572_MetadataCallbackImpl(Audio238572 audio, AudioItem audioitem)
{
    owner = audio;
    item = audioitem;
}

@Override
public final void onMetadata(TrackInfo pTrackInfo)
{
    owner.removeDialog(3);
    Audio238572.access$5100(owner);
    owner.trackTitle = item.title;
    // On a null TrackInfo, artist, album and year are empty strings; trackShoutcast is empty
    // either way.
    if (pTrackInfo != null) {
	    owner.trackArtist = pTrackInfo.artist;
	    owner.trackAlbum = pTrackInfo.album;
	    owner.trackYear = pTrackInfo.year;
    } else {
	    owner.trackArtist = "";
	    owner.trackAlbum = "";
	    owner.trackYear = "";
    }
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    // The access$ calls run in the order 5100, 4900, 5300.
    Audio238572.access$4900(owner);
    owner.showingTrackInfo = true;
    Audio238572.access$5300(owner);
    owner.showDialog(2);
}
}
