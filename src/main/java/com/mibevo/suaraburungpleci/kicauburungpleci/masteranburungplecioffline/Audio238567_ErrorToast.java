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
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
