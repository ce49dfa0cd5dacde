/*
 * Robolectric tests of playback on the video screen: each way it closes, the progress bar and
 * buffering spinner driven by the controller's tick, pausing and resuming around a seek, error
 * handling, and how UiiVideoView passes events to its PlayerCallbacks. Time moves only through
 * idle on the main looper, so each TICK_INTERVAL step runs one posted tick and one round of
 * postEvents. The device side is played through the ShadowVideoView and ShadowMediaPlayer
 * listeners, and the helpers come from GGVideoActivityTest.
 */
package com.greedygame.android.core.campaign.uii.video;

import static com.greedygame.android.core.campaign.uii.video.GGVideoActivityTest.URL;
import static com.greedygame.android.core.campaign.uii.video.GGVideoActivityTest.frameOf;
import static com.greedygame.android.core.campaign.uii.video.GGVideoActivityTest.open;
import static com.greedygame.android.core.campaign.uii.video.GGVideoActivityTest.preparedPlayer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ProgressBar;

import com.greedygame.android.R;
import com.greedygame.android.core.campaign.units.Style;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private static final Style STYLE = new Style(0.5f, false, Style.Orientation.ANY);

    /** Writes down each callback it gets. */
    static class Recorder implements PlayerCallback {
        /**
         * Entries keep arrival order, so assertions check both which callbacks came and their
         * sequence.
         */
        final List<String> calls = new ArrayList<>();

        public void onPlay() { calls.add("play"); }
        public void onPause() { calls.add("pause"); }
        public void onResume() { calls.add("resume"); }
        public void onSeek() { calls.add("seek"); }
        public void onSkip() { calls.add("skip"); }
        public void onCompleted() { calls.add("completed"); }
        /**
         * The position arrives in whole seconds, so 2500 ms is recorded as at 2.
         */
        public void playDuration(int duration) { calls.add("at " + duration); }
        public void onError() { calls.add("error"); }
    }

    private static void idle(int millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Opens a fresh activity, runs one way of closing it, and requires both finishing and the
     * fade-out exit animation.
     */
    private static void assertClosedBy(Style style, Consumer<GGVideoActivity> close) {
        GGVideoActivity activity = open(URL, style).setup().get();
        close.accept(activity);
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.gg_fade_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void closesByButtonBackAllowedOutsideTapCompletionAndSkip() {
        assertClosedBy(STYLE, activity -> activity.findViewById(R.id.close).performClick());
        assertClosedBy(STYLE, GGVideoActivity::onBackPressed);
        // The outside tap closes only because this Style sets outsideClose; the refused case below
        // uses STYLE, where it is false.
        assertClosedBy(new Style(0.5f, true, Style.Orientation.ANY),
                activity -> activity.findViewById(R.id.gg_engagement_frame).performClick());
        assertClosedBy(STYLE, activity -> shadowOf(frameOf(activity).getVideoView())
                .getOnCompletionListener().onCompletion(new MediaPlayer()));
        assertClosedBy(STYLE, activity -> frameOf(activity).getVideoView().skip());

        GGVideoActivity refused = open(URL, STYLE).setup().get();
        refused.findViewById(R.id.gg_engagement_frame).performClick();
        assertFalse(refused.isFinishing());
    }

    @Test
    public void showsProgressFromOneSecondAndTheSpinnerWhileThePositionStandsStillOrGoesBack() {
        VideoFrame frame = frameOf(open(URL, STYLE).setup().get());
        UiiVideoView videoView = frame.getVideoView();
        shadowOf(videoView).setDuration(5000);
        View spinner = frame.getChildAt(1);
        ProgressBar bar = (ProgressBar) frame.getChildAt(2);

        // After one tick at position 0 the bar stays gone and the spinner shows, as nothing has
        // played yet.
        idle(VideoPlayerController.TICK_INTERVAL);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, spinner.getVisibility());

        // 1500 ms is past one second, so the next tick shows the bar with max set to the 5000 ms
        // duration and hides the spinner.
        videoView.seekTo(1500);
        idle(VideoPlayerController.TICK_INTERVAL);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(5000, bar.getMax());
        assertEquals(View.GONE, spinner.getVisibility());

        // Two ticks with no seek leave the position at 1500, and a position that stands still
        // brings the spinner back.
        idle(2 * VideoPlayerController.TICK_INTERVAL);
        assertEquals(View.VISIBLE, spinner.getVisibility());

        videoView.seekTo(2500);
        idle(VideoPlayerController.TICK_INTERVAL);
        assertEquals(View.GONE, spinner.getVisibility());

        // Moving back from 2500 to 2000 counts as stalled too, so the spinner shows again.
        videoView.seekTo(2000);
        idle(VideoPlayerController.TICK_INTERVAL);
        assertEquals(View.VISIBLE, spinner.getVisibility());

        shadowOf(videoView).getOnCompletionListener().onCompletion(new MediaPlayer());
        // Completion fills the bar to its 5000 max whatever the last tick showed.
        assertEquals(5000, bar.getProgress());
    }

    @Test
    public void pausesWithTheScreenAndPlaysAgainOnceTheSeekBackCompletes() throws Exception {
        ActivityController<GGVideoActivity> controller = open(URL, STYLE).setup();
        UiiVideoView videoView = frameOf(controller.get()).getVideoView();
        MediaPlayer mediaPlayer = preparedPlayer(URL, 5000);
        shadowOf(videoView).getOnPreparedListener().onPrepared(mediaPlayer);
        videoView.seekTo(3000);
        Recorder recorder = new Recorder();
        videoView.addPlayerCallback(recorder);

        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(videoView).getCurrentVideoState());
        controller.resume();
        // Resuming does not play at once; playback restarts only when the player's seek-complete
        // listener fires.
        assertFalse(videoView.isPlaying());
        shadowOf(mediaPlayer).invokeSeekCompleteListener();
        assertTrue(videoView.isPlaying());
        // onSeek arrives only after SEEK_LISTENER_DELAY, which is why seek comes last in the list.
        idle(videoView.SEEK_LISTENER_DELAY);
        assertEquals(List.of("pause", "resume", "seek"), recorder.calls);

        // A pause during the wait after a seek pauses again, and onSeek still comes.
        videoView.seekTo(1000);
        shadowOf(mediaPlayer).invokeSeekCompleteListener();
        // Pausing inside that delay keeps the view paused when the delayed onSeek runs.
        videoView.pause();
        recorder.calls.clear();
        idle(videoView.SEEK_LISTENER_DELAY);
        assertFalse(videoView.isPlaying());
        assertEquals(List.of("pause", "seek"), recorder.calls);
    }

    @Test
    public void showsTheErrorFrameOnAPlayerErrorButAbsorbsCode38() {
        VideoFrame frame = frameOf(open(URL, STYLE).setup().get());
        UiiVideoView videoView = frame.getVideoView();
        int children = frame.getChildCount();
        MediaPlayer.OnErrorListener player = shadowOf(videoView).getOnErrorListener();

        // Code -38 is reported as handled and leaves both the frame's children and playback
        // untouched.
        assertTrue(player.onError(new MediaPlayer(), -38, 0));
        assertEquals(children, frame.getChildCount());
        assertTrue(videoView.isPlaying());

        // Any other code adds exactly one child, the error frame.
        player.onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(children + 1, frame.getChildCount());

        // An empty URL reaches the same error frame through the posted error call, and nothing
        // plays.
        VideoFrame noUrl = frameOf(open("", STYLE).setup().get());
        assertEquals(children + 1, noUrl.getChildCount());
        assertFalse(noUrl.getVideoView().isPlaying());
    }

    @Test
    public void tellsEachCallbackOnceUntilItIsRemoved() {
        UiiVideoView videoView = frameOf(open(URL, STYLE).setup().get()).getVideoView();
        Recorder recorder = new Recorder();
        videoView.addPlayerCallback(recorder);
        // Adding the same recorder twice must still yield one entry per event.
        videoView.addPlayerCallback(recorder);

        videoView.start();
        videoView.pause();
        videoView.play();
        videoView.seekTo(2500);
        videoView.postEvents();
        videoView.stopPlayback();
        videoView.start();
        shadowOf(videoView).getOnCompletionListener().onCompletion(new MediaPlayer());
        videoView.play();
        videoView.error();
        videoView.skip();
        // The first start records nothing, play after pause is a resume, seekTo adds nothing
        // because no seek completion fires, and start after stopPlayback and play after completion
        // both count as play.
        assertEquals(List.of("pause", "resume", "at 2", "play", "completed", "play", "error", "skip"),
                recorder.calls);

        videoView.removePlayerCallback(recorder);
        videoView.skip();
        // After removal the skip adds nothing, so the count stays at the eight entries above.
        assertEquals(8, recorder.calls.size());
    }
}
