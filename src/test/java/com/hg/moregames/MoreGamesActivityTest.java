/*
 * Drives MoreGamesActivity in Robolectric the way a host app would. openBanner writes a cached
 * index.html, calls MoreGames.displayMoreGames from an ExampleActivity, takes the intent the host
 * tried to start, and builds the banner activity from it through setup(). Each test then checks
 * one behaviour of the resumed banner: the extras and page it loads, the play button's size per
 * orientation, and how clicks, keys, Back, links and load errors are handled, along with immersive
 * mode and focus. openBanner sets mHost and mCallbacks for the assertions to read; JUnit makes a
 * new instance for each test, so both start fresh.
 */
package com.hg.moregames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MoreGamesActivityTest {
    /**
     * Host from the latest openBanner; tests compare against its content view size and check
     * whether it is finishing.
     */
    private ExampleActivity mHost;
    /**
     * Counts runs of the counting callback that openBanner(true) passes in; a value of 1 after a
     * close proves the callback ran exactly once.
     */
    private int mCallbacks;

    /** A host app with a cached banner calls displayMoreGames; Android starts what it asks for. */
    private ActivityController<MoreGamesActivity> openBanner(boolean countingCallback) throws Exception {
        // setup() takes the host through create and resume so its content view has the width and
        // height that the banner's extras are compared with.
        mHost = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The banner is only started when this cached page exists; MoreGamesCacheTest shows that
        // with an empty cache no activity is started at all.
        File index = new File(mHost.getCacheDir(), "moregames/index.html");
        index.getParentFile().mkdirs();
        Files.write(index.toPath(), "<html></html>".getBytes());
        if (countingCallback) {
            // The counting lambda replaces ExampleActivity's callback, which would finish the
            // host; null leaves the platform unset, which MoreGamesCacheTest shows yields the
            // android banner.
            MoreGames.displayMoreGames(mHost, () -> mCallbacks++, null);
        } else {
            mHost.displayMoreGames();
        }
        // Robolectric records startActivity instead of launching, so the recorded intent is
        // replayed to build the real banner activity.
        Intent intent = shadowOf(mHost).getNextStartedActivity();
        return Robolectric.buildActivity(MoreGamesActivity.class, intent).setup();
    }

    private static ImageButton playButton(MoreGamesActivity banner) {
        return banner.findViewById(R.id.playButton);
    }

    private static WebView webView(MoreGamesActivity banner) {
        return banner.findViewById(R.id.webView);
    }

    @Test
    public void bannerFromCacheFillsTheWidthInPortrait() throws Exception {
        MoreGamesActivity banner = openBanner(false).get();
        Intent intent = banner.getIntent();
        View hostView = mHost.findViewById(android.R.id.content);
        String base = "file://" + new File(mHost.getCacheDir(), "moregames") + "/";
        assertEquals(base, intent.getStringExtra(MoreGamesActivity.INTENT_EXTRA_WEB_VIEW_URL));
        assertEquals(hostView.getWidth(), intent.getIntExtra(MoreGamesActivity.INTENT_EXTRA_VIEW_WIDTH, -1));
        assertEquals(hostView.getHeight(), intent.getIntExtra(MoreGamesActivity.INTENT_EXTRA_VIEW_HEIGHT, -1));
        // 0 is the fallback when the extra is missing, so a positive id shows a callback was
        // registered.
        assertTrue(intent.getIntExtra(MoreGamesActivity.INTENT_EXTRA_CALLBACK_ID, 0) > 0);
        assertEquals("http://127.0.0.1:1/android.zip",
                intent.getStringExtra(MoreGamesActivity.INTENT_EXTRA_DOWNLOAD_URL));

        WebView webView = webView(banner);
        // The page goes in through loadDataWithBaseURL with the cache folder as base; its data
        // refers to index.html with this package as source.
        assertEquals(base, shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data
                .contains("URL=index.html?source=com.hg.moregames\""));

        ImageButton button = playButton(banner);
        // The 600 intrinsic width is the basis for scaling the button to the host's size.
        assertEquals(600, button.getBackground().getIntrinsicWidth());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
        assertEquals(hostView.getWidth(), params.width);
        // Portrait keeps a 600:200 ratio at full width, e.g. a 480-wide host gives round(200 * 480
        // / 600) = 160.
        assertEquals(Math.round(200f * hostView.getWidth() / 600), params.height);
    }

    @Test
    @Config(qualifiers = "land")
    public void buttonFillsTheHeightOnTheRightInLandscape() throws Exception {
        ImageButton button = playButton(openBanner(false).get());
        int height = mHost.findViewById(android.R.id.content).getHeight();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
        // Landscape swaps the axes: full height, and width scaled by 200/600, e.g. 300 high gives
        // 100 wide, pinned to the right edge.
        assertEquals(height, params.height);
        assertEquals(Math.round(200f * height / 600), params.width);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
    }

    @Test
    public void playButtonRunsTheHostCallbackAndCloses() throws Exception {
        MoreGamesActivity banner = openBanner(false).get();
        // The click runs ExampleActivity's callback, whose finish() ends the host, and the banner
        // closes itself too.
        playButton(banner).performClick();
        assertTrue(mHost.isFinishing());
        assertTrue(banner.isFinishing());
    }

    @Test
    public void controllerKeysCloseOnceAndOtherKeysAreNotHandled() throws Exception {
        MoreGamesActivity banner = openBanner(true).get();
        ImageButton button = playButton(banner);
        // A key the banner ignores is reported unhandled and neither runs the callback nor closes.
        assertFalse(button.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(0, mCallbacks);
        assertFalse(banner.isFinishing());

        // Both the down and up of the A button are consumed, yet the count below is 1, so the pair
        // closes the banner once.
        assertTrue(button.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        assertTrue(button.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)));
        assertEquals(1, mCallbacks);
        assertTrue(banner.isFinishing());
    }

    @Test
    public void backInTheWebViewCloses() throws Exception {
        MoreGamesActivity banner = openBanner(true).get();
        WebView webView = webView(banner);
        // Robolectric's WebView hands key events to no OnKeyListener: call the one that is set
        View.OnKeyListener listener = ReflectionHelpers.getField(
                ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The WebView's key listener consumes Back itself, running the host callback and closing
        // the banner.
        assertTrue(listener.onKey(webView, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, mCallbacks);
        assertTrue(banner.isFinishing());
    }

    @Test
    public void linksLeaveTheWebViewAndMarketFallsBackToHttp() throws Exception {
        MoreGamesActivity banner = openBanner(false).get();
        WebView webView = webView(banner);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // file: URLs return false so the WebView loads them itself, and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///data/index.html"));
        assertNull(shadowOf(banner).getNextStartedActivity());

        // Any other URL is consumed and handed to ACTION_VIEW in a new task instead of loading in
        // the banner.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/game"));
        Intent view = shadowOf(banner).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/game"), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // no store app: only http:// links resolve
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent http = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.example.game"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(http, new ResolveInfo());
        // The market link is still consumed, and the intent that starts carries the http form of
        // the same details query.
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.example.game"));
        assertEquals(http.getData(), shadowOf(banner).getNextStartedActivity().getData());
    }

    @Test
    public void loadErrorShowsAToastAndStaysOpen() throws Exception {
        MoreGamesActivity banner = openBanner(false).get();
        WebView webView = webView(banner);
        // The four-argument error callback shows its description as a toast instead of closing the
        // banner.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP,
                "net::ERR_NAME_NOT_RESOLVED", "http://example.com/");
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
        assertFalse(banner.isFinishing());
    }

    @Test
    public void fullscreenIsRestored() throws Exception {
        MoreGamesActivity banner = openBanner(false).get();
        View decor = banner.getWindow().getDecorView();
        int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // Start-up hides the action bar and sets every one of these immersive flags together.
        assertFalse(banner.getActionBar().isShowing());
        assertEquals(immersive, decor.getSystemUiVisibility());

        // Clearing the flags and then regaining window focus must set them all again.
        decor.setSystemUiVisibility(0);
        banner.onWindowFocusChanged(true);
        assertEquals(immersive, decor.getSystemUiVisibility());

        // The decor view's system UI visibility listener must restore the flags too, even without
        // a focus change.
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(immersive, decor.getSystemUiVisibility());
    }

    @Test
    public void playButtonHasFocusAtStartAndOnResume() throws Exception {
        ActivityController<MoreGamesActivity> controller = openBanner(false);
        MoreGamesActivity banner = controller.get();
        ImageButton button = playButton(banner);
        WebView webView = webView(banner);
        // The play button takes focus at start, and the next-focus ids link it to the WebView on
        // its right.
        assertTrue(button.isFocused());
        assertEquals(R.id.playButton, webView.getNextFocusLeftId());
        assertEquals(R.id.webView, button.getNextFocusRightId());

        // Robolectric's WebView takes no focus: another view takes it while the banner is paused
        View other = new View(banner);
        other.setFocusable(true);
        ((ViewGroup) button.getParent()).addView(other);
        assertTrue(other.requestFocus());
        // Pausing and resuming gives focus back to the play button, taking it from the view added
        // above.
        controller.pause().resume();
        assertTrue(button.isFocused());
    }
}
