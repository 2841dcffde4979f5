/*
 * Load callback that dismisses dialog 3 and fills the activity's track info fields: title and
 * description come from the item, and artist, album and year come from the loaded TrackInfo. It
 * then refreshes the views and shows dialog 2.
 */
package com.velverix.skibidi.rusian.musica;

final class Audio476728TrackInfoCallback implements LoadCallback {

	final Audio476728 audio;
	final AudioItem audioItem;

	Audio476728TrackInfoCallback(final Audio476728 activity, final AudioItem item) {
		audio = activity;
		audioItem = item;
	}

	@Override
	public final void onLoaded(final TrackInfo info) {
		audio.removeDialog(3);
		Audio476728.clearDialogState(audio);

		audio.trackInfoTitle = audioItem.title;

		// A null result still opens the dialog, with artist, album and year left blank.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;

		Audio476728.refreshTrackInfoViews(audio);

		audio.showingTrackInfo = true;
		Audio476728.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
