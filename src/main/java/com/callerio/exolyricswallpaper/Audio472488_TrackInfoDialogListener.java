/*
 * Listener that closes DIALOG_GET_TRACK_INFO, fills the activity's track-info fields from the item
 * and the received info, and shows DIALOG_TRACK_INFO. Null info leaves artist, album and year
 * empty, and a failed query passes null on purpose. A cancelled query does nothing. The activity's
 * item is cleared only after its title and description are copied.
 */
package com.callerio.exolyricswallpaper;

final class Audio472488_TrackInfoDialogListener implements TrackInfoListener {
	final Audio472488 audio;
	final AudioItem item;
	Audio472488_TrackInfoDialogListener(Audio472488 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(Audio472488.DIALOG_GET_TRACK_INFO);
		audio.clearTrackInfoTask();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.clearTrackInfoItem();
		audio.showDialog(Audio472488.DIALOG_TRACK_INFO);
	}
	@Override
	public final void onTrackInfoQueryFailure() {
		onTrackInfo(null);
	}
	@Override
	public final void onTrackInfoQueryCancelled() {
	}

}
