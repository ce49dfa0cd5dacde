/*
 * Wraps the platform VideoView so that playback events reach a list of PlayerCallback listeners.
 * It installs its own prepared, completion and error listeners on the superclass, and its public
 * setters for completion and error listeners do nothing, so callers register through
 * addPlayerCallback instead. A PlaybackState field keeps the previous state so that start can
 * report a first play or a resume. An isPaused flag, set by pause and cleared by seekTo, decides
 * whether preparing or a finished seek may start playback. postEvents, skip and error pass
 * position reports, skips and errors from outside on to the callbacks.
 */
package com.greedygame.android.core.campaign.uii.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import com.greedygame.android.core.logger.Logger;

import java.util.ArrayList;
import java.util.List;

final class UiiVideoView extends VideoView implements VideoPlayer {

    private static final String TAG = "UiVView";
    /**
     * Error code handled apart in the error listener: it is logged and swallowed without a state
     * change or any callback.
     */
    private static final int MEDIA_PLAYER_NOT_FOUND_EXCEPTION = -38;
    /**
     * Divisor that turns millisecond positions into whole seconds for playDuration.
     */
    public static final int MILLIS_TO_SECONDS = 1000;

    private final List<PlayerCallback> mVideoPlayerCallbacks;
    private PlaybackState mPlaybackState;
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    /**
     * True after pause() until the next seekTo(); read by the prepared and seek-complete
     * listeners.
     */
    private boolean isPaused;

    public final int SEEK_LISTENER_DELAY = 500;

