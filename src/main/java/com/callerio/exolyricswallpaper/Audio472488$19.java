package com.callerio.exolyricswallpaper;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast about missing track info.
 */
final class Audio472488$19 implements Runnable {
	final Audio472488 audio;
	Audio472488$19(Audio472488 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
