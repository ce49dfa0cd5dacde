/*
 * Hosts a full-screen video ad in an activity: onCreate reads a FrameConfiguration and a unit id
 * from the intent extras, styles the window from the configuration's Style, builds a VideoFrame
 * and attaches a player callback to its UiiVideoView. onPause pauses the video and saves its
 * position, and onResume seeks back to it. The player callback closes the activity when the video
 * is skipped or completes, and lays an error view over the frame on error. An open event is
 * reported at creation and a close event at destruction, except when the activity is re-created
 * from saved state, in which case it finishes at once.
 */
package com.greedygame.android.core.campaign.uii.video;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.greedygame.android.R;
import com.greedygame.android.core.campaign.units.FrameConfiguration;
import com.greedygame.android.core.campaign.units.Style;
import com.greedygame.android.core.helper.DisplayHelper;
import com.greedygame.android.core.helper.ViewHelper;
import com.greedygame.android.core.logger.Logger;
import com.greedygame.android.core.network.RequestConstants;
import com.greedygame.android.core.network.requests.EventRequest;

public class GGVideoActivity extends Activity {

    private static final String TAG = "GGUiiAc";

    private FrameLayout mContainer;
    /**
     * Container size in pixels, written on each window focus change and read through getHeight and
     * getWidth. Both stay -1 until the first focus change, and because they are static all
     * instances share them.
     */
    static int height = -1, width = -1;
    private FrameConfiguration mFrameConfiguration;
    private RelativeLayout mUiiFrame;

    private String mUnitID;
    /**
     * Set when onCreate finishes early on re-creation, so onDestroy skips the close event and the
     * callback removal for views that were never built.
     */
    private boolean mFinishedOnRestart = false;
    private VideoFrame mVideoFrame;
    private UiiVideoView mVideoView;
    /**
     * Playback position in milliseconds saved in onPause; 0 means onResume does not seek.
     */
    private int mSavedVideoPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // if App is closed after onCreate is called once
        if (savedInstanceState != null && savedInstanceState.containsKey("restart")) {
            // The "restart" key is written by onSaveInstanceState, so a re-created instance
            // finishes without building any views.
            finishActivity();
            mFinishedOnRestart = true;
            return;
        }
        setContentView(R.layout.gg_uii_layout);
        // Touches outside the window finish the activity; taps on the frame itself go to the
        // listener set below.
        setFinishOnTouchOutside(true);
        overridePendingTransition(R.anim.gg_fade_in, 0);
        mUiiFrame = findViewById(R.id.gg_engagement_frame);
        mContainer = findViewById(R.id.gg_container);

