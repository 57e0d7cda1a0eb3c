/*
 * Passes a metadata download's outcome for one track to its Audio238559 screen: a result goes to
 * showTrackInfo with the bound item, and an error with code -3 or -1 stores its text in
 * lastBadHtml.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238559_DownloadListener
    implements MetadataFetchTask.DownloadCallback
{

    final Audio238559 activity;
    final AudioItem item;

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        activity.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        case -3:
        case -1:
            activity.lastBadHtml = s;
            break;

        // Every other code is dropped and changes nothing.
        default:
            break;
        }
    }

    Audio238559_DownloadListener(Audio238559 audio238559, AudioItem audioitem)
    {
        activity = audio238559;
        item = audioitem;
    }
}
