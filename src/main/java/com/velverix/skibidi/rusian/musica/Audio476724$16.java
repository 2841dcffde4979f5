package com.velverix.skibidi.rusian.musica;

final class Audio476724$16 implements MetadataTask2.onTrack {

	final Audio476724 this$0;

	final AudioItem val$track;

	Audio476724$16(Audio476724 audio476724, AudioItem audioitem) {
		this$0 = audio476724;
		val$track = audioitem;
	}

	@Override
	public final void onMetadata(StreamMetadata streammetadata) {
		this$0.showTrackInfo(val$track, streammetadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the returned text in lastBadHtml. Other codes are
		// dropped.
		if (i == -3 || i == -1)
			this$0.lastBadHtml = s;
	}
}
