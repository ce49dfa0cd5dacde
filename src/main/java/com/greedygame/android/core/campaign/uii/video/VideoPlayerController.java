package com.greedygame.android.core.campaign.uii.video;

import android.content.Context;
import android.text.TextUtils;

import com.greedygame.android.core.campaign.units.FrameConfiguration;
import com.greedygame.android.core.logger.Logger;

/**
 * Drives one UiiVideoView: loads the URL, plays it, and while it plays has it post its position
 * every TICK_INTERVAL milliseconds.
 */
final class VideoPlayerController implements PlayerCallback {

    private static final String TAG = "GGVCtrl";
    public static final int TICK_INTERVAL = 1000;

    private final UiiVideoView mVideoView;
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mVideoView.postEvents();
            mVideoView.postDelayed(this, TICK_INTERVAL);
        }
    };

    VideoPlayerController(Context context, UiiVideoView videoView, VideoFrame videoFrame,
                          FrameConfiguration frameConfiguration) {
        mVideoView = videoView;
        mVideoView.addPlayerCallback(this);
    }

    /**
     * Plays the video at url once the player is prepared. A missing or empty url is an error.
     */
    void requestAds(String url) {
        if (TextUtils.isEmpty(url)) {
            Logger.d(TAG, "[ERROR] No video url to play");
            // Posted, so that it reaches the callbacks that the screen adds after building the frame.
            mVideoView.post(new Runnable() {
                @Override
                public void run() {
                    mVideoView.error();
                }
            });
            return;
        }
        mVideoView.setVideoPath(url);
        mVideoView.play();
    }

    private void startTicks() {
        stopTicks();
        mVideoView.postDelayed(mTick, TICK_INTERVAL);
    }

    private void stopTicks() {
        mVideoView.removeCallbacks(mTick);
    }

    @Override
    public void onPlay() {
        startTicks();
    }

    @Override
    public void onResume() {
        startTicks();
    }

    @Override
    public void onPause() {
        stopTicks();
    }

    @Override
    public void onCompleted() {
        stopTicks();
    }

    @Override
    public void onError() {
        stopTicks();
    }

    @Override
    public void onSeek() { /* ignored */ }

    @Override
    public void onSkip() { /* ignored */ }

    @Override
    public void playDuration(int duration) { /* ignored */ }
}
