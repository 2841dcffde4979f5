/*
 * Shows the track-info dialog from the item's own title and description alone, with artist, album,
 * year and shoutcast blanked, after removing dialog 3 and stopping the blinking and refresh
 * animation.
 */
package com.velverix.skibidi.rusian.musica;

final class Audio476724ResetRunnable implements Runnable {

	final Audio476724 audio;

	final AudioItem audioItem;

	Audio476724ResetRunnable(final Audio476724 activity, final AudioItem item) {
		audio = activity;
		audioItem = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopBlinking();
        audio.stopRefreshAnimation();
        // no track info available, only the track's own fields
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        // refreshTrackInfo is called only after all six fields are set, so it sees the blanked
        // values.
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
		audio.showDialog(2);
	} // run
	
}
