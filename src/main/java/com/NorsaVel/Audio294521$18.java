package com.NorsaVel;

/**
 * Shows the info dialog with only the item's title and description. Artist, album, year and
 * shoutcast fields are blanked.
 */
final class Audio294521$18 implements Runnable {
    final Audio294521 this$0;
    final AudioItem val$item;
    
    Audio294521$18(final Audio294521 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio294521.access$5300(this.this$0);
        Audio294521.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        Audio294521.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