        ImageView close_player = findViewById(R.id.close);
        close_player.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishActivity();
            }
        });

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mFrameConfiguration = (FrameConfiguration) bundle.getSerializable("frames");
            mUnitID = bundle.getString("id");
            // Styling runs only when extras exist, because each of these steps reads
            // mFrameConfiguration.
            changeOpacity();
            setFullScreen();
            changeOrientation();
        }

        mUiiFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes only when the style enables outside-close; otherwise the tap has no
                // effect.
                if (mFrameConfiguration.getStyle().isOutsideClose()) {
                    Logger.d(TAG, "Finishing activity by close button");
                    finishActivity();
                }
            }
        });
        reportFloatAdEvents(RequestConstants.EventType.GG_ADOPEN, mUnitID);
        // The VideoFrame creates the UiiVideoView, so the callback can only be attached after
        // this. The frame registers itself first, so it hears each event before the activity does.
        mVideoFrame = new VideoFrame(this, mFrameConfiguration);
        mVideoView = mVideoFrame.getVideoView();
        ViewHelper.generateViewId(mVideoFrame);
        mVideoView.addPlayerCallback(mPlayerCallback);
        mContainer.addView(mVideoFrame);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Marker read back in onCreate; only the presence of the key is checked, never its value.
        outState.putString("restart", "oncreatealreadycalled");
        super.onSaveInstanceState(outState);
    }

    public static int getHeight() {
        return height;
    }

    public static int getWidth() {
        return width;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Records the container size so that other code can read it through the static getters.
        height = mContainer.getHeight();
        width = mContainer.getWidth();
    }


    private void changeOpacity() {
        Style style = mFrameConfiguration.getStyle();
        mUiiFrame.setBackgroundColor(DisplayHelper.getOpacityHexColor(style.getOpacity()));
    }

    private void setFullScreen() {
        Window window = getWindow();
        if (window != null) {
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // The window fills the screen, and its dim is fully transparent: FLAG_DIM_BEHIND is on
            // but the dim amount is 0.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setDimAmount(0);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            Logger.d(TAG, "[ERROR] getWindow method returned null");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!mFinishedOnRestart) {
            reportFloatAdEvents(RequestConstants.EventType.GG_ADCLOSE, mUnitID);
            mVideoView.removePlayerCallback(mPlayerCallback);
        }
    }

    /**
     * Builds one EventRequest of the given type, tags it with the activity's simple class name and
     * the unit id, and submits it. It is used for the open and close events.
     */
    private void reportFloatAdEvents(RequestConstants.EventType event_type, String unitId) {
        Logger.d(TAG, "Recording event: " + event_type + " with unitId = " + unitId);
        EventRequest eventRequest = new EventRequest(event_type);
        eventRequest.addParams("activity", GGVideoActivity.class.getSimpleName());
        eventRequest.setUnitID(unitId);
        eventRequest.submit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The immersive, full-screen flags and the background opacity are reapplied on every
        // resume.
        mUiiFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        changeOpacity();
        // For example, a pause at 12000 ms is followed here by seekTo(12000). UiiVideoView.seekTo
        // clears its paused flag, so playback restarts once the seek completes.
        if (mVideoView != null && mSavedVideoPosition != 0) {
            mVideoView.seekTo(mSavedVideoPosition);
            Logger.d(TAG, "Video seek to " + mSavedVideoPosition);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView != null) {
            mVideoView.pause();
            // Read after pause() so the stored value is where playback stopped.
            mSavedVideoPosition = mVideoView.getCurrentPosition();
            Logger.d(TAG, "Video paused at " + mSavedVideoPosition);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Refreshes the helper's stored display metrics for the new configuration.
        DisplayHelper.saveMetrics(this);
    }

    private void changeOrientation() {
        Style style = mFrameConfiguration.getStyle();
        // An explicit PORT or LAND locks to that orientation in either sensor direction. Any other
        // value locks to the orientation the device is in now, and an undefined current
        // orientation leaves the request unchanged.
        if (style.getOrientation() == Style.Orientation.PORT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (style.getOrientation() == Style.Orientation.LAND) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            switch (getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes with the same fade-out as the close button.
        finishActivity();
    }

    public void finishActivity() {
        finish();
        // Follows finish() directly so the exit animation applies to this finish.
        overridePendingTransition(0, R.anim.gg_fade_out);
    }

    /**
     * Registered on the video view in onCreate and removed in onDestroy; only skip, completion and
     * error have any effect here.
     */
    private PlayerCallback mPlayerCallback = new PlayerCallback() {
        @Override
        public void onPlay() { /* ignored */ }

        @Override
        public void onPause() { /* ignored */ }

        @Override
        public void onResume() { /* ignored */ }

        @Override
        public void onSeek() { /* ignored */ }

        @Override
        public void onSkip() {
            finishActivity();
        }

        @Override
        public void onCompleted() {
            finishActivity();
        }

        @Override
        public void playDuration(int duration) { /* ignored */ }

        @Override
        public void onError() {
            // Inflated with no parent, then added to fill the whole VideoFrame so it covers the
            // video.
            View errorView = LayoutInflater.from(getApplication()).inflate(R.layout.gg_error_frame, null);
            mVideoFrame.addView(errorView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    };
}
