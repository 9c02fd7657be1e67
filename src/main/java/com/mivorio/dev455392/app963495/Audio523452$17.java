package com.mivorio.dev455392.app963495;

final class Audio523452$17 implements ResultCallback {

	final Audio523452 owner;
	final AudioItem item;

	Audio523452$17(Audio523452 audio523452, AudioItem audioItem) {
		owner = audio523452;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo result) {
		// Dialog 3 is closed before dialog 2 is shown. A null result shows blank artist, album and
		// year.
		owner.removeDialog(3);
		Audio523452.resetTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The views are filled before prepareTrackInfo runs and dialog 2 is shown.
		Audio523452.updateTrackInfoViews(owner);
		owner.trackInfoShowing = true;
		Audio523452.prepareTrackInfo(owner);
		owner.showDialog(2);
	}
}
