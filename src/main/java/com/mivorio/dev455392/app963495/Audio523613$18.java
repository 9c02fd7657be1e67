package com.mivorio.dev455392.app963495;

final class Audio523613$18 implements Runnable {

	final Audio523613 owner;
	final AudioItem audioItem;

	Audio523613$18(final Audio523613 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio523613.resetTrackInfo(this.owner);
		Audio523613.prepareTrackInfo(this.owner);
		this.owner.trackInfoTitle = this.audioItem.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.audioItem.description;
		Audio523613.updateTrackInfoViews(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
