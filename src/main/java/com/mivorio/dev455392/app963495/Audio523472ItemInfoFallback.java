/*
 * Removes the progress dialog and fills the owner's track-info dialog with only the item's title
 * and description, blanking artist, album, year and shoutcast. The views are updated and
 * trackInfoShowing is set before the dialog is shown.
 */
package com.mivorio.dev455392.app963495;

final class Audio523472ItemInfoFallback implements Runnable {

	final Audio523472 owner;
	final AudioItem item;

	Audio523472ItemInfoFallback(Audio523472 audio523472, AudioItem audioItem) {
		owner = audio523472;
		item = audioItem;
	}

	@Override
	public final void run() {
        owner.removeDialog(Audio523472.DIALOG_GETTING_TRACK_INFO);
        Audio523472.resetTrackInfo(owner);
        Audio523472.prepareTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio523472.updateTrackInfoViews(owner);
        owner.trackInfoShowing = true;
        owner.showDialog(Audio523472.DIALOG_TRACK_INFO);
	}
}
