/*
 * On a failed track-info load, removes dialog 3 and shows a long toast; the track-info fields stay
 * unchanged and dialog 2 is not shown.
 */
package com.velverix.skibidi.rusian.musica;

import android.widget.Toast;

final class Audio476724ToastRunnable implements Runnable {

	final Audio476724 audio;

	Audio476724ToastRunnable(final Audio476724 activity) {
		audio = activity;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} // run
	
}
