package com.hg.moregames;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;

import java.io.File;

/**
 * <h1>MoreGames API</h1>
 * The MoreGames API helps you to include a banner with links to our apps into this app.
 * <p>
 * You can include the banner by adding the {@link com.hg.moregames.MoreGamesActivity} to
 * the AndroidManifest.xml.
 * <p>
 * To display the MoreGames Banner call the {@link #displayMoreGames} method. Whenever the cache
 * is not available on this device, a download is scheduled and the callback is called.
 * <p>
 * This example illustrates how the banner can be integrated into the apps views hierarchy:
 * <pre class="pre">
 *  private void displayMoreGames() {
 *      MoreGames.displayMoreGames(this, new MoreGamesCallback() {
 *          &#064;Override
 *          public void onPlayButtonClicked() {
 *              finish();
 *          }
 *      }, null);
 *  }
 * </pre>
 *
 * <h1>AndroidManifest.xml</h1>
 * You need to declare the activity in the manifest for the MoreGames to work:
 * <pre class="pre">
 *  &lt;activity android:name="com.hg.moregames.MoreGamesActivity" /&gt;
 * </pre>
 * You also need to add the Internet permission to the manifest for the MoreGames to be able to
 * download the banner and its contents:
 * <pre class="pre">
 *  &lt;uses-permission android:name="android.permission.INTERNET" /&gt;
 * </pre>
 *
 */
public class MoreGames {
    /**
     * Subdirectory of the app's cache directory that holds the extracted banner files and their
     * md5 file.
     */
    private static final String CACHE_DIRECTORY = "moregames";

    // a map of callbacks
    private static SparseArray<MoreGamesCallback> sCallbackObjects = new SparseArray<MoreGamesCallback>();
    // used to map callbacks onto an index
    private static int sCallbackInstance = 0;

    /**
     * Displays the MoreGames banner. If the MoreGames cache is not available the callback is immediately
     * called after the download is started.
     *
     * In any case the cache is only updated if an update is necessary.
     *
     * @param activity the active activity
     * @param callback this callback is called when the play button is clicked, or immediately if the
     *   cache is not yet available.
     * @param platform the name of the zip file to download, or null or empty to use "android"
     */
    public static void displayMoreGames(final Activity activity, final MoreGamesCallback callback,
            String platform) {
        // MoreGamesCacheUpdater derives the hash URL by replacing ".zip" with ".md5". With a null
        // or empty platform the file is android.zip.
        String downloadUrl = System.getProperty("com.hg.moregames.server", "https://more.studio.example/")
                + (platform == null || platform.isEmpty() ? "android" : platform) + ".zip";

        // Without a cache no banner is shown. The callback still runs once, so the caller
        // continues as if play had been pressed.
        if (!isCacheAvailable(activity)) {
            // cache not available - schedule the download and immediately call the callback
            updateMoreGamesCache(activity, downloadUrl);
            callback.onPlayButtonClicked();
        } else {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();

            // default width and height
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            // From API 19 the size of the content view replaces the display size when that view
            // exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                View rootView = activity.findViewById(android.R.id.content);

                if (rootView != null) {
                    width = rootView.getWidth();
                    height = rootView.getHeight();
                }
            }

            // Ids start at 1 and only grow. MoreGamesActivity treats a missing id as 0, which
            // never maps to a callback.
            sCallbackInstance++;
            // Only the int id travels in the intent. The callback stays in this static map until
            // runCallback removes it.
            sCallbackObjects.put(sCallbackInstance, callback);

            // If the cache is available display MoreGames
            Intent intent = new Intent(activity, MoreGamesActivity.class);
            // The directory URL with its trailing slash is the WebView's base URL, so relative
            // names such as index.html and back.gif resolve inside the cache directory.
            intent.putExtra(MoreGamesActivity.INTENT_EXTRA_WEB_VIEW_URL, "file://" +
                    getMoreGamesCacheDir(activity) + "/");
            intent.putExtra(MoreGamesActivity.INTENT_EXTRA_VIEW_WIDTH, width);
            intent.putExtra(MoreGamesActivity.INTENT_EXTRA_VIEW_HEIGHT, height);
            intent.putExtra(MoreGamesActivity.INTENT_EXTRA_CALLBACK_ID, sCallbackInstance);
            // Passed along so that closing the banner also starts a background cache refresh.
            intent.putExtra(MoreGamesActivity.INTENT_EXTRA_DOWNLOAD_URL, downloadUrl);
            activity.startActivity(intent);
        }
    }

    /**
     * Run the callback with the given callback instance and update the MoreGames cache
     *
     * @param activity the active activity
     * @param downloadUrl the app download url
     * @param callbackInstance the callback instance
     */
    static void runCallback(Activity activity, String downloadUrl, int callbackInstance) {
        // update the cache
        updateMoreGamesCache(activity, downloadUrl);

        // and call the callback
        MoreGamesCallback callback = sCallbackObjects.get(callbackInstance);
        if (callback != null) {
            // Deleted before the call because a key listener sees both the down and the up event,
            // so one key press reaches here twice; the second call finds no entry and skips the
            // callback.
            sCallbackObjects.delete(callbackInstance);
            callback.onPlayButtonClicked();
        }
    }

    /**
     * Update the MoreGames Cache by spawning a background thread.
     *
     * @param context the active context
     * @param downloadUrl the app download url
     */
    private static void updateMoreGamesCache(Context context, String downloadUrl) {
        File cacheDir = getMoreGamesCacheDir(context);

        // With no cache directory, no update thread is started.
        if (cacheDir != null) {
            MoreGamesCacheUpdater updater = new MoreGamesCacheUpdater(downloadUrl, cacheDir);
            updater.start();
        }
    }

    /**
     * Check the MoreGames Cache to determine if it exists.
     *
     * @param context the active context
     */
    private static boolean isCacheAvailable(Context context) {
        File cacheDir = getMoreGamesCacheDir(context);

        // The cache counts as available only if index.html exists. The stored md5 file is not
        // checked here.
        if (cacheDir == null || !cacheDir.exists()) {
            return false;
        } else {
            File indexFile = new File(cacheDir, "index.html");
            return indexFile.exists();
        }
    }

    /**
     * Returns null when the context has no cache directory. It does not create the directory.
     */
    private static File getMoreGamesCacheDir(Context context) {
        File cacheDir = null;

        File dir = context.getCacheDir();
        if (dir != null) {
            cacheDir = new File(dir, CACHE_DIRECTORY);
        }
        return cacheDir;
    }
}
