/*
 * Holds static state for capturing the audio item at the moment playback pauses. The receiver
 * reacts only to the STATE_CHANGED action; for the Paused state it stores the CURRENT_ITEM extra,
 * but only while awaitingPausedItem is set, and then clears that flag so each request captures
 * exactly one item.
 */
package com.callerio.exolyricswallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class InterstitialHelperBase {

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();

				if ("com.callerio.exolyricswallpaper.broadcast.STATE_CHANGED".equals(action)) {
					String intentState = intent.getStringExtra("com.callerio.exolyricswallpaper.extra.STATE");
					// Enum.valueOf throws if the state extra is missing or is not a constant name,
					// so senders must always supply a valid name.
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(intentState);

					switch (newState) {
						case Preparing:
							break;

						case Playing:
							break;

						case Paused:
							// A one-shot capture: once it is done, later pauses leave
							// currentAudioItem unchanged until the flag is set again.
							if (InterstitialHelperBase.awaitingPausedItem) {
								InterstitialHelperBase.currentAudioItem = intent.getParcelableExtra("com.callerio.exolyricswallpaper.extra.CURRENT_ITEM");
								InterstitialHelperBase.awaitingPausedItem = false;
							}

							break;

						case Stopped:
							break;
					}
				}
			}
		}
	}

	/**
	 * Static fields, shared by every user of this class and by the receiver.
	 */
	static android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	static AudioServiceReceiver audioServiceReceiver = null;
	static boolean awaitingPausedItem = false;
	static AudioItem currentAudioItem = null;

}
