/*
 * Passes loaded track metadata, with its item, to Audio523472.showTrackInfo. On error -3 or -1 it
 * keeps the compressed HTML in owner.lastBadHtml; any other error is ignored.
 */
package com.mivorio.dev455392.app963495;

final class Audio523472TrackMetadataCallback implements MetadataLoader.TrackCallback {

	final Audio523472 owner;
	final AudioItem item;

	Audio523472TrackMetadataCallback(Audio523472 audio523472, AudioItem audioItem) {
		owner = audio523472;
		item = audioItem;
	}

	@Override
	public final void onLoaded(TrackMetadata result) {
		Audio523472.showTrackInfo(owner, item, result);
	}

	@Override
	public final void onError(String compressedHtml, int error) {
		if (error == -3 || error == -1)
			owner.lastBadHtml = compressedHtml;
	}
}
