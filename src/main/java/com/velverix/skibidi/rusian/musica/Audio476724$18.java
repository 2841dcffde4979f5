package com.velverix.skibidi.rusian.musica;

final class Audio476724$18 implements Runnable {

	final Audio476724 this$0;

	final AudioItem val$track;

	Audio476724$18(Audio476724 audio476724, AudioItem audioitem) {
		this$0 = audio476724;
		val$track = audioitem;
	}

	@Override
	public final void run() {
		// This ends in the same state as a null load result: the track's own title and
		// description, all other fields empty, then dialog 2.
		this$0.removeDialog(3);
		this$0.stopBlinking();
        this$0.stopRefreshAnimation();
        // no track info available, only the track's own fields
        this$0.trackInfoTitle = val$track.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$track.description;
        this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	} // run
	
}
