package com.velverix.skibidi.rusian.musica;

import android.widget.Toast;

final class Audio476717$19 implements Runnable {

	final Audio476717 this$0;

	Audio476717$19(Audio476717 audio476717) {
		this$0 = audio476717;
	}

	@Override
	public final void run() {
		// On failure, dialog 3 is removed and a long toast is shown. Dialog 2 is not shown.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} // run
	
}
