/*
 * Collects the callbacks that the track-info lookup reports to, each holding the screen it writes
 * to as owner. TrackMetadataCallback hands a loaded result to showTrackInfo and keeps the
 * compressed HTML of some errors. TrackInfoResultCallback and ItemInfoFallback close the progress
 * dialog, fill the owner's track-info fields from the item, update the views and show
 * DIALOG_TRACK_INFO. TrackInfoFailure closes that dialog and shows a toast instead.
 */
package com.mivorio.dev455392.app963495;

import android.widget.Toast;

/**
 * Audio523472's screen, with the track-info callbacks that call its track-info members.
 */
public class Audio523452 extends Audio523472 {

	static final class TrackMetadataCallback implements MetadataLoader.TrackCallback {

		/**
		 * The screen and the item the lookup was started for, both fixed when the callback is
		 * built.
		 */
		final Audio523452 owner;
		final AudioItem item;

		TrackMetadataCallback(Audio523452 audio523452, AudioItem audioItem) {
			owner = audio523452;
			item = audioItem;
		}

		@Override
		public final void onLoaded(TrackMetadata result) {
			Audio523452.showTrackInfo(owner, item, result);
		}

		@Override
		public final void onError(String compressedHtml, int error) {
			// Only error codes -3 and -1 store the HTML in lastBadHtml; any other code leaves it
			// as it was.
			if (error == -3 || error == -1)
				owner.lastBadHtml = compressedHtml;
		}
	}

	static final class TrackInfoResultCallback implements ResultCallback {

		final Audio523452 owner;
		final AudioItem item;

		TrackInfoResultCallback(Audio523452 audio523452, AudioItem audioItem) {
			owner = audio523452;
			item = audioItem;
		}

		@Override
		public final void onResult(TrackInfo result) {
			// The progress dialog is closed before the track-info dialog is shown. A null result shows
			// blank artist, album and year.
			owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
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
			// Both display paths leave the Shoutcast field blank and take the description from the
			// item.
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			// The views are filled before prepareTrackInfo runs and the track-info dialog is shown.
			Audio523452.updateTrackInfoViews(owner);
			owner.trackInfoShowing = true;
			Audio523452.prepareTrackInfo(owner);
			owner.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Fills the same fields as TrackInfoResultCallback, but with artist, album and year always
	 * blank.
	 */
	static final class ItemInfoFallback implements Runnable {

		final Audio523452 owner;
		final AudioItem item;

		ItemInfoFallback(Audio523452 audio523452, AudioItem audioItem) {
			owner = audio523452;
			item = audioItem;
		}

		@Override
		public final void run() {
			owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Audio523452.resetTrackInfo(owner);
			// Here prepareTrackInfo runs before the fields are filled and the views updated, the
			// reverse of TrackInfoResultCallback's order.
			Audio523452.prepareTrackInfo(owner);
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			Audio523452.updateTrackInfoViews(owner);
			owner.trackInfoShowing = true;
			owner.showDialog(DIALOG_TRACK_INFO);
		}
	}

	static final class TrackInfoFailure implements Runnable {

		final Audio523452 owner;

		TrackInfoFailure(Audio523452 audio523452) {
			owner = audio523452;
		}

		@Override
		public final void run() {
			// Closes the progress dialog, then shows a long toast.
			owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
