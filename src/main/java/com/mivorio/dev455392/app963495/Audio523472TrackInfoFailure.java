/*
 * Runnable that ends a failed track-info lookup on an Audio523472 screen.
 */
package com.mivorio.dev455392.app963495;

import android.widget.Toast;

final class Audio523472TrackInfoFailure implements Runnable {

	final Audio523472 owner;

	/**
	 * Only the screen is held, because nothing about the track is shown on failure.
	 */
	Audio523472TrackInfoFailure(Audio523472 audio523472) {
		owner = audio523472;
	}

	@Override
	public final void run() {
        // Closes the progress dialog, then shows a long toast.
        owner.removeDialog(Audio523472.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
