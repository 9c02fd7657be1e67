package com.mivorio.dev455392.app963495;

final class Audio523477$17
    implements ResultCallback
{
    final Audio523477 this$0;
    final AudioItem val$currentItem;

    Audio523477$17(Audio523477 audio523477, AudioItem audioitem)
    {
        super();
        this$0 = audio523477;
        val$currentItem = audioitem;
    }

    @Override
    public final void onResult(TrackInfo trackinfo)
    {
        // Closes dialog 3 and clears the old fields before filling them in and showing dialog 2.
        this$0.removeDialog(3);
        Audio523477.resetTrackInfo(this$0);
        this$0.trackInfoTitle = val$currentItem.title;
        // When track info is null, artist, album and year are set blank, so values from the
        // previous track are not left showing.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$currentItem.description;
        Audio523477.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Audio523477.prepareTrackInfo(this$0);
        this$0.showDialog(2);
    }
}
