package com.mivorio.dev455392.app963495;

final class Audio523452$18 implements Runnable {

	final Audio523452 owner;
	final AudioItem item;

	Audio523452$18(Audio523452 audio523452, AudioItem audioItem) {
		owner = audio523452;
		item = audioItem;
	}

	@Override
	public final void run() {
        // This is the fallback when only the item itself is known. Title and description come from
        // the item, and every other field is blank.
        owner.removeDialog(3);
        Audio523452.resetTrackInfo(owner);
        Audio523452.prepareTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio523452.updateTrackInfoViews(owner);
        owner.trackInfoShowing = true;
        owner.showDialog(2);
	}
}
