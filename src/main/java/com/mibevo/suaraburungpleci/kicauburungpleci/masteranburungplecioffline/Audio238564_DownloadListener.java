/*
 * Implements ListenerHost.Listener for one track of an Audio238564 screen: a result is forwarded
 * with the bound item to Audio238564.access$3100, and a message with code -3 or -1 is kept in
 * errorMessage.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238564_DownloadListener
  implements ListenerHost.Listener
{
  final Audio238564 owner;
  final AudioItem item;

  Audio238564_DownloadListener(Audio238564 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onResult(ListenerResult result)
  {
    Audio238564.access$3100(this.owner, this.item, result);
  }

  @Override
  public final void onMessage(String message, int code)
  {
    switch (code)
    {
    case -3:
    case -1:
      this.owner.errorMessage = message;
      break;
    default:
      break;
    }
  }
}
