/*
 * Turns a looked-up TrackInfo for one item into the Audio238564 owner's track fields and opens
 * dialog 2, after dialog 3 is closed.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238564_MetadataCallbackImpl
  implements MetadataCallback
{
  final Audio238564 owner;
  final AudioItem item;

  Audio238564_MetadataCallbackImpl(Audio238564 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    Audio238564.access$5100(this.owner);
    this.owner.trackTitle = this.item.title;
    // A null TrackInfo leaves artist, album and year as empty strings; trackComment is always
    // empty.
    if (trackInfo != null)
    {
      this.owner.trackArtist = trackInfo.artist;
      this.owner.trackAlbum = trackInfo.album;
      this.owner.trackYear = trackInfo.year;
    }
    else
    {
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackYear = "";
    }
    this.owner.trackComment = "";
    // trackPath comes from the item's path, not from the TrackInfo.
    this.owner.trackPath = this.item.path;
    Audio238564.access$4900(this.owner);
    this.owner.trackInfoShown = true;
    Audio238564.access$5300(this.owner);
    this.owner.showDialog(2);
  }
}
