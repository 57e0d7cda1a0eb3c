/*
 * Runnable that opens dialog 2 for one item without looked-up info, giving the same field values
 * as the metadata callback with a null TrackInfo; only when gettingTrackInfo is cleared differs.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238567_ShowTrackInfoTask
  implements Runnable
{
  final Audio238567 owner;
  final AudioItem item;

  Audio238567_ShowTrackInfoTask(Audio238567 paramAudio238567, AudioItem paramAudioItem)
  {
    owner = paramAudio238567;
    item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);

    owner.metadataTask = null;
    // The pending item is cleared before the new values are assigned and before showingTrackInfo
    // is set.
    owner.gettingTrackInfo = null;

    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.trackInfoScrollY = 0;

    // showingTrackInfo is set just before showDialog(2), so it is already true when the dialog is
    // created.
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
