package com.mivorio.dev455392.app963495;

final class Audio523472TrackInfoResultCallback implements ResultCallback {

	final Audio523472 owner;
	final AudioItem item;

	Audio523472TrackInfoResultCallback(Audio523472 audio523472, AudioItem audioItem) {
		owner = audio523472;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo result) {
		// The progress dialog is closed before the track-info dialog is shown. A null result shows
		// blank artist, album and year.
		owner.removeDialog(Audio523472.DIALOG_GETTING_TRACK_INFO);
		Audio523472.resetTrackInfo(owner);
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
		// The views are filled before prepareTrackInfo runs and the track-info dialog is shown.
		Audio523472.updateTrackInfoViews(owner);
		owner.trackInfoShowing = true;
		Audio523472.prepareTrackInfo(owner);
		owner.showDialog(Audio523472.DIALOG_TRACK_INFO);
	}
}
