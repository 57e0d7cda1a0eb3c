/*
 * Relays a metadata download's outcome for one track to its Audio238567 owner: a result is passed
 * with the bound item to showTrackInfo, and the text of a -3 or -1 error is kept in lastBadHtml.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238567_DownloadListener implements MetadataFetchTask.DownloadCallback
{
  final Audio238567 owner;
  final AudioItem item;

  Audio238567_DownloadListener(Audio238567 paramAudio238567, AudioItem paramAudioItem)
  {
    owner = paramAudio238567;
    item = paramAudioItem;
  }

  @Override
  public final void onMetadata(StreamMetadata paramStreamMetadata)
  {
    owner.showTrackInfo(item, paramStreamMetadata);
  }

  @Override
  public final void onError(String message, int code)
  {
    switch (code)
    {
    // Code -2 and any code not listed leave lastBadHtml unchanged.
    case -2:
    default:
      break;
    case -3:
    case -1:
      owner.lastBadHtml = message;
    }
  }
}
