package com.greedygame.android.core.campaign.uii.video;

/**
 * What a VideoPlayer tells its listeners. playDuration gets the playing position in whole
 * seconds.
 */
interface PlayerCallback {

    void onPlay();

    void onPause();

    void onResume();

    void onSeek();

    void onSkip();

    void onCompleted();

    void playDuration(int duration);

    void onError();
}
