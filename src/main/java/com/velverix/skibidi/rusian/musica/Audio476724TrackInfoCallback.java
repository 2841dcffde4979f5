/*
 * Fills the activity's track-info fields when a track's tags have loaded and shows dialog 2: title
 * and description come from the item, while artist, album and year come from the loaded tags or
 * are blank when the result is null.
 */
package com.velverix.skibidi.rusian.musica;

final class Audio476724TrackInfoCallback implements LoadCallback {

	final Audio476724 audio;

	final AudioItem audioItem;

	Audio476724TrackInfoCallback(final Audio476724 activity, final AudioItem item) {
		audio = activity;
		audioItem = item;
	}

	@Override
	public final void onLoaded(TrackInfo trackinfo) {
		audio.removeDialog(3);
		audio.stopBlinking();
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
        // Cleared in both cases, so a shoutcast value left from an earlier track does not remain.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.stopRefreshAnimation();
		// attempt to show dialog
        audio.showDialog(2);
	} // onLoaded
}
