package com.velverix.skibidi.rusian.musica;

import android.widget.Toast;

final class Audio476717ToastRunnable implements Runnable {

	final Audio476717 audio;

	Audio476717ToastRunnable(final Audio476717 activity) {
		audio = activity;
	}

	@Override
	public final void run() {
		// On failure, the progress dialog is removed and a long toast is shown. The track-info
		// dialog is not shown.
		audio.removeDialog(Audio476717.TRACK_INFO_PROGRESS);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} // run
	
}
