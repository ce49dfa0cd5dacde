/*
 * Robolectric tests of GGVideoActivity. Each test builds the activity from an intent that carries
 * one FrameConfiguration and a unit id, drives its lifecycle through an ActivityController, and
 * checks the shade color, the video path and playback, the orientation lock, the open and close
 * events posted to a local HTTP server, the silent finish of a restored instance, and the window
 * size and saved metrics. The static helpers open, preparedPlayer and frameOf are shared with the
 * other tests in this package.
 */
package com.greedygame.android.core.campaign.uii.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.greedygame.android.R;
import com.greedygame.android.core.campaign.units.FrameConfiguration;
import com.greedygame.android.core.campaign.units.Style;
import com.greedygame.android.core.helper.DisplayHelper;
import com.greedygame.android.core.network.RequestConstants;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GGVideoActivityTest {

    static final String URL = "http://127.0.0.1/ad.mp4";

    /**
     * Uses unit-1 as the unit id, which the event body assertions below expect.
     */
    static ActivityController<GGVideoActivity> open(String url, Style style) {
        return open(url, style, "unit-1");
    }

    static ActivityController<GGVideoActivity> open(String url, Style style, String unitId) {
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .setClassName("com.greedygame.android", GGVideoActivity.class.getName())
                .putExtra("frames", new FrameConfiguration(url, style))
                .putExtra("id", unitId);
        // Returns an unstarted controller; callers pick how far to drive it, for example setup
        // runs create through resume.
        return Robolectric.buildActivity(GGVideoActivity.class, intent);
    }

    /**
     * The device's part: a media player prepared with the video at url, as the view hands it to
     * its prepared listener.
     */
    static MediaPlayer preparedPlayer(String url, int durationMillis) throws IOException {
        // Registering media info for this URL lets the shadow player accept setDataSource and
        // prepare; durationMillis is the reported duration and 0 the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(url);
        mediaPlayer.prepare();
        return mediaPlayer;
    }

    static VideoFrame frameOf(GGVideoActivity activity) {
        // Relies on the VideoFrame being the first child of gg_container.
        return (VideoFrame) ((FrameLayout) activity.findViewById(R.id.gg_container)).getChildAt(0);
    }

    @Test
    public void opensTheVideoShadedAndPlaysItOncePrepared() throws IOException {
        GGVideoActivity activity = open(URL, new Style(0.5f, false, Style.Orientation.ANY)).setup().get();
        View frame = activity.findViewById(R.id.gg_engagement_frame);
        // Opacity 0.5 gives black at alpha Math.round(127.5), which is 128.
        assertEquals(DisplayHelper.getOpacityHexColor(0.5f), ((ColorDrawable) frame.getBackground()).getColor());
        UiiVideoView videoView = frameOf(activity).getVideoView();
        ShadowVideoView shadow = shadowOf(videoView);
        assertEquals(URL, shadow.getVideoPath());
        // The shadow view counts as playing once start is asked for, while the prepared media
        // player itself only starts when the prepared listener runs.
        assertTrue(videoView.isPlaying());
        MediaPlayer mediaPlayer = preparedPlayer(URL, 5000);
        assertFalse(mediaPlayer.isPlaying());
        shadow.getOnPreparedListener().onPrepared(mediaPlayer);
        assertTrue(mediaPlayer.isPlaying());
    }

    @Test
    public void locksTheOrientationByTheStyle() {
        // PORT maps to sensor portrait and LAND to sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
                open(URL, new Style(0, false, Style.Orientation.PORT)).setup().get().getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                open(URL, new Style(0, false, Style.Orientation.LAND)).setup().get().getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "land")
    public void anyOtherOrientationKeepsTheCurrentAxis() {
        // ANY keeps the axis the device is on, so under the land qualifier it locks to sensor
        // landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                open(URL, new Style(0, false, Style.Orientation.ANY)).setup().get().getRequestedOrientation());
    }

    @Test
    public void reportsOpenAndCloseButARestoredInstanceFinishesSilently() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is then written into the event URL
        // property that submit reads.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                events.add(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty(RequestConstants.EVENT_URL_PROPERTY,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/event");
        try {
            open(URL, new Style(0, false, Style.Orientation.ANY)).setup().pause().stop().destroy();
            // The fields come out as event, activity, unit_id, so the activity param is added
            // before the unit id is set; poll waits because each event is sent on its own thread.
            assertEquals("event=GG_ADOPEN&activity=GGVideoActivity&unit_id=unit-1", events.poll(5, TimeUnit.SECONDS));
            assertEquals("event=GG_ADCLOSE&activity=GGVideoActivity&unit_id=unit-1", events.poll(5, TimeUnit.SECONDS));

            Bundle saved = new Bundle();
            // A saved state with this restart entry makes the activity finish in create without
            // building its layout.
            saved.putString("restart", "oncreatealreadycalled");
            ActivityController<GGVideoActivity> restored = open(URL, new Style(0, false, Style.Orientation.ANY));
            GGVideoActivity activity = restored.create(saved).get();
            assertTrue(activity.isFinishing());
            assertNull(activity.findViewById(R.id.gg_container));
            restored.destroy();
            // Waits one second to show that neither an open nor a close event was posted for the
            // restored instance.
            assertNull(events.poll(1, TimeUnit.SECONDS));
        } finally {
            // Cleared in finally so later tests use the default event URL even if an assertion
            // fails.
            System.clearProperty(RequestConstants.EVENT_URL_PROPERTY);
            server.stop(0);
        }
    }

    @Test
    public void knowsItsWindowSizeAndSavesMetricsOnAConfigurationChange() {
        ActivityController<GGVideoActivity> controller = open(URL, new Style(0, false, Style.Orientation.ANY)).setup();
        // Sizes are checked after window focus, when the container has a laid-out width above
        // zero.
        controller.windowFocusChanged(true);
        View container = controller.get().findViewById(R.id.gg_container);
        assertTrue(container.getWidth() > 0);
        assertEquals(container.getWidth(), GGVideoActivity.getWidth());
        assertEquals(container.getHeight(), GGVideoActivity.getHeight());

        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        GGVideoActivity before = controller.get();
        controller.configurationChange(landscape);
        // The same instance shows the change was handled in place rather than by recreating the
        // activity.
        assertSame(before, controller.get());
        assertNotNull(DisplayHelper.getMetrics());
    }
}
