package com.hg.moregames;

import android.app.Activity;

/**
 * The host app's part, as in the example of {@link MoreGames}.
 */
public class ExampleActivity extends Activity {
    void displayMoreGames() {
        MoreGames.displayMoreGames(this, new MoreGamesCallback() {
            @Override
            public void onPlayButtonClicked() {
                finish();
            }
        }, null);
    }
}
