// Stand-in for the YouTube Android Player API's YouTubeInitializationResult (no registry serves
// that library). Only the type is named, by OnInitializedListener.onInitializationFailure; the
// stand-in player never fails to initialize.
package com.google.android.youtube.player;

public final class YouTubeInitializationResult {
    private YouTubeInitializationResult() {
    }
}
