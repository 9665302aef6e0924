package com.callerio.exolyricswallpaper;

final class Audio472488$17 implements TrackInfoListener {
	final Audio472488 audio;
	final AudioItem item;
	Audio472488$17(Audio472488 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.removeLyricsInfo();
		audio.trackInfoTitle = item.title;
		// A null trackInfo still ends in dialog 2, with the artist, album and year fields set to
		// empty strings rather than null.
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
		audio.saveTrackInfo();
		audio.showingTrackInfo = true;
		audio.deleteVideoFiles();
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
