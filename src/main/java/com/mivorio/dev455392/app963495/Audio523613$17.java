package com.mivorio.dev455392.app963495;

final class Audio523613$17 implements ResultCallback {

	final Audio523613 owner;
	final AudioItem audioItem;

	Audio523613$17(final Audio523613 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(final TrackInfo info) {
		this.owner.removeDialog(3);
		Audio523613.resetTrackInfo(this.owner);
		this.owner.trackInfoTitle = this.audioItem.title;
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.audioItem.description;
		Audio523613.updateTrackInfoViews(this.owner);
		this.owner.showingTrackInfo = true;
		// Runs after all fields are set, just before dialog 2 is shown.
		Audio523613.prepareTrackInfo(this.owner);
		this.owner.showDialog(2);
	}
}
