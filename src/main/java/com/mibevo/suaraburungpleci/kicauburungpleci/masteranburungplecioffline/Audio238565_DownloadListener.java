/*
 * Hands a metadata download's outcome for one track to its Audio238565 owner: a resolved result
 * goes to showTrackInfo with the bound item, and some error messages are kept.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238565_DownloadListener
    implements MetadataFetchTask.DownloadCallback
{

    final Audio238565 owner;
    final AudioItem item;

    Audio238565_DownloadListener(Audio238565 audio, AudioItem audioItem)
    {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata resolved)
    {
        owner.showTrackInfo(item, resolved);
    }

    @Override
    public final void onError(String message, int code)
    {
        // only codes -3 and -1 keep their message
        switch (code)
        {
        case -3:
        case -1:
            // A later -3 or -1 error overwrites the message stored by an earlier one.
            owner.lastBadHtml = message;
            break;
        // Any other code leaves lastBadHtml as it was.
        default:
            break;
        }
    }
}
