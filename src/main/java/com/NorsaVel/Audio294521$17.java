package com.NorsaVel;

final class Audio294521$17 implements InfoCallback {
    final Audio294521 this$0;
    final AudioItem val$item;
    
    Audio294521$17(final Audio294521 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    /**
     * Dialog 3 is removed before dialog 2 is shown. A null result still shows the dialog, with
     * blank artist, album and year.
     */
    @Override
    public final void onInfoReady(final TrackInfo infoTrack) {
        this.this$0.removeDialog(3);
        Audio294521.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        if (infoTrack != null) {
            this.this$0.infoArtist = infoTrack.artist;
            this.this$0.infoAlbum = infoTrack.album;
            this.this$0.infoYear = infoTrack.year;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        // Shoutcast text is cleared on every call so no earlier value remains.
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        Audio294521.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio294521.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
