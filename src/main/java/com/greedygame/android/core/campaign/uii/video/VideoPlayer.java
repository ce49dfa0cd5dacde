package com.greedygame.android.core.campaign.uii.video;

/**
 * A player that reports to its PlayerCallbacks.
 */
interface VideoPlayer {

    void play();

    /**
     * Reports the playing position to every callback through playDuration.
     */
    void postEvents();

    /**
     * Stops playback and reports onError.
     */
    void error();

    /**
     * Reports onSkip.
     */
    void skip();

    void addPlayerCallback(PlayerCallback playerCallback);

    void removePlayerCallback(PlayerCallback playerCallback);
}
