/*
 * Lays out a UiiVideoView with a centered, indeterminate buffering spinner and a thin progress bar
 * along the bottom. It then hands the video view to a VideoPlayerController, along with this frame
 * and the configuration, and asks it to request ads for the configuration's URL. The frame
 * registers itself as a PlayerCallback on its video view and reacts mainly to playDuration: it
 * animates the bottom bar to the current position, and it shows the spinner over a tinted
 * background when recent positions stop advancing or go backward. Resume and completion hide the
 * spinner, and the other callbacks do nothing.
 */
package com.greedygame.android.core.campaign.uii.video;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.greedygame.android.R;
import com.greedygame.android.core.campaign.units.FrameConfiguration;
import com.greedygame.android.core.helper.DisplayHelper;
import com.greedygame.android.core.helper.ViewHelper;
import com.greedygame.android.core.utilities.ResourceUtils;
import com.greedygame.android.core.utilities.SizeBoundArrayList;

import java.util.HashSet;

/**
 * Rendering the video by encapsulating video view and its controller together
 */
final class VideoFrame extends RelativeLayout implements PlayerCallback {

    /**
     * Milliseconds each progress-bar animation step runs.
     */
    public static final int PROGRESS_ANIMATION_DURATION = 50;
    public static final float INTERPOLATOR_DEGREE = 1.0f;
    /**
     * ProgressBar property that ObjectAnimator animates through setProgress.
     */
    public static String PROGRESS_PROPERTY_NAME = "progress";
    private FrameConfiguration mFrameConfiguration;

    private UiiVideoView mVideoView;
    private ProgressBar mBufferProgress, mVideoProgress;
    private int mBufferingBackgroundColor;
    /**
     * Positions seen by recent playDuration calls, compared to detect stalled playback.
     */
    private SizeBoundArrayList<Integer> mRecentPositions = new SizeBoundArrayList<>();
    /**
     * Position from the previous playDuration call, used to detect a backward jump.
     */
    private int mPreviousPosition;

    VideoFrame(Context context, FrameConfiguration frameConfiguration) {
        super(context);
        this.mFrameConfiguration = frameConfiguration;
        init();
    }

    private void init() {
        setClickable(true);
        // The order of these calls sets the stacking: the video view is added first, so the
        // spinner and progress bar draw over it.
        addVideoViewProperties();
        addBufferProgress();
        addVideoProgress();
        // Background of the video view while buffering, derived from the style's opacity through
        // the helper's frame-border opacity.
        mBufferingBackgroundColor = DisplayHelper.getOpacityHexColor(DisplayHelper.getFrameBorderOpacity(mFrameConfiguration.getStyle().getOpacity()));

        // Created last because it is given the already built video view and this frame.
        VideoPlayerController videoPlayerController = new VideoPlayerController(getContext(), mVideoView, this, mFrameConfiguration);
        videoPlayerController.requestAds(mFrameConfiguration.getUrl());
    }

    UiiVideoView getVideoView() {
        return mVideoView;
    }

    private void addVideoViewProperties() {
        mVideoView = new UiiVideoView(getContext());
        RelativeLayout.LayoutParams videoViewProperties = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoViewProperties.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        videoViewProperties.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        videoViewProperties.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        videoViewProperties.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mVideoView.setLayoutParams(videoViewProperties);
        ViewHelper.addViewSafe(mVideoView, this);
        // Registered before the activity adds its callback, so this frame hears each event first.
        mVideoView.addPlayerCallback(this);
    }

