package com.velverix.skibidi.rusian.musica;

final class Audio476717TrackInfoCallback implements LoadCallback {

	final Audio476717 audio;

	final AudioItem audioItem;

	Audio476717TrackInfoCallback(final Audio476717 activity, final AudioItem item) {
		audio = activity;
		audioItem = item;
	}

	@Override
	public final void onLoaded(TrackInfo trackinfo) {
		// The progress dialog is removed and the blinker hidden before any field changes or the
		// track-info dialog is shown.
		audio.removeDialog(Audio476717.TRACK_INFO_PROGRESS);
		audio.hideBlinker();
        // trackinfo may be null
        audio.trackInfoTitle = audioItem.title;
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.hideRefreshAction();
		// attempt to show dialog
        audio.showDialog(Audio476717.TRACK_INFO);
	} // onLoaded
}
