/*
 * Stream metadata listener bound to one activity and item; it passes metadata to the activity's
 * showTrackInfo together with the item, and on an error it may record the stream URL in
 * lastBadUrl.
 */
package com.velverix.skibidi.rusian.musica;

final class Audio476728TrackListener implements StreamMetadataTask.Listener {
	final Audio476728 audio;
	final AudioItem audioItem;

	Audio476728TrackListener(final Audio476728 activity, final AudioItem item) {
		this.audio = activity;
		this.audioItem = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		// The item is passed along so the activity can pair the metadata with the track it was
		// requested for.
		audio.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onError(String streamUrl, int errorCode) {
		// Only the two permanent errors record the URL. A network error is ignored.
		if (errorCode != StreamMetadataTask.ERROR_NOT_SHOUTCAST && errorCode != StreamMetadataTask.ERROR_BAD_URL) {
			return;
		}
		audio.lastBadUrl = streamUrl;
	}
}
