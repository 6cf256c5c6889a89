/*
 * Checks how displayMoreGames fills and refreshes the banner cache from a local HTTP server. setUp
 * serves a temporary folder, points the library's server setting at it and builds a host, and
 * tearDown restores the setting and stops the server. serve puts a zip and its md5 in that folder.
 * Refresh runs on MoreGamesCacheUpdater threads, so every step that starts one is followed by
 * awaitRefresh before the cache is read. closeBanner combines opening, pressing play and waiting
 * into one refresh cycle.
 */
package com.hg.moregames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import bannerserver.BannerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MoreGamesCacheTest {
    /**
     * System property set to the local server's url() for each test and put back afterwards.
     */
    private static final String SERVER = "com.hg.moregames.server";

    @Rule
    public TemporaryFolder mServed = new TemporaryFolder();
    private BannerServer mServer;
    private String mOldServer;
    private ExampleActivity mHost;
    private File mCache;

    @Before
    public void setUp() throws Exception {
        mServer = new BannerServer(mServed.getRoot());
        // setProperty returns the previous value, which tearDown writes back.
        mOldServer = System.setProperty(SERVER, mServer.url());
        mHost = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        mCache = new File(mHost.getCacheDir(), "moregames");
    }

    @After
    public void tearDown() {
        System.setProperty(SERVER, mOldServer);
        mServer.stop();
    }

    /** Serves PLATFORM.zip holding the given name and content pairs, and md5 (or the zip's md5). */
    private String serve(String platform, String md5, String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries come in pairs: a name at an even index and its content right after, so an
            // odd count throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes());
            }
        }
        if (md5 == null) {
            // %032x zero-pads the digest to 32 lowercase hex digits, since BigInteger drops
            // leading zeros; signum 1 keeps the value positive.
            md5 = String.format("%032x",
                    new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes.toByteArray())));
        }
        // Served as GET /PLATFORM.zip and /PLATFORM.md5 from the folder root.
        Files.write(new File(mServed.getRoot(), platform + ".zip").toPath(), bytes.toByteArray());
        Files.write(new File(mServed.getRoot(), platform + ".md5").toPath(), md5.getBytes());
        return md5;
    }

    private String cached(String name) throws Exception {
        return new String(Files.readAllBytes(new File(mCache, name).toPath()));
    }

    /** Waits, with a bound, for the refresh threads that the library started. */
    private static void awaitRefresh() throws InterruptedException {
        // Scans all live threads, so a refresh that has already finished is simply not found and
        // needs no wait.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof MoreGamesCacheUpdater) {
                // join waits at most 10 s; a thread still alive after that fails the test rather
                // than hanging it.
                thread.join(10000);
                assertFalse(thread.isAlive());
            }
        }
    }

    /** Opens the cached banner and closes it with the play button, which starts a refresh. */
    private void closeBanner() throws Exception {
        mHost.displayMoreGames();
        Intent intent = shadowOf(mHost).getNextStartedActivity();
        Robolectric.buildActivity(MoreGamesActivity.class, intent).setup().get()
                .findViewById(R.id.playButton).performClick();
        awaitRefresh();
    }

    @Test
    public void firstUseDownloadsTheBannerForTheNextCall() throws Exception {
        String md5 = serve("android", null, "index.html", "android banner");
        serve("ios", null, "index.html", "ios banner");

        mHost.displayMoreGames();
        // With no cached page, no banner activity starts and the host ends up finishing, while a
        // refresh downloads the android zip.
        assertTrue(mHost.isFinishing());
        assertNull(shadowOf(mHost).getNextStartedActivity());
        awaitRefresh();
        assertEquals("android banner", cached("index.html"));
        // The cache holds the unzipped entries plus an md5 file with the served checksum.
        assertEquals(md5, cached("md5"));

        mHost.displayMoreGames();
        assertEquals(MoreGamesActivity.class.getName(),
                shadowOf(mHost).getNextStartedActivity().getComponent().getClassName());

        // The cache is emptied before each call so a download happens; an empty platform acts like
        // the default android, and "ios" fetches ios.zip.
        for (String platform : new String[] {"", "ios"}) {
            for (File file : mCache.listFiles()) {
                file.delete();
            }
            MoreGames.displayMoreGames(mHost, () -> { }, platform);
            awaitRefresh();
            assertEquals(platform.isEmpty() ? "android banner" : "ios banner", cached("index.html"));
        }
    }

    @Test
    public void refreshReplacesTheCacheOnlyWithAVerifiedChangedBanner() throws Exception {
        serve("android", null, "index.html", "v1");
        mHost.displayMoreGames();
        awaitRefresh();

        // an unchanged md5 brings no zip, which would have replaced this file
        File local = new File(mCache, "local.txt");
        Files.write(local.toPath(), "local".getBytes());
        closeBanner();
        assertTrue(local.exists());

        String md5 = serve("android", null, "index.html", "v2", "logo.txt", "logo");
        closeBanner();
        // A changed md5 replaces the whole cache: the extra file is gone, the new entries are
        // present and md5 is updated.
        assertFalse(local.exists());
        assertEquals("v2", cached("index.html"));
        assertEquals("logo", cached("logo.txt"));
        assertEquals(md5, cached("md5"));

        // a zip whose md5 does not match, and a zip the server does not have, leave the cache
        serve("android", "0123456789abcdef0123456789abcdef", "index.html", "v3");
        closeBanner();
        new File(mServed.getRoot(), "android.zip").delete();
        closeBanner();
        assertEquals("v2", cached("index.html"));
        assertEquals(md5, cached("md5"));

        // An entry naming a path outside the cache is not written there, yet the rest of the zip
        // is still applied.
        serve("android", null, "index.html", "v4", "../x", "outside");
        closeBanner();
        assertEquals("v4", cached("index.html"));
        assertFalse(new File(mCache.getParentFile(), "x").exists());
    }
}
