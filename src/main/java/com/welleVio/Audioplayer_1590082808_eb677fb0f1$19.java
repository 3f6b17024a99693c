package com.welleVio;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in place of item info; no info fields change.
 */
final class Audioplayer_1590082808_eb677fb0f1$19 implements Runnable {
	final Audioplayer_1590082808_eb677fb0f1 this$0;
	
	Audioplayer_1590082808_eb677fb0f1$19( final Audioplayer_1590082808_eb677fb0f1 this$0 ) {
		super();
		this.this$0 = this$0;
	}
	
	@Override
	public void run() {
		this.this$0.removeDialog( 3 );
		Toast.makeText(
				this.this$0,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG
				).show();
	}

}
