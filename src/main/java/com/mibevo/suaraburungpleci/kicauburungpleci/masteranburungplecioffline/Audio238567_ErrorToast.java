/*
 * Runnable that removes dialog 3 from the owning activity and then shows a long toast saying the
 * track info could not be obtained.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.widget.Toast;

final class Audio238567_ErrorToast
  implements Runnable
{
  final Audio238567 owner;

  Audio238567_ErrorToast(Audio238567 paramAudio238567)
  {
    owner = paramAudio238567;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
