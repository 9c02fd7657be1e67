package com.mivorio.dev455392.app963495;

/**
 * Shows only the item's own title and description, with artist, album, year and shoutcast left
 * blank.
 */
final class Audio523477$18 implements Runnable
{
    final Audio523477 this$0;

    final AudioItem val$currentItem;

    Audio523477$18(Audio523477 audio523477, AudioItem audioitem)
    {
        super();
        this$0 = audio523477;
        val$currentItem = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio523477.resetTrackInfo(this$0);
        Audio523477.prepareTrackInfo(this$0);
        this$0.trackInfoTitle = val$currentItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$currentItem.description;
        Audio523477.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
