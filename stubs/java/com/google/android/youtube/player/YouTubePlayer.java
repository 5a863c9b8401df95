// Stand-in for the YouTube Android Player API's YouTubePlayer interface (no registry serves that
// library), with the members PlayerFragment calls or implements. StandInPlayer implements it.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    int FULLSCREEN_FLAG_CUSTOM_LAYOUT = 8;

    interface Provider {
        void initialize(String key, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }

    /**
     * Only two styles here, unlike the YouTube Android Player API, whose PlayerStyle also has
     * MINIMAL.
     */
    enum PlayerStyle {
        DEFAULT,
        CHROMELESS
    }

    /**
     * Only two reasons here, unlike the YouTube Android Player API, whose ErrorReason has many
     * more, such as NETWORK_ERROR and INTERNAL_ERROR.
     */
    enum ErrorReason {
        NOT_PLAYABLE,
        UNAUTHORIZED_OVERLAY
    }

    void setPlayerStyle(PlayerStyle style);

    void addFullscreenControlFlag(int flag);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setPlaybackEventListener(PlaybackEventListener listener);

    void setOnFullscreenListener(OnFullscreenListener listener);

    void loadVideo(String videoId);

    void play();

    void pause();

    boolean isPlaying();

    int getCurrentTimeMillis();

    int getDurationMillis();

    void seekToMillis(int millis);

    void setFullscreen(boolean fullscreen);

    void release();
}
