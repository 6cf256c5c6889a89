package com.hg.moregames;

/**
 * Implemented by the host app. Called synchronously from displayMoreGames or when the banner
 * closes.
 */
public interface MoreGamesCallback {
    /**
     * Called when the play button is clicked
     */
    public void onPlayButtonClicked();
}
