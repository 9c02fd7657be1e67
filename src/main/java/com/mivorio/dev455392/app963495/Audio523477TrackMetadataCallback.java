/*
 * Forwards loaded metadata for one AudioItem to Audio523477.showTrackInfo; on error it keeps the
 * returned HTML in owner.lastBadHtml only for error codes -1 and -3 and ignores other codes.
 */
package com.mivorio.dev455392.app963495;

final class Audio523477TrackMetadataCallback implements MetadataLoader.TrackCallback
{
    final Audio523477 owner;
    final AudioItem item;

    Audio523477TrackMetadataCallback(Audio523477 audio523477, AudioItem audioItem)
    {
        owner = audio523477;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata trackMetadata)
    {
        Audio523477.showTrackInfo(owner, item, trackMetadata);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        if (errorCode == -1 || errorCode == -3)
        {
            owner.lastBadHtml = html;
        }
    }
}
