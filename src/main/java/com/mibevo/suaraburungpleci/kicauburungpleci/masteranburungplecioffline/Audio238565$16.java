package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238565$16
    implements TrackResolver.Listener
{

    final Audio238565 owner;
    final AudioItem item;

    Audio238565$16(Audio238565 audio, AudioItem audioItem)
    {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResolved(ResolvedTrack resolved)
    {
        // The item captured at construction is passed along with the resolved track.
        owner.handleResolvedTrack(item, resolved);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // only codes -3 and -1 keep their message
        switch (code)
        {
        case -3:
        case -1:
            owner.resolveErrorMessage = message;
            break;
        default:
            break;
        }
    }
}
