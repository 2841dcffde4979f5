package com.velverix.skibidi.rusian.musica;

final class Audio476717ResetRunnable implements Runnable {

	final Audio476717 audio;

	final AudioItem audioItem;

	Audio476717ResetRunnable(final Audio476717 activity, final AudioItem item) {
		audio = activity;
		audioItem = item;
	}

	@Override
	public final void run() {
		// This ends in the same state as a null load result: the track's own title and
		// description, every other field empty, then the track-info dialog.
		audio.removeDialog(Audio476717.TRACK_INFO_PROGRESS);
		audio.hideBlinker();
        audio.hideRefreshAction();
        // no track info available, only the track's own fields
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
		audio.showDialog(Audio476717.TRACK_INFO);
	} // run
	
}
