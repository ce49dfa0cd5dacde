package com.greedygame.android.core.campaign.uii.video;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.View;

import com.greedygame.android.R;
import com.greedygame.android.core.campaign.units.Style;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

/**
 * The start (see README): opens GGVideoActivity under Robolectric as the SDK would, from the
 * values given with -D, then does the device's part: the video buffers for one tick, is
 * prepared, plays tick by tick to the end and completes. Prints what the screen logs.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenVideoAd {

    private static final int DURATION_MILLIS = 5000;

    @Test
    public void open() throws Exception {
        ShadowLog.stream = System.out;
        String url = System.getProperty("gg.url");
        Style style = new Style(Float.parseFloat(System.getProperty("gg.opacity", "0.6")),
                Boolean.parseBoolean(System.getProperty("gg.outsideClose", "false")),
                Style.Orientation.valueOf(System.getProperty("gg.orientation", "ANY")));
        ActivityController<GGVideoActivity> controller =
                GGVideoActivityTest.open(url, style, System.getProperty("gg.unit")).setup();
        GGVideoActivity activity = controller.get();
        VideoFrame frame = GGVideoActivityTest.frameOf(activity);
        ShadowVideoView device = shadowOf(frame.getVideoView());
        int shade = ((ColorDrawable) activity.findViewById(R.id.gg_engagement_frame).getBackground()).getColor();
        System.out.println("Screen open: shade #" + Integer.toHexString(shade) + ", requested orientation "
                + activity.getRequestedOrientation() + ", video " + device.getVideoPath());
        device.setDuration(DURATION_MILLIS);
        // The device's playing position; the view's own seekTo would count as a user's seek.
        Method position = ShadowVideoView.class.getDeclaredMethod("seekTo", int.class);
        position.setAccessible(true);
        MediaPlayer mediaPlayer = null;
        for (int millis = 0; millis < DURATION_MILLIS; millis += VideoPlayerController.TICK_INTERVAL) {
            ShadowLooper.idleMainLooper(VideoPlayerController.TICK_INTERVAL, TimeUnit.MILLISECONDS);
            System.out.println("Tick at position " + millis + " ms: progress bar " + shown(frame.getChildAt(2))
                    + ", spinner " + shown(frame.getChildAt(1)));
            if (mediaPlayer == null) {
                mediaPlayer = GGVideoActivityTest.preparedPlayer(url, DURATION_MILLIS);
                device.getOnPreparedListener().onPrepared(mediaPlayer);
            }
            position.invoke(device, millis + VideoPlayerController.TICK_INTERVAL);
        }
        device.getOnCompletionListener().onCompletion(mediaPlayer);
        System.out.println("Video completed; screen finished: " + activity.isFinishing());
        controller.pause().stop().destroy();
        // The close event goes out on a thread of its own.
        Thread.sleep(1000);
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