    UiiVideoView(Context context) {
        super(context);

        mVideoPlayerCallbacks = new ArrayList<>();
        // Attached to the MediaPlayer only once it is prepared. After a seek it restarts playback
        // unless the view is paused, then waits SEEK_LISTENER_DELAY ms before notifying onSeek.
        mOnSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                Logger.d(TAG, "Seek completed");
                if (isPaused) {
                    Logger.d(TAG, "Video is currently paused. Video will not be played");
                    return;
                }
                start();
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If pause() was called during the delay, the pause is applied again
                        // before the listeners hear of the seek.
                        if (isPaused) {
                            Logger.d(TAG, "Video is paused after waiting for the delay");
                            pause();
                        }
                        for (PlayerCallback callback : mVideoPlayerCallbacks) {
                            callback.onSeek();
                        }
                    }
                }, SEEK_LISTENER_DELAY);
            }
        };
        init();
    }

    private void init() {
        mPlaybackState = PlaybackState.INITIALIZED;
        // The super setters are used because this class's own overrides of them discard the
        // listener.
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The player is reset and given the surface again, then marked COMPLETED so that a
                // later start() reports onPlay rather than onResume.
                mp.reset();
                mp.setDisplay(getHolder());
                mPlaybackState = PlaybackState.COMPLETED;
                for (PlayerCallback callback : mVideoPlayerCallbacks) {
                    callback.onCompleted();
                }
            }
        });
        super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        Logger.d(TAG, "[ERROR] Video stopped, Server DIED. Instantiate new media server instance.");
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        Logger.d(TAG, "[ERROR] Video stopped, Unknown error");
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        Logger.d(TAG, "[ERROR] Video stopped, Media not supported.");
                        break;
                    case MEDIA_PLAYER_NOT_FOUND_EXCEPTION:
                        Logger.d(TAG, "[ERROR] Media player not available.");
                        // Returns before the state change and the callbacks, so this code never
                        // reaches onError listeners.
                        return true;
                }
                // Any other code, listed or not, marks playback STOPPED and notifies every
                // callback. Returning true tells MediaPlayer the error was handled, so no
                // completion callback follows.
                mPlaybackState = PlaybackState.STOPPED;
                for (PlayerCallback callback : mVideoPlayerCallbacks) {
                    callback.onError();
                }
                return true;
            }
        });
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Logger.d(TAG, "Video player prepared");
                // A pause before preparation keeps the video from starting on its own.
                if (isPaused) {
                    Logger.d(TAG, "VideoView paused before preparing. So not starting the MediaPlayer");
                } else {
                    mp.start();
                }
                mp.setOnSeekCompleteListener(mOnSeekCompleteListener);
            }
        });
    }

    @Override
    public void play() {
        start();
    }


    @Override
    public void seekTo(int milliseconds) {
        // Because isPaused is cleared here, the seek-complete listener resumes playback even if
        // the view was paused before the seek.
        super.seekTo(milliseconds);
        Logger.d(TAG, "Video seekTo " + milliseconds);
        isPaused = false;
    }

    @Override
    public void postEvents() {
        for (PlayerCallback playerCallback : mVideoPlayerCallbacks) {
            // Reports whole seconds: 2500 ms becomes 2 and 800 ms becomes 0.
            playerCallback.playDuration(getCurrentPosition() / MILLIS_TO_SECONDS);
        }
    }

    @Override
    public void error() {
        // Playback is stopped first, so the state is STOPPED before the callbacks run.
        stopPlayback();
        for (PlayerCallback playerCallback : mVideoPlayerCallbacks) {
            playerCallback.onError();
        }
    }

    @Override
    public void skip() {
        // Only notifies the callbacks; playback is left as it is.
        for (PlayerCallback playerCallback : mVideoPlayerCallbacks) {
            playerCallback.onSkip();
        }
    }

    @Override
    public void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        Logger.d(TAG, "Video play uri: " + uri);
    }

    @Override
    public synchronized void start() {
        super.start();
        // The state before this call chooses the event. INITIALIZED, STOPPED or COMPLETED give
        // onPlay and PAUSED gives onResume. PLAYING, for example when the seek listener calls
        // start() during playback, only logs.
        PlaybackState oldPlaybackState = mPlaybackState;
        /* This is here because original VideoView does not keep MediaPlayer Instance and hence
        we cant differentiate PAUSE vs RESUME.*/
        mPlaybackState = PlaybackState.PLAYING;
        switch (oldPlaybackState) {
            case INITIALIZED:
            case STOPPED:
            case COMPLETED:
                for (PlayerCallback playerCallback : mVideoPlayerCallbacks) {
                    playerCallback.onPlay();
                }
                break;
            case PAUSED:
                for (PlayerCallback playerCallback : mVideoPlayerCallbacks) {
                    playerCallback.onResume();
                }
                break;
            default:
                Logger.d(TAG, "Video already playing. start ignoring");
                break;
        }
    }

    @Override
    public synchronized void pause() {
        super.pause();
        Logger.d(TAG, "Video paused");
        // isPaused blocks the automatic start on prepare and after seeks until seekTo clears it.
        isPaused = true;
        mPlaybackState = PlaybackState.PAUSED;
        for (PlayerCallback playerCallback : mVideoPlayerCallbacks) {
            playerCallback.onPause();
        }
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
        Logger.d(TAG, "Video stop playback");
        mPlaybackState = PlaybackState.STOPPED;
    }

    @Override
    public void setVideoPath(String path) {
        super.setVideoPath(path);
        Logger.d(TAG, "Video play path: " + path);
    }

    @Override
    public synchronized void addPlayerCallback(PlayerCallback playerCallback) {
        Logger.d(TAG, "Added player callback");
        // Each callback is kept at most once, and callbacks are notified in the order they were
        // added.
        if (!mVideoPlayerCallbacks.contains(playerCallback)) {
            mVideoPlayerCallbacks.add(playerCallback);
        }
    }

    @Override
    public synchronized void removePlayerCallback(PlayerCallback playerCallback) {
        Logger.d(TAG, "Removed player callback");
        List<PlayerCallback> removedList = new ArrayList<>();
        removedList.add(playerCallback);
        // removeAll drops every element equal to the given callback; removing an unregistered
        // callback changes nothing.
        mVideoPlayerCallbacks.removeAll(removedList);
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        // This API is never allowed as SDK is responsible to fire all the registered callbacks
        // using PlayerCallback interface
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        // This API is never allowed as SDK is responsible to fire all the registered callbacks
        // using PlayerCallback interface
    }

    /**
     * Used only to tell start() which event to fire. start() sets PLAYING, and pause,
     * stopPlayback, completion or an error moves the state away from it.
     */
    private enum PlaybackState {
        INITIALIZED, STOPPED, PAUSED, PLAYING, COMPLETED
    }
}
