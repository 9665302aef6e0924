/*
 * Sends a fetch outcome to the activity's showTrackInfo: a loaded result as it is, and any failure
 * as null after possibly recording the uri. Cancellation is ignored.
 */
package com.callerio.exolyricswallpaper;

final class Audio472488_TrackInfoFetchListener implements InfoFetchTask.ResultListener {
	final Audio472488 audio;
	final AudioItem item;
	Audio472488_TrackInfoFetchListener(Audio472488 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onLoaded(LoadResult result) {
		audio.showTrackInfo(item, result);
	}
	@Override
	public final void onStreamInfoQueryFailure(String uri, int code) {
		// Only codes -3 and -1 store the uri as lastBadHtml; other codes are ignored.
		if ((code == -3) || (code == -1)) {
			audio.lastBadHtml = uri;
		}
		audio.showTrackInfo(item, null);
	}
	@Override
	public final void onStreamInfoQueryCancelled() {
	}

}
