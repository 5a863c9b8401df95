/*
 * Embeds a YouTube player in this fragment's layout and forwards its events to a single
 * PlayerFragmentListener supplied through setListener. initView swaps a
 * YouTubePlayerSupportFragment into the layout and initializes it; on success the player is stored
 * and the state, playback and fullscreen listeners are attached. The host then drives playback
 * through startPlay, playVideo, pauseVideo, onSeekMoved and the button methods, while the runnable
 * posted on playerHandler reports the position every 100 ms during playback. When a video is
 * NOT_PLAYABLE, checkPlayer loads a probe video and the checkPlayer flag routes the next onLoaded
 * or error into a recovery path.
 */
package io.tm.k.stream.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import io.tm.k.stream.R;
import io.tm.k.stream.base.BaseFragment;
import io.tm.k.stream.common.LogUtil;

public class PlayerFragment extends BaseFragment {
    YouTubePlayerSupportFragment youtubeFragment;
    YouTubePlayer player;
    /**
     * Created in initView; the playback callbacks dereference it without a check, so initView must
     * run before any playback event arrives.
     */
    Handler playerHandler = null;
    boolean isFullScreen = false;
    /**
     * Last id passed to startPlay, reloaded by the recovery paths; an empty value means nothing is
     * pending, which stops a second probe.
     */
    String videoId = "";
    /**
     * True only from checkPlayer() until the next onLoaded or NOT_PLAYABLE error, both of which
     * clear it first.
     */
    private boolean checkPlayer = false;
    PlayerFragmentListener listener;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_player;
    }

    public interface PlayerFragmentListener {
        void setVideoControl(boolean isPlay);
        /**
         * isForce is true only from onSeekMoved while paused; the periodic runnable and onLoaded
         * pass false.
         */
        void setVideoTime(long time, long total, boolean isForce);

        void onVideoLoaded(String videoId);

        void onVideoEnded();

        void onVideoPaused();

        void onFullScreened(boolean isFullScreen);

        void onClickedPlayerLayout();

        void onVideoLoadFail(String videoId);
    }

    YouTubePlayer.PlayerStateChangeListener playerStateChangeListener = new YouTubePlayer.PlayerStateChangeListener() {
        @Override
        public void onLoading() {

        }

        @Override
        public void onLoaded(String s) {
            // The probe video loaded, so the player works and the requested video is at fault: it
            // is reloaded and reported as failed, with temp holding the id because videoId is
            // cleared to "" here.
            if(checkPlayer) {
                checkPlayer = false;
                String temp = videoId;
                if(player != null) {
                    player.loadVideo(videoId);
                    videoId = "";
                }
                if(listener != null) {
                    listener.onVideoLoadFail(temp);
                }
            }
            else {
                // Normal load: reports the loaded id plus the starting position and duration, in
                // milliseconds.
                if (PlayerFragment.this.listener != null) {
                    PlayerFragment.this.listener.onVideoLoaded(s);
                    PlayerFragment.this.listener.setVideoTime(player.getCurrentTimeMillis(), player.getDurationMillis(), false);
                }
            }
        }

        @Override
        public void onAdStarted() {

        }

        @Override
        public void onVideoStarted() {

        }

        @Override
        public void onVideoEnded() {
            if(PlayerFragment.this.listener != null) {
                PlayerFragment.this.listener.onVideoEnded();
            }
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason errorReason) {
            LogUtil.log("Browser YOUTUBE ERROR "+errorReason.name());
			// Trace: startPlay("A") fails, so videoId is non-empty and a probe starts; the probe
			// loads, "A" is reloaded, videoId becomes "" and onVideoLoadFail("A") fires. If "A"
			// fails again, checkPlayer is false and videoId is empty, so no further probe runs. If
			// instead the probe itself fails, the player is released and reinitialized with
			// DEFAULT style, re-attaching all three listeners, then loads videoId.
			if(errorReason == YouTubePlayer.ErrorReason.NOT_PLAYABLE) {
			    if(checkPlayer) {
			        checkPlayer = false;
			        player.release();
                    youtubeFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
                        @Override
                        public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean b) {
                            player = youTubePlayer;
                            player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                            player.setPlayerStateChangeListener(playerStateChangeListener);
                            player.setPlaybackEventListener(playbackEventListener);
                            player.setOnFullscreenListener(onFullscreenListener);
                            player.loadVideo(videoId);
                        }

                        @Override
                        public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {

                        }
                    });
                }
                else if(TextUtils.isEmpty(videoId) == false) {
                    checkPlayer();
                }
            }
			else if(errorReason == YouTubePlayer.ErrorReason.UNAUTHORIZED_OVERLAY) {
			    if(PlayerFragment.this.player != null && PlayerFragment.this.player.isPlaying()) {
					PlayerFragment.this.player.pause();
					if (PlayerFragment.this.listener != null) {
						PlayerFragment.this.listener.onVideoPaused();
					}
				}
			}
        }
    };

    YouTubePlayer.PlaybackEventListener playbackEventListener = new YouTubePlayer.PlaybackEventListener() {
        @Override
        public void onPlaying() {
            if(PlayerFragment.this.listener != null) {
                PlayerFragment.this.listener.setVideoControl(true);
            }

			// Starts the 100 ms position ticks; the runnable keeps reposting itself while playback
			// continues.
			PlayerFragment.this.playerHandler.postDelayed(PlayerFragment.this.runnable, 100);
        }

        @Override
        public void onPaused() {
            if(PlayerFragment.this.listener != null) {
                PlayerFragment.this.listener.setVideoControl(false);
            }

			// Removing the pending tick ends the runnable's self-reposting chain.
			PlayerFragment.this.playerHandler.removeCallbacks(PlayerFragment.this.runnable);
        }

        @Override
        public void onStopped() {
			PlayerFragment.this.playerHandler.removeCallbacks(PlayerFragment.this.runnable);
        }

        @Override
        public void onBuffering(boolean b) {

        }

        @Override
        public void onSeekTo(int i) {
			// A seek reposts the tick so the reported position catches up with the new location.
			PlayerFragment.this.playerHandler.postDelayed(PlayerFragment.this.runnable, 100);
        }
    };

    YouTubePlayer.OnFullscreenListener onFullscreenListener = new YouTubePlayer.OnFullscreenListener() {
        @Override
        public void onFullscreen(boolean b) {
            // Stored so isBackPressed can leave fullscreen before the host handles back.
            isFullScreen = b;
            if(isFullScreen) {
                player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
            }
            else {
                player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
            }

            if(listener != null) {
                listener.onFullScreened(b);
            }
        }
    };

    @Override
    public void onCreateView(Bundle savedInstanceState) {
		initView();
    }

    private void initView() {
        // The player fragment is committed into layout_player before initialization; the resulting
        // player starts CHROMELESS, with the custom-layout fullscreen flag leaving layout changes
        // in fullscreen to the app.
        youtubeFragment = YouTubePlayerSupportFragment.newInstance();
        FragmentTransaction txn = getFragmentManager().beginTransaction();
        txn.replace(R.id.layout_player,  youtubeFragment);
        txn.commit();

        youtubeFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean b) {
                player = youTubePlayer;
                player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
                player.setPlayerStateChangeListener(playerStateChangeListener);
                player.setPlaybackEventListener(playbackEventListener);
                player.setOnFullscreenListener(onFullscreenListener);
                player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {

            }
        });

		// A Handler built without a Looper binds to the looper of the thread running initView, so
		// ticks run on that thread.
		playerHandler = new Handler();
		// Setting even an empty click listener makes the layout clickable, so taps on it are
		// consumed there.
		fv(R.id.layout_player).setOnClickListener(v -> {});
    }

	// Loads a known video to probe the player; onLoaded then reloads the requested video and reports the failure.
	private void checkPlayer() {
		// Does nothing until initialization has produced a player.
		if(player == null) {
			return;
		}

		checkPlayer = true;
        player.loadVideo("XIMLoLxmTDw");
	}

    @Override
    public void onDestroy() {
        // The player is released before the superclass teardown runs.
        if(player != null) {
            player.release();
        }

        super.onDestroy();
    }

    public int getPlayerHeight() {
    	return fv(R.id.layout_player).getHeight();
	}

    public boolean isBackPressed() {
        // Returns false when the back press was used to leave fullscreen, and true when the host
        // should handle it normally.
        if(player != null && isFullScreen) {
            player.setFullscreen(false);
            return false;
        }

        return true;
    }

    public void startPlay(String videoId) {
    	// Stored before any player call so the reinitialization below and the error recovery can
    	// load it; with no player yet, storing is all that happens.
    	this.videoId = videoId;
        if(player != null) {
            try {
                if(player.isPlaying()) {
                    player.pause();
                }
                player.loadVideo(videoId);
            }
            catch (Exception e) {
                // If any player call throws, the player is reinitialized with DEFAULT style and
                // the stored id is loaded once it is ready.
                e.printStackTrace();
                youtubeFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
                    @Override
                    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean b) {
                        player = youTubePlayer;
                        player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                        player.setPlayerStateChangeListener(playerStateChangeListener);
                        player.setPlaybackEventListener(playbackEventListener);
                        player.setOnFullscreenListener(onFullscreenListener);
                        player.loadVideo(PlayerFragment.this.videoId);
                    }

                    @Override
                    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {

                    }
                });
            }
        }
    }

    public void playRelease() {
        if(player != null) {
            player.release();
        }
    }

    public void playVideo() {
        try {
            // These wrappers print and swallow player exceptions; isPlaying reports false when the
            // call throws.
            if(player != null && !player.isPlaying()) {
                player.play();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void pauseVideo() {
        try {
            if(player != null && player.isPlaying()) {
                player.pause();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isPlaying() {
        try {
            return player != null && player.isPlaying();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * time is in milliseconds. When paused no ticks run, so the new position is pushed once with
     * isForce true; during playback onSeekTo restarts the ticks instead.
     */
    public void onSeekMoved(int time) {
        if(player != null) {
            player.seekToMillis(time);

            if(player.isPlaying() == false) {
                if(PlayerFragment.this.listener != null) {
                    PlayerFragment.this.listener.setVideoTime(player.getCurrentTimeMillis(), player.getDurationMillis(), true);
                }
            }
        }
    }

    public void setOnFullscreenButtonClicked() {
        if(player != null) {
            player.setFullscreen(true);
        }
    }

    public void onPlayButtonClicked() {
        // Toggles playback: plays when stopped, pauses when playing.
        if(player == null) return;

        if(!player.isPlaying()) {
            player.play();
        }
        else {
            player.pause();
        }
    }

    /**
     * Pauses first, then releases; the field keeps the released player, so later calls rely on
     * their own exception handling.
     */
    public void onRelease() {
        if(player != null) {
            if(player.isPlaying()) {
                player.pause();
            }

            player.release();
        }
    }

    public void setListener(PlayerFragmentListener listener) {
        this.listener = listener;
    }

	/**
	 * Each run reports the position and schedules itself 100 ms later, but only while the player
	 * is playing and a listener is set. Once either condition fails, or a call throws, the chain
	 * stops until onPlaying or onSeekTo posts it again.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (PlayerFragment.this.player != null && PlayerFragment.this.player.isPlaying()) {
					if (PlayerFragment.this.listener != null) {
						PlayerFragment.this.listener.setVideoTime(player.getCurrentTimeMillis(), player.getDurationMillis(), false);
						PlayerFragment.this.playerHandler.postDelayed(this, 100);
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
}
