package com.mivorio.dev455392.app963495;

/**
 * Shows the metadata fetched for the next item.
 */
final class Audio523477$16 implements MetadataLoader.TrackCallback
{
    final Audio523477 this$0;
    final AudioItem val$nextItem;

    Audio523477$16(Audio523477 audio523477, AudioItem audioitem)
    {
        super();
        this$0 = audio523477;
        val$nextItem = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata trackmetadata)
    {
        Audio523477.showTrackInfo(this$0, val$nextItem, trackmetadata);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only codes -1 and -3 keep the returned html; other errors are ignored.
        if (errorCode == -1 || errorCode == -3)
        {
            this$0.lastBadHtml = html;
        }
    }
}
