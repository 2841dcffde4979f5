package com.velverix.skibidi.rusian.musica;

/**
 * Forwards stream metadata to the activity and records the URL of a failed stream.
 */
final class Audio476728TrackListener implements MetadataTask2.onTrack {
	final Audio476728 audio;
	final AudioItem audioItem;

	Audio476728TrackListener(final Audio476728 activity, final AudioItem item) {
		this.audio = activity;
		this.audioItem = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		audio.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onError(String streamUrl, int errorCode) {
		// Only these two error codes record the URL. All other codes are ignored.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		audio.lastBadUrl = streamUrl;
	}
}
