package com.mivorio.dev455392.app963495;

import android.widget.Toast;

final class Audio523613$19 implements Runnable {

	final Audio523613 owner;

	Audio523613$19(final Audio523613 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, as on the success paths.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
