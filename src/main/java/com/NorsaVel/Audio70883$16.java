package com.NorsaVel;

final class Audio70883$16 implements PlaylistFetcher.PlaylistCallback {
    final Audio70883 audio;
    final AudioItem item;

    Audio70883$16(Audio70883 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onPlaylistLoaded(PlaylistEx playlist) {
        Audio70883.showTrackInfo(this.audio, this.item, playlist);
    }

    @Override
    public final void onPlaylistError(String badHtml, int errorType) {
        // Only error types -3 and -1 keep the failing HTML on the activity; every other error type
        // is dropped without any effect.
        switch (errorType) {
            case -3:
                this.audio.lastBadHtml = badHtml;
                return;
            case -1:
                this.audio.lastBadHtml = badHtml;
                return;
            default:
                return;
        }
    }
}
