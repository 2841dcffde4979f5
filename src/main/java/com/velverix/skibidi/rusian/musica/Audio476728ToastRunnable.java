/*
 * Dismisses dialog 3 of the given activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.velverix.skibidi.rusian.musica;

import android.widget.Toast;

final class Audio476728ToastRunnable implements Runnable {
	
	final Audio476728 audio;

	Audio476728ToastRunnable(final Audio476728 activity) {
		audio = activity;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				       Toast.LENGTH_LONG).show();
	}
}
