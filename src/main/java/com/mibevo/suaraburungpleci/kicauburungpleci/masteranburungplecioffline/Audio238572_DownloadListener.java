/*
 * Listener for one track of an Audio238572 screen: a result goes with the bound item to
 * Audio238572.access$3100, and an error text with status -1 or -3 is kept in lastError.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238572_DownloadListener
implements ListenerHost.Listener {
    final Audio238572 owner;
    final AudioItem item;

    Audio238572_DownloadListener(Audio238572 audio238572, AudioItem audioitem)
    {
        owner = audio238572;
        item = audioitem;
    }

@Override
public final void onResult(ListenerResult pResult) {
    Audio238572.access$3100(owner, item, pResult);
}

@Override
public final void onError(String errorMessage, int status) {
    switch (status) {
    case (-1) : case (-3) :
	owner.lastError = errorMessage;
    default: // Ignore
	}
}
}
