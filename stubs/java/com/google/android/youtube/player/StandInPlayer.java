// Stand-in for the player behind the YouTube Android Player API's YouTubePlayer (no registry serves
// that library). Nothing is fetched or rendered: a loaded video plays for DURATION_MS, its position
// following the main looper's clock (SystemClock.uptimeMillis), and every report is posted to the
// main looper. A released player throws IllegalStateException from every method but release.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

final class StandInPlayer implements YouTubePlayer {
    static final int DURATION_MS = 60 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerStateChangeListener stateListener;
    private PlaybackEventListener playbackListener;
    private OnFullscreenListener fullscreenListener;

    // Recorded only; nothing is drawn.
    PlayerStyle style = PlayerStyle.DEFAULT;
    int fullscreenFlags;
    boolean fullscreen;

    private int loadCount;      // a pending report of an earlier loadVideo is dropped
    private boolean loaded;     // the current video's onLoaded has been reported
    private boolean playing;
    private int position;       // ms; while playing, the position at playStart
    private long playStart;
    private boolean released;

    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            position = DURATION_MS;
            playing = false;
            if (stateListener != null) {
                stateListener.onVideoEnded();
            }
        }
    };

    private void checkLive() {
        if (released) {
            throw new IllegalStateException("This YouTubePlayer has been released");
        }
    }

    @Override
    public void setPlayerStyle(PlayerStyle style) {
        checkLive();
        this.style = style;
    }

    @Override
    public void addFullscreenControlFlag(int flag) {
        checkLive();
        fullscreenFlags |= flag;
    }

    @Override
    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        checkLive();
        stateListener = listener;
    }

    @Override
    public void setPlaybackEventListener(PlaybackEventListener listener) {
        checkLive();
        playbackListener = listener;
    }

    @Override
    public void setOnFullscreenListener(OnFullscreenListener listener) {
        checkLive();
        fullscreenListener = listener;
    }

    /** Reports onLoading, onLoaded, onVideoStarted and onPlaying; an empty id reports NOT_PLAYABLE. */
    @Override
    public void loadVideo(final String videoId) {
        checkLive();
        playing = false;
        handler.removeCallbacks(end);
        loaded = false;
        position = 0;
        final int load = ++loadCount;
        postForLoad(load, () -> {
            if (stateListener != null) stateListener.onLoading();
        });
        if (TextUtils.isEmpty(videoId)) {
            postForLoad(load, () -> {
                if (stateListener != null) stateListener.onError(ErrorReason.NOT_PLAYABLE);
            });
            return;
        }
        postForLoad(load, () -> {
            loaded = true;
            if (stateListener != null) stateListener.onLoaded(videoId);
        });
        postForLoad(load, () -> {
            if (stateListener != null) stateListener.onVideoStarted();
        });
        postForLoad(load, this::start);
    }

    private void postForLoad(final int load, final Runnable report) {
        handler.post(() -> {
            if (load == loadCount) report.run();
        });
    }

    private void start() {
        if (playing) return;
        playing = true;
        playStart = SystemClock.uptimeMillis();
        handler.postDelayed(end, DURATION_MS - position);
        handler.post(() -> {
            if (playbackListener != null) playbackListener.onPlaying();
        });
    }

    /** Resumes a loaded video; at its end it starts over. */
    @Override
    public void play() {
        checkLive();
        if (!loaded || playing) return;
        if (position >= DURATION_MS) position = 0;
        start();
    }

    @Override
    public void pause() {
        checkLive();
        if (!playing) return;
        position = getCurrentTimeMillis();
        playing = false;
        handler.removeCallbacks(end);
        handler.post(() -> {
            if (playbackListener != null) playbackListener.onPaused();
        });
    }

    @Override
    public boolean isPlaying() {
        checkLive();
        return playing;
    }

    @Override
    public int getCurrentTimeMillis() {
        checkLive();
        if (!playing) return position;
        return (int) Math.min(DURATION_MS, position + SystemClock.uptimeMillis() - playStart);
    }

    @Override
    public int getDurationMillis() {
        checkLive();
        return loaded ? DURATION_MS : 0;
    }

    @Override
    public void seekToMillis(int millis) {
        checkLive();
        if (!loaded) return;
        final int to = Math.max(0, Math.min(DURATION_MS, millis));
        position = to;
        if (playing) {
            playStart = SystemClock.uptimeMillis();
            handler.removeCallbacks(end);
            handler.postDelayed(end, DURATION_MS - to);
        }
        handler.post(() -> {
            if (playbackListener != null) playbackListener.onSeekTo(to);
        });
    }

    @Override
    public void setFullscreen(final boolean fullscreen) {
        checkLive();
        this.fullscreen = fullscreen;
        handler.post(() -> {
            if (fullscreenListener != null) fullscreenListener.onFullscreen(fullscreen);
        });
    }

    /** Stops playback and drops every pending report and listener; calling it again does nothing. */
    @Override
    public void release() {
        released = true;
        playing = false;
        handler.removeCallbacksAndMessages(null);
        stateListener = null;
        playbackListener = null;
        fullscreenListener = null;
    }
}
