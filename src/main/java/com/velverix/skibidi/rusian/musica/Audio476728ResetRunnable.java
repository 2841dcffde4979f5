/*
 * Fills the activity's track info fields from the item alone, using its title and description and
 * blanking artist, album, year and Shoutcast, then replaces dialog 3 with dialog 2 and marks track
 * info as showing.
 */
package com.velverix.skibidi.rusian.musica;

final class Audio476728ResetRunnable implements Runnable {

	final Audio476728           audio;
	final AudioItem audioItem;

	Audio476728ResetRunnable(final Audio476728 activity, final AudioItem item) {
		audio = activity;
		audioItem = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio476728.clearDialogState(audio);
		Audio476728.prepareTrackInfoDialog(audio);

		audio.trackInfoTitle = audioItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;

		Audio476728.refreshTrackInfoViews(audio);

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
