/*
 * Runnable that reports a failed track-info lookup on the owning activity: it removes dialog 3 and
 * then shows a long unable_to_get_track_info toast.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.widget.Toast;

final class Audio238564_ErrorToast
  implements Runnable
{
  final Audio238564 owner;

  Audio238564_ErrorToast(Audio238564 audio)
  {
    this.owner = audio;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Dialog 3 is removed before the toast.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
