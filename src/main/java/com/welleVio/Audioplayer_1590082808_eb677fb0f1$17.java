package com.welleVio;

/**
 * Fills the item-info fields for the captured item from the track info, then swaps dialog 3 for
 * dialog 2.
 */
final class Audioplayer_1590082808_eb677fb0f1$17 implements TrackInfoListener {
	final Audioplayer_1590082808_eb677fb0f1 this$0;
	final AudioItem val$item;
	
	Audioplayer_1590082808_eb677fb0f1$17( final Audioplayer_1590082808_eb677fb0f1 this$0 , final AudioItem val$item ) {
		super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public void onTrackInfo( TrackInfo trackInfo ) {
		this.this$0.removeDialog( 3 );
		this.this$0.resetItemInfo();
		this.this$0.infoTitle = this.val$item.title;
		// Without track info the fields become empty strings, so values from an earlier item never
		// show.
		if( trackInfo != null ) {
			this.this$0.infoArtist = trackInfo.artist;
			this.this$0.infoAlbum = trackInfo.album;
			this.this$0.infoGenre = trackInfo.genre;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoGenre = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoLocation = this.val$item.uri;
		this.this$0.updateItemInfo();
		// Set before refreshDisplay so the redraw already shows the item info.
		this.this$0.showingItemInfo = true;
		this.this$0.refreshDisplay();
		// Shown last, once every info field is filled.
		this.this$0.showDialog( 2 );
	}

}
