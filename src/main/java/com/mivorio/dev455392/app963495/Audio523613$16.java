package com.mivorio.dev455392.app963495;

final class Audio523613$16 implements MetadataLoader.TrackCallback
{
	final Audio523613 owner;
	final AudioItem audioItem;

	Audio523613$16(final Audio523613 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(final TrackMetadata trackMetadata) {
		Audio523613.showTrackInfo(this.owner, this.audioItem, trackMetadata);
	}

	/**
	 * Only codes -3 and -1 keep the html. Each one overwrites the previous value. Other codes are
	 * ignored.
	 */
	@Override
	public final void onError(final String html, final int code) {
		switch (code) {
			case -3:
			case -1:
				this.owner.lastBadHtml = html;
				break;
		}
	}
}
