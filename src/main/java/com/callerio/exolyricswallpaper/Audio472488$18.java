package com.callerio.exolyricswallpaper;

/**
 * Fallback that shows dialog 2 with only the item's title and description, leaving every other
 * trackInfo field blank.
 */
final class Audio472488$18 implements Runnable {
	final Audio472488 audio;
	final AudioItem item;
	Audio472488$18(Audio472488 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.removeLyricsInfo();
		audio.deleteVideoFiles();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.saveTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
