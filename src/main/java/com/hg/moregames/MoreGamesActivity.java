package com.hg.moregames;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

/**
 * This class displays the MoreGames activity.
 *
 */
public class MoreGamesActivity extends Activity {
    /**
     * These extra keys are shared with MoreGames.displayMoreGames, so both sides must use these
     * constants.
     */
    public static final String INTENT_EXTRA_WEB_VIEW_URL = "com.hg.moregames.extra.url";
    public static final String INTENT_EXTRA_VIEW_WIDTH = "com.hg.moregames.extra.view.width";
    public static final String INTENT_EXTRA_VIEW_HEIGHT = "com.hg.moregames.extra.view.height";
    public static final String INTENT_EXTRA_CALLBACK_ID = "com.hg.moregames.extra.callback.id";
    public static final String INTENT_EXTRA_DOWNLOAD_URL = "com.hg.moregames.extra.download.url";

    private String mWebViewUrl;
    /**
     * Key into the callback map in MoreGames; ids there start at 1, so the default of 0 from a
     * missing extra finds no callback and only the cache update runs.
     */
    private int mCallbackId;
    /**
     * Passed back so runCallback refreshes the cache from the same zip URL that displayMoreGames
     * chose.
     */
    private String mDownloadUrl;
    private ImageButton mPlayButton;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The display size is only a fallback; MoreGames sends the content view's size on KitKat
        // and later.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        Intent startIntent = getIntent();
        if (startIntent != null) {
            mWebViewUrl = startIntent.getStringExtra(INTENT_EXTRA_WEB_VIEW_URL);
            mCallbackId = startIntent.getIntExtra(INTENT_EXTRA_CALLBACK_ID, 0);
            mDownloadUrl = startIntent.getStringExtra(INTENT_EXTRA_DOWNLOAD_URL);
            width = startIntent.getIntExtra(INTENT_EXTRA_VIEW_WIDTH, width);
            height = startIntent.getIntExtra(INTENT_EXTRA_VIEW_HEIGHT, height);
        }

        setContentView(R.layout.moregames);

        // get the drawable for the play button: look it up by name in the app's package
        try {
            // getIdentifier returns 0 when the app has no such drawable, so getDrawable throws,
            // and the catch leaves the layout's own background in place.
            int playButtonId = getResources().getIdentifier("moregames_button", "drawable", getPackageName());
            ImageButton moreGamesButton = findViewById(R.id.playButton);
            moreGamesButton.setBackgroundDrawable(getResources().getDrawable(playButtonId));
        } catch (Exception e) {
            e.printStackTrace();
        }

        hideSystemUI();
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // The fullscreen flag is cleared once the system bars are shown again, for example
                // after a swipe, so immersive mode is reapplied.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    hideSystemUI();
                }
            }
        });

        mPlayButton = findViewById(R.id.playButton);
        // scale the button to the full height in landscape and to the full width in portrait,
        // keeping the aspect ratio of its drawable
        if (width > height) {
            // In landscape the button fills the height: on 1920x1080 with a 200x400 drawable, the
            // width is round(200*1080/400) = 540, right aligned.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( //
                    Math.round(((float) (mPlayButton.getBackground().getIntrinsicWidth() * height))
                            / mPlayButton.getBackground().getIntrinsicHeight()), //
                    height);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mPlayButton.setLayoutParams(layoutParams);
        } else {
            // In portrait the button fills the width: on 1080x1920 with a 400x100 drawable, the
            // height is round(100*1080/400) = 270.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( //
                    width, //
                    Math.round(((float) (mPlayButton.getBackground().getIntrinsicHeight() * width))
                            / mPlayButton.getBackground().getIntrinsicWidth()));
            mPlayButton.setLayoutParams(layoutParams);
        }

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onPlayButtonClicked();
            }
        });

        // This listener fires on both key down and key up, so onPlayButtonClicked can run twice
        // per press. runCallback tolerates this.
        mPlayButton.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean keyHandled;
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_BUTTON_A:
                case KeyEvent.KEYCODE_BUTTON_B:
                case KeyEvent.KEYCODE_BUTTON_C:
                case KeyEvent.KEYCODE_BUTTON_X:
                case KeyEvent.KEYCODE_BUTTON_Y:
                case KeyEvent.KEYCODE_BUTTON_Z:
                case KeyEvent.KEYCODE_BUTTON_START:
                case KeyEvent.KEYCODE_BUTTON_SELECT:
                    onPlayButtonClicked();
                    keyHandled = true;
                    break;
                default:
                    keyHandled = false;
                    break;
                }
                return keyHandled;
            }
        });

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollbarOverlay(true);
        webView.setHorizontalScrollbarOverlay(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The error is only reported as a toast; the activity stays open.
                Toast.makeText(MoreGamesActivity.this, description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = false;
                if (url == null || !url.startsWith("file://")) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(marketIntent);
                        handled = true;
                    } catch (ActivityNotFoundException e) {
                        if (url != null && url.startsWith("market://")) {
                            // no market app available - fall back to the store's http:// web page
                            url = url.replace("market://", "http://play.google.com/store/apps/");

                            marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(marketIntent);
                                handled = true;
                            } catch (ActivityNotFoundException ex) {
                                // ignore
                            }
                        }
                    }
                }
                // If no app could take the URL, handled stays false and the WebView loads the URL
                // itself.
                return handled;
            }
        });

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean keyHandled;
                switch (keyCode) {
                // Only back leaves the page from the web view; other keys fall through to the
                // WebView's default handling.
                case KeyEvent.KEYCODE_BACK:
                    onPlayButtonClicked();
                    keyHandled = true;
                    break;
                default:
                    keyHandled = false;
                    break;
                }
                return keyHandled;
            }
        });

        // The stub page is loaded with the cache directory as its base URL, so the relative
        // index.html and back.gif resolve inside the cache. The refresh opens the cached index
        // page with the host app's package name as its source parameter.
        String referrer = "index.html?source=" + getPackageName();
        String content = "<html>" //
                + "<head><meta http-equiv=\"refresh\" content=\"0 ; URL=" + referrer + "\"></head>" //
                + "<body style=\"background-image: url('back.gif');\">" //
                + "</body></html>";
        webView.loadDataWithBaseURL(mWebViewUrl, content, "text/html", "UTF-8", null);

        // This gray shows behind the page and wherever it does not cover the view.
        webView.setBackgroundColor(0xFF7B7B7E);

        // These links let D-pad left and right move focus between the web view and the button.
        webView.setNextFocusLeftId(R.id.playButton);
        mPlayButton.setNextFocusRightId(R.id.webView);

        // The button starts focused so controller buttons reach its key listener.
        mPlayButton.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPlayButton != null) {
            // Focus is restored after returning, for example from a store app opened by a link.
            mPlayButton.requestFocus();
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void onPlayButtonClicked() {
        // notify the calling activity that the button was clicked
        MoreGames.runCallback(this, mDownloadUrl, mCallbackId);
        // Finishing after the callback returns the user to the activity that called
        // displayMoreGames.
        finish();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void hideSystemUI() {
        // The action bar is hidden on every version, but the immersive flags are applied only from
        // KitKat, where IMMERSIVE_STICKY exists.
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility( //
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE //
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION //
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN //
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //
                    | View.SYSTEM_UI_FLAG_FULLSCREEN //
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog closes, can bring the bars back, so they are
        // hidden again.
        if (hasFocus) {
            hideSystemUI();
        }
    }
}
