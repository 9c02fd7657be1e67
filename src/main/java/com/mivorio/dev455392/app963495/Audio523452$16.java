package com.mivorio.dev455392.app963495;

final class Audio523452$16 implements MetadataLoader.TrackCallback {

	final Audio523452 owner;
	final AudioItem item;

	Audio523452$16(Audio523452 audio523452, AudioItem audioItem) {
		owner = audio523452;
		item = audioItem;
	}

	@Override
	public final void onLoaded(TrackMetadata result) {
		Audio523452.showTrackInfo(owner, item, result);
	}

	@Override
	public final void onError(String compressedHtml, int error) {
		// Only error codes -3 and -1 keep the returned HTML on the owner. Other codes drop it.
		if (error == -3 || error == -1)
			owner.lastBadHtml = compressedHtml;
	}
}
