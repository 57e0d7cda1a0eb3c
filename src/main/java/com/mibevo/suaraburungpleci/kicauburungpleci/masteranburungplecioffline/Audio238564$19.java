package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.widget.Toast;

final class Audio238564$19
  implements Runnable
{
  final Audio238564 owner;

  Audio238564$19(Audio238564 audio)
  {
    this.owner = audio;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // The literal 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