    private void addVideoProgress() {
        mVideoProgress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        // Zero radii give a plain rectangle, and the ClipDrawable reveals it from the left in
        // proportion to progress over max.
        float[] outerRadius = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
        ShapeDrawable progressDrawable = new ShapeDrawable(new RoundRectShape(outerRadius, null, null));
        int color = ResourceUtils.getColor(getContext(), R.color.gg_red_color);
        progressDrawable.getPaint().setColor(color);
        ClipDrawable progress = new ClipDrawable(progressDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        mVideoProgress.setProgressDrawable(progress);
        // setBackground exists from API 16; older versions fall back to setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mVideoProgress.setBackground(ResourceUtils.getDrawable(getContext(), android.R.drawable.progress_horizontal));
        } else {
            mVideoProgress.setBackgroundDrawable(ResourceUtils.getDrawable(getContext(), android.R.drawable.progress_horizontal));
        }
        int height = getResources().getDimensionPixelSize(R.dimen.gg_video_progress_height);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        relativeLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
        mVideoProgress.setLayoutParams(relativeLayoutParams);
        ViewHelper.addViewSafe(mVideoProgress, this);
        // Hidden until playDuration reports a position of at least one second.
        mVideoProgress.setVisibility(GONE);
    }

    private void addBufferProgress() {
        mBufferProgress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
        // The spinner starts visible and covers the time before the first position report or
        // resume.
        mBufferProgress.setIndeterminate(true);
        int width = getContext().getResources().getDimensionPixelSize(R.dimen.gg_buffer_progress_size);
        RelativeLayout.LayoutParams bufferProgressLayoutParams = new RelativeLayout.LayoutParams(width, width);
        bufferProgressLayoutParams.addRule(CENTER_IN_PARENT);
        mBufferProgress.setLayoutParams(bufferProgressLayoutParams);
        ViewHelper.addViewSafe(mBufferProgress, this);
    }


    @Override
    public void onResume() {
        mBufferProgress.setVisibility(GONE);
    }

    @Override
    public void onCompleted() {
        // Fills the bar to the full duration, since the last animated position may fall short of
        // it.
        mVideoProgress.setProgress(mVideoView.getDuration());
        mBufferProgress.setVisibility(GONE);
    }

    @Override
    public void playDuration(int playingPosition) {
        // playingPosition arrives in whole seconds, so the bar first appears from 1000 ms of
        // playback onward. The values read below are milliseconds from the video view.
        if (mVideoProgress.getVisibility() == GONE && playingPosition > 0) {
            mVideoProgress.setVisibility(VISIBLE);
        }
        // Max and target are both in milliseconds: a 15000 max and a 6000 position show the bar
        // 40% full.
        mVideoProgress.setMax(mVideoView.getDuration());
        ObjectAnimator animator = ObjectAnimator.ofInt(mVideoProgress, PROGRESS_PROPERTY_NAME, mVideoView.getCurrentPosition());
        animator.setDuration(PROGRESS_ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator(INTERPOLATOR_DEGREE));
        animator.start();
        int currentPosition = mVideoView.getCurrentPosition();
        mRecentPositions.add(currentPosition);
        // For example, recent positions 4000 and 4000 give one distinct value, so the spinner
        // shows. 4000 then 4500 give two values and hide it, and a drop from 4500 to 3000 shows it
        // regardless. The very first report also has one distinct value, so the spinner shows
        // then.
        HashSet<Integer> distinctPositions = new HashSet<>(mRecentPositions);
        if (distinctPositions.size() == 1 || currentPosition < mPreviousPosition) {
            mVideoView.setBackgroundColor(mBufferingBackgroundColor);
            mBufferProgress.setVisibility(VISIBLE);
        } else {
            mBufferProgress.setVisibility(GONE);
            // Removes the buffering background.
            mVideoView.setBackgroundColor(Color.TRANSPARENT);
        }
        // Saved for the backward-jump check on the next report.
        mPreviousPosition = currentPosition;
    }

    @Override
    public void onError() {
        // not used
    }

    @Override
    public void onPause() {
        // not used
    }

    @Override
    public void onPlay() {
        // not used
    }

    @Override
    public void onSeek() {
        // not used
    }

    @Override
    public void onSkip() {
        // not used
    }
}
