package com.mivorio.dev641680.app742068;

/**
 * Passes ShoutcastInfoTask results for one item on to the radio screen.
 */
final class TrackInfoStatusListener implements ShoutcastInfoTask.StatusListener {
    final Radio209725 radio;
    final AudioItem item;

    TrackInfoStatusListener(Radio209725 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(Track track) {
        this.radio.showTrackInfo(this.item, track);
    }

    @Override
    public final void onStatus(String html, int code) {
        // Only codes -3 and -1 keep the HTML in lastBadHtml.
        if (code == -3 || code == -1) {
            this.radio.lastBadHtml = html;
        }

    }
}
