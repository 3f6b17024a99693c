package com.welleVio;

/**
 * Shows item info with only title and location; artist, album, genre and comment stay empty.
 */
final class Audioplayer_1590082808_eb677fb0f1$18 implements Runnable {
	final Audioplayer_1590082808_eb677fb0f1 this$0;
	final AudioItem val$item;
	
	Audioplayer_1590082808_eb677fb0f1$18( final Audioplayer_1590082808_eb677fb0f1 this$0 , final AudioItem val$item ) {
		super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public void run() {
		this.this$0.removeDialog( 3 );
		this.this$0.resetItemInfo();
		// Here the refresh runs right after the reset, before the new fields and showingItemInfo
		// are set.
		this.this$0.refreshDisplay();
		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoComment = "";
		this.this$0.infoLocation = this.val$item.uri;
		this.this$0.updateItemInfo();
		this.this$0.showingItemInfo = true;
		this.this$0.showDialog( 2 );
	}

}
