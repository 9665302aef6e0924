package com.callerio.exolyricswallpaper;

/**
 * Fallback that shows dialog 2 with only the item's title and description, leaving all other track
 * fields blank.
 */
final class Audio472430$18 implements Runnable {
	final Audio472430 audio;
	final AudioItem item;
	Audio472430$18(Audio472430 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.removeLyricsInfo();
		audio.deleteVideoFiles();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.saveTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
