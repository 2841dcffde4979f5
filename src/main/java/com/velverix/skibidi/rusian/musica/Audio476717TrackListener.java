package com.velverix.skibidi.rusian.musica;

final class Audio476717TrackListener implements StreamMetadataTask.Listener {

	final Audio476717 audio;

	final AudioItem audioItem;

	Audio476717TrackListener(final Audio476717 activity, final AudioItem item) {
		audio = activity;
		audioItem = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		audio.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only the permanent errors record the stream URL in lastBadUrl; a network error is
		// tried again next time.
		if (code == StreamMetadataTask.ERROR_NOT_SHOUTCAST || code == StreamMetadataTask.ERROR_BAD_URL)
			audio.lastBadUrl = url;
	}
}
