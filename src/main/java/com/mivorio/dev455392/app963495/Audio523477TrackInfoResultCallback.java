/*
 * Fills the owner's track-info fields when a TrackInfo lookup finishes, then shows the track-info
 * dialog. Title and description always come from the AudioItem; artist, album and year come from
 * the result, or become empty strings when it is null. Dialog 3 is removed first, and views are
 * updated before dialog 2 is shown.
 */
package com.mivorio.dev455392.app963495;

final class Audio523477TrackInfoResultCallback
    implements ResultCallback
{
    final Audio523477 owner;
    final AudioItem item;

    Audio523477TrackInfoResultCallback(Audio523477 audio523477, AudioItem audioItem)
    {
        owner = audio523477;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Audio523477.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio523477.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio523477.prepareTrackInfo(owner);
        owner.showDialog(2);
    }
}
