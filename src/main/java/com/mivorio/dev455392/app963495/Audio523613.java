/*
 * Four nested callbacks each hold the Audio523613 screen and write track-info fields it inherits
 * from Audio523477, and three of them also hold the AudioItem asked about. TrackMetadataCallback
 * passes loaded metadata to showTrackInfo. TrackInfoResultCallback and ItemInfoFallback both
 * remove dialog 3, reset and refill the fields, refresh the views, set showingTrackInfo and show
 * dialog 2. They differ in where artist, album and year come from, and in whether prepareTrackInfo
 * runs before or after the fields are set.
 */
package com.mivorio.dev455392.app963495;

import android.widget.Toast;

/**
 * Audio523477's screen, with the track-info callbacks that call its track-info members.
 */
public class Audio523613 extends Audio523477 {

	static final class TrackMetadataCallback implements MetadataLoader.TrackCallback
	{
		final Audio523613 owner;
		final AudioItem audioItem;

		TrackMetadataCallback(final Audio523613 owner, final AudioItem audioItem) {
			this.owner = owner;
			this.audioItem = audioItem;
		}

		@Override
		public final void onLoaded(final TrackMetadata trackMetadata) {
			// The nested class is static, so the screen is passed in explicitly and no outer
			// instance is involved.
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

	static final class TrackInfoResultCallback implements ResultCallback {

		final Audio523613 owner;
		final AudioItem audioItem;

		TrackInfoResultCallback(final Audio523613 owner, final AudioItem audioItem) {
			this.owner = owner;
			this.audioItem = audioItem;
		}

		@Override
		public final void onResult(final TrackInfo info) {
			this.owner.removeDialog(3);
			// The fields are reset before any are set, so nothing from an earlier track survives
			// the assignments below.
			Audio523613.resetTrackInfo(this.owner);
			this.owner.trackInfoTitle = this.audioItem.title;
			// A null info blanks artist, album and year instead of leaving the previous track's
			// values.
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
			// The description always comes from the item, even when info supplied the other
			// fields.
			this.owner.trackInfoDescription = this.audioItem.description;
			Audio523613.updateTrackInfoViews(this.owner);
			this.owner.showingTrackInfo = true;
			// Runs after all fields are set, just before dialog 2 is shown.
			Audio523613.prepareTrackInfo(this.owner);
			this.owner.showDialog(2);
		}
	}

	static final class ItemInfoFallback implements Runnable {

		final Audio523613 owner;
		final AudioItem audioItem;

		ItemInfoFallback(final Audio523613 owner, final AudioItem audioItem) {
			this.owner = owner;
			this.audioItem = audioItem;
		}

		@Override
		public final void run() {
			this.owner.removeDialog(3);
			Audio523613.resetTrackInfo(this.owner);
			// Here prepareTrackInfo runs before the fields are set, the reverse of
			// TrackInfoResultCallback.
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

	/**
	 * Holds no item, since the failure path shows only a fixed message.
	 */
	static final class TrackInfoFailure implements Runnable {

		final Audio523613 owner;

		TrackInfoFailure(final Audio523613 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			// Dialog 3 is removed first, as on the success paths.
			this.owner.removeDialog(3);
			Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
