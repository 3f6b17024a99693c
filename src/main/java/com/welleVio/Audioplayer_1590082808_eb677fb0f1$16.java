package com.welleVio;

/**
 * Passes item results for the captured item to the outer activity and records the key of failing
 * requests.
 */
final class Audioplayer_1590082808_eb677fb0f1$16 implements ItemResolver.ItemListener {
	final Audioplayer_1590082808_eb677fb0f1 this$0;
	final AudioItem val$item;
	
	Audioplayer_1590082808_eb677fb0f1$16( final Audioplayer_1590082808_eb677fb0f1 this$0 , final AudioItem val$item ) {
		super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public void onResolved( ResolvedItem item ) {
		this.this$0.handleItemResult( this.val$item, item );
	}
	
	@Override
	public void onError( String key, int status ) {
		// Only statuses -3 and -1 store the key; any other status leaves errorKey as it was.
		if( (status == -3) || (status == -1) ) {
			this.this$0.errorKey = key;
		}
	}

}
