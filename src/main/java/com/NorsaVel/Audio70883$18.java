package com.NorsaVel;

final class Audio70883$18 implements Runnable {
    final Audio70883 audio;
    final AudioItem item;

    Audio70883$18(Audio70883 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This path opens the track info dialog with only the item's title and description; every
        // other field is blanked. The layout is updated here before showingTrackInfo is set.
        this.audio.removeDialog(3);
        Audio70883.stopRefreshing(this.audio);
        Audio70883.updateTrackInfoLayout(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio70883.updateTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
