/*
 * Runs on the owner to show track info taken only from the captured item: it removes dialog 3,
 * calls the owner's helpers, fills the info fields and then shows dialog 2.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238572_ShowTrackInfoTask 
implements Runnable {
    final Audio238572 owner;
    final AudioItem item;

Audio238572_ShowTrackInfoTask(Audio238572 audio, AudioItem audioitem)
{
    owner = audio;
    item = audioitem;
}

@Override
public final void run()
{
    owner.removeDialog(3);
    Audio238572.access$5100(owner);
    Audio238572.access$5300(owner);
    owner.trackTitle = item.title;
    // Same steps as with metadata, but every field without a value is blanked.
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    Audio238572.access$4900(owner);
    // Set before showDialog(2), so the flag is already true when dialog 2 is created.
    owner.showingTrackInfo = true;
    owner.showDialog(2);
}
}
