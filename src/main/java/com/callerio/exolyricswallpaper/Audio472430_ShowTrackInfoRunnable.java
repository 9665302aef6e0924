/*
 * Runnable that closes dialog 3, clears the activity's pending track-info task and item, fills the
 * track fields from the item's title and description with artist, album, year and shoutcast empty,
 * then shows dialog 2.
 */
package com.callerio.exolyricswallpaper;

final class Audio472430_ShowTrackInfoRunnable implements Runnable {
	final Audio472430 audio;
	final AudioItem item;
	Audio472430_ShowTrackInfoRunnable(Audio472430 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.clearTrackInfoItem();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
