/*
 * Loads a looked-up TrackInfo for one item into the Audio238567 owner's track-info fields and
 * opens dialog 2; beforehand dialog 3 is closed, and afterwards gettingTrackInfo is cleared.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238567_MetadataCallbackImpl
  implements MetadataCallback
{
  final Audio238567 owner;
  final AudioItem item;

  Audio238567_MetadataCallbackImpl(Audio238567 paramAudio238567, AudioItem paramAudioItem)
  {
    owner = paramAudio238567;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    owner.removeDialog(3);

    // The finished task is dropped before the new fields are assigned.
    owner.metadataTask = null;

    owner.trackInfoTitle = item.title;
    // A null TrackInfo still opens the dialog, with the item's title and description and empty
    // artist, album and year.
    if (paramTrackInfo != null) {
      owner.trackInfoArtist = paramTrackInfo.artist;
      owner.trackInfoAlbum = paramTrackInfo.album;
      owner.trackInfoYear = paramTrackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }

    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    // trackInfoScrollY is reset to 0 for every item shown.
    owner.trackInfoScrollY = 0;

    // The flag is set before the pending item is cleared.
    owner.showingTrackInfo = true;
    owner.gettingTrackInfo = null;
    owner.showDialog(2);
  }
}
