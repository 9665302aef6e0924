/*
 * Listener that closes dialog 3 and shows dialog 2 with the item's title and description plus the
 * artist, album and year from the received info. A failed query takes the same path with null
 * info, which leaves those three empty, and a cancelled query changes nothing. The activity's item
 * is cleared only after the fields are set.
 */
package com.callerio.exolyricswallpaper;

final class Audio472430_TrackInfoDialogListener implements TrackInfoListener {
	final Audio472430 audio;
	final AudioItem item;
	Audio472430_TrackInfoDialogListener(Audio472430 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.trackTitle = item.title;
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.clearTrackInfoItem();
		audio.showDialog(2);
	}
	@Override
	public final void onTrackInfoQueryFailure() {
		onTrackInfo(null);
	}
	@Override
	public final void onTrackInfoQueryCancelled() {
	}

}
