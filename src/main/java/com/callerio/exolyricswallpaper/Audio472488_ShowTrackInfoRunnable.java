/*
 * Runnable that closes DIALOG_GET_TRACK_INFO, clears the pending track-info task and item, sets
 * the track-info title and description from the item with artist, album, year and shoutcast empty,
 * then shows DIALOG_TRACK_INFO.
 */
package com.callerio.exolyricswallpaper;

final class Audio472488_ShowTrackInfoRunnable implements Runnable {
	final Audio472488 audio;
	final AudioItem item;
	Audio472488_ShowTrackInfoRunnable(Audio472488 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(Audio472488.DIALOG_GET_TRACK_INFO);
		audio.clearTrackInfoTask();
		audio.clearTrackInfoItem();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio472488.DIALOG_TRACK_INFO);
	}
}
