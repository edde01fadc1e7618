package com.NorsaVel;

/**
 * Playlist callback bound to one item. A successful load is handed back to the owning activity
 * together with that item.
 */
final class Audio294521$16 implements LiveStreamInfoTask.PlaylistCallback {
    final Audio294521 this$0;
    final AudioItem val$item;
    
    Audio294521$16(final Audio294521 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onLoaded(final ShoutcastInfo shoutcastInfo) {
        com.NorsaVel.Audio294521.access$3300(this.this$0, this.val$item, shoutcastInfo);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 keep the bad HTML; any other code is ignored.
        switch (n) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
