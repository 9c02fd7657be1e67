/*
 * Runnable that ends a track-info request on an Audio523477 screen. It removes dialog 3, clears
 * the fields with resetTrackInfo, fills them, refreshes the views with updateTrackInfoViews, and
 * sets showingTrackInfo before it shows dialog 2.
 */
package com.mivorio.dev455392.app963495;

/**
 * Shows only the item's own title and description, with artist, album, year and shoutcast left
 * blank.
 */
final class Audio523477ItemInfoFallback implements Runnable
{
    final Audio523477 owner;

    final AudioItem item;

    Audio523477ItemInfoFallback(Audio523477 audio523477, AudioItem audioItem)
    {
        owner = audio523477;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio523477.resetTrackInfo(owner);
        // prepareTrackInfo runs before the fields are set here, whereas the result callback runs
        // it after them.
        Audio523477.prepareTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio523477.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
