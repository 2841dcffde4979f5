package com.velverix.skibidi.rusian.musica;

final class Audio476724$17 implements LoadCallback {

	final Audio476724 this$0;

	final AudioItem val$track;

	Audio476724$17(Audio476724 audio476724, AudioItem audioitem) {
		this$0 = audio476724;
		val$track = audioitem;
	}

	@Override
	public final void onLoaded(TrackInfo trackinfo) {
		// Dialog 3 is removed and blinking stopped before any field changes or dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.stopBlinking();
        // trackinfo may be null
        this$0.trackInfoTitle = val$track.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$track.description;
        this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.stopRefreshAnimation();
		// attempt to show dialog
        this$0.showDialog(2);
	} // onLoaded
}
