/*
 * Runnable that closes DIALOG_GET_TRACK_INFO and shows a long toast saying the track info could
 * not be fetched.
 */
package com.callerio.exolyricswallpaper;

import android.widget.Toast;

final class Audio472488_TrackInfoErrorRunnable implements Runnable {
	final Audio472488 audio;
	Audio472488_TrackInfoErrorRunnable(Audio472488 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(Audio472488.DIALOG_GET_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
