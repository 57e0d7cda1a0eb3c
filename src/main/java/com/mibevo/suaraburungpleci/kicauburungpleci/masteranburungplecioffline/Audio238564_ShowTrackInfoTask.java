/*
 * Runnable that opens dialog 2 for one item without looked-up info: trackTitle and trackPath come
 * from the item and the other track fields are blanked.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238564_ShowTrackInfoTask
  implements Runnable
{
  final Audio238564 owner;
  final AudioItem item;

  Audio238564_ShowTrackInfoTask(Audio238564 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio238564.access$5100(this.owner);
    // Here access$5300 runs before the fields are written, whereas the metadata callback calls it
    // after showingTrackInfo is set.
    Audio238564.access$5300(this.owner);
    this.owner.trackTitle = this.item.title;
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackYear = "";
    this.owner.trackComment = "";
    this.owner.trackPath = this.item.path;
    Audio238564.access$4900(this.owner);
    this.owner.trackInfoShown = true;
    this.owner.showDialog(2);
  }
}
