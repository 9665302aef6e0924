/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.callerio.exolyricswallpaper;

import android.widget.Toast;

final class Audio472430_TrackInfoErrorRunnable implements Runnable {
	final Audio472430 audio;
	Audio472430_TrackInfoErrorRunnable(Audio472430 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
