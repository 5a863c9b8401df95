package io.tm.k.stream.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file.
 */
public class SharedPrefUtil {
    private static final String PREF_NAME = "kstream";
    private static final String KEY_PLAYER_MODE = "player_mode";
    private static final String KEY_PLAYER_REPEAT_MODE = "player_repeat_mode";
    private static final String KEY_PLAYER_SHUFFLE_MODE = "player_shuffle_mode";
    private static final String KEY_USE_WIFI_PLAY = "use_wifi_play";
    private static final String KEY_SETTING_LOCATIONS = "setting_locations";
    private static final String KEY_CHANNEL_VERSION = "channel_version_";
    private static final String KEY_REVIEW_NOTI_OPEN_COUNT = "review_noti_open_count";
    private static final String KEY_SHOW_REVIEW_NOTI = "show_review_noti";

    private final SharedPreferences pref;

    public SharedPrefUtil(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** Common.PLAYER_MODE_NONE until a mode is chosen. */
    public int getPlayerMode() {
        return pref.getInt(KEY_PLAYER_MODE, Common.PLAYER_MODE_NONE);
    }

    public void setPlayerMode(int mode) {
        pref.edit().putInt(KEY_PLAYER_MODE, mode).apply();
    }

    /** True while no player mode has been chosen. */
    public boolean isInitPlayerMode() {
        return getPlayerMode() == Common.PLAYER_MODE_NONE;
    }

    public int getPlayerRepeatMode() {
        return pref.getInt(KEY_PLAYER_REPEAT_MODE, Common.PLAYER_MODE_REPEAT_NONE);
    }

    /** Moves to the next repeat mode: none, once, loop, then none again. */
    public void setPlayerRepeatMode() {
        pref.edit().putInt(KEY_PLAYER_REPEAT_MODE, (getPlayerRepeatMode() + 1) % 3).apply();
    }

    public boolean isUsePlayerShuffleMode() {
        return pref.getInt(KEY_PLAYER_SHUFFLE_MODE, Common.PLAYER_MODE_SHUFFLE_OFF) == Common.PLAYER_MODE_SHUFFLE_ON;
    }

    /** Turns shuffle on when it is off, and off when it is on. */
    public void setPlayerShuffleMode() {
        pref.edit().putInt(KEY_PLAYER_SHUFFLE_MODE, isUsePlayerShuffleMode() ? Common.PLAYER_MODE_SHUFFLE_OFF : Common.PLAYER_MODE_SHUFFLE_ON).apply();
    }

    public boolean isUseWifiPlay() {
        return pref.getBoolean(KEY_USE_WIFI_PLAY, false);
    }

    public void setUseWifiPlay(boolean use) {
        pref.edit().putBoolean(KEY_USE_WIFI_PLAY, use).apply();
    }

    /** The country code that video searches ask results for. */
    public String getSettingLocations() {
        return pref.getString(KEY_SETTING_LOCATIONS, "KR");
    }

    /** True when no channel list of this theme is stored yet, or the stored one is older. */
    public boolean needUpdateChannelData(String appId, int version) {
        return pref.getInt(KEY_CHANNEL_VERSION + appId, -1) < version;
    }

    public void setChannelVersion(String appId, int version) {
        pref.edit().putInt(KEY_CHANNEL_VERSION + appId, version).apply();
    }

    public void resetReviewNotiOpenCount() {
        pref.edit().putInt(KEY_REVIEW_NOTI_OPEN_COUNT, 0).apply();
    }

    public void setShowReviewNoti(boolean show) {
        pref.edit().putBoolean(KEY_SHOW_REVIEW_NOTI, show).apply();
    }
}
