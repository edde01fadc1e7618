package com.NorsaVel;

final class Audio70883$17 implements InfoCallback {
    final Audio70883 audio;
    final AudioItem item;

    Audio70883$17(Audio70883 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        Audio70883.stopRefreshing(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with artist, album and year blanked so values from
        // an earlier track do not linger.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, and the description always comes from the
        // item itself.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio70883.updateTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        Audio70883.updateTrackInfoLayout(this.audio);
        this.audio.showDialog(2);
    }
}
