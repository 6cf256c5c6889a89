package com.hg.moregames;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class updates the MoreGames Cache.
 * <p>
 * It downloads the md5 hash and, if it differs from the cached one, the zip file,
 * which is extracted into the cache directory.
 *
 */
public class MoreGamesCacheUpdater extends Thread {
    private static final String LOG_TAG = "MoreGames";
    private final String mUrl;
    private File mCacheDirectory;

    /**
     * Constructor
     *
     * @param url the url of the cache
     * @param cacheDirectory the cache directory
     */
    MoreGamesCacheUpdater(String url, File cacheDirectory) {
        super();
        // Minimum priority keeps the download from competing with the host app's threads.
        setPriority(Thread.MIN_PRIORITY);

        mUrl = url;
        mCacheDirectory = cacheDirectory;
    }

    @Override
    public void run() {
        // download the md5 hash
        byte[] md5data = download(mUrl.replace(".zip", ".md5"));
        if (md5data == null) {
            Log.w(LOG_TAG, "Failed to load MoreGames md5 hash.");
            return;
        }
        // Lowercased and trimmed, so uppercase hex or a trailing newline still matches the
        // computed hash.
        String md5_expected = (new String(md5data)).toLowerCase(Locale.US).trim();

        // getCachedHash returns "" when no md5 file exists, so a fresh device always goes on to
        // the download.
        if (md5_expected.equals(getCachedHash())) {
            Log.d(LOG_TAG, "MoreGames cache up-to-date");
            return; // cache is up to date - abort
        }

        byte[] zipData = download(mUrl);
        if (zipData == null) {
            Log.w(LOG_TAG, "Failed to load MoreGames cache.");
            return;
        }

        // check if the hash is correct
        String md5_computed = computeMd5(zipData).toLowerCase(Locale.US).trim();
        if (!md5_expected.equals(md5_computed)) {
            Log.w(LOG_TAG, "Hash failed. Has " + md5_computed + ", expected: " + md5_expected);
            return;
        }

        // The old cache is removed only after the new zip has been downloaded and its hash
        // matched. Any earlier failure leaves the old cache in place.
        if (mCacheDirectory.exists()) {
            // remove the old cache
            for (File f : mCacheDirectory.listFiles()) {
                if (!f.delete()) {
                    // remove the cache files
                    Log.w(LOG_TAG, "Failed to delete cache file");
                }
            }
            // remove the cache directory
            if (!mCacheDirectory.delete()) {
                Log.w(LOG_TAG, "Failed to delete cache directory");
            }
        }

        if (!mCacheDirectory.mkdirs()) {
            // at first - create the cache directory
            Log.w(LOG_TAG, "Failed to create cache directory");
        }

        // then unzip all files into the cache directory
        try (ZipInputStream myZip = new ZipInputStream(new ByteArrayInputStream(zipData))) {
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            while ((ze = myZip.getNextEntry()) != null) {
                if (!ze.isDirectory()) {
                    try {
                        // Canonical paths resolve "..", so an entry such as "../x" lands outside
                        // and is refused. The trailing separator also rejects a sibling such as
                        // "moregames2/x".
                        File outFile = new File(mCacheDirectory, ze.getName());
                        // refuse entries that would be written outside the cache directory
                        if (!outFile.getCanonicalPath().startsWith(
                                mCacheDirectory.getCanonicalPath() + File.separator)) {
                            throw new IOException("Entry outside of the cache directory");
                        }
                        try (FileOutputStream out = new FileOutputStream(outFile)) {
                            int len;
                            while ((len = myZip.read(buffer)) > 0) {
                                out.write(buffer, 0, len);
                            }
                        }
                    } catch (IllegalArgumentException e) {
                        // stop without storing the md5, so the incomplete cache is downloaded again
                        Log.w(LOG_TAG, "Store MoreGames zip #" + ze.getName() + ": " + e.getMessage());
                        return;
                    } catch (IOException e) {
                        // stop without storing the md5, so the incomplete cache is downloaded again
                        Log.w(LOG_TAG, "Store MoreGames zip #" + ze.getName() + ": " + e.getMessage());
                        return;
                    }
                }
                // Closing the entry is needed before getNextEntry moves on, including for skipped
                // directory entries.
                myZip.closeEntry();
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "Store MoreGames zip: " + e.getMessage());
            return;
        }

        // last - store the hash
        try {
            // The hash is written last. If extraction is interrupted, no md5 file exists, because
            // the loop above deleted it, and the next run downloads again.
            try (FileOutputStream out = new FileOutputStream(new File(mCacheDirectory, "md5"))) {
                out.write(md5data);
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "Store MoreGames hash: " + e.getMessage());
            return;
        }

        // cache updated
        Log.d(LOG_TAG, "MoreGames cache updated.");
    }

    /**
     * Download data from the given url
     *
     * @param url the url from which the reload should be done
     * @return the downloaded data
     */
    private byte[] download(String url) {
        // Returns null on any IOException. HttpURLConnection throws one from getInputStream for
        // error status codes.
        byte[] data = null;
        try {
            HttpURLConnection c = (HttpURLConnection) (new URL(url)).openConnection();
            try {
                c.setRequestMethod("GET");
                c.connect();

                try (InputStream in = c.getInputStream()) {
                    data = readFromStream(in);
                }
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "Download Failed " + url + ": " + e.getMessage());
            data = null;
        }
        return data;
    }

    /**
     * Get the computed md5 hash of the given data
     *
     * @param data the data to compute the hash of
     */
    private String computeMd5(byte[] data) {
        String md5 = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(data);
            StringBuilder hexString = new StringBuilder();
            for (byte b : messageDigest.digest()) {
                // %02x pads each byte to two digits, for example 0x0a gives "0a". The 16 digest
                // bytes give 32 characters.
                hexString.append(String.format("%02x", b));
            }
            md5 = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.w(LOG_TAG, "Compute MD5 Hash failed: " + e.getMessage());
            md5 = "";
        }
        return md5;
    }

    /**
     * Get the cached hash or the empty string if no such cached value exists
     */
    private String getCachedHash() {
        String md5;
        try {
            byte[] data;
            try (InputStream in = new FileInputStream(new File(mCacheDirectory, "md5"))) {
                data = readFromStream(in);
            }

            md5 = (new String(data)).toLowerCase(Locale.US).trim();
        } catch (IOException e) {
            md5 = "";
        }
        return md5;
    }

    /**
     * Read data from the given input stream
     *
     * @param in the input stream to read from
     */
    private byte[] readFromStream(InputStream in) throws IOException {
        // Buffers the entire stream in memory, 1 KB per read.
        byte[] data;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length;
        byte[] tmp = new byte[1024];
        while ((length = in.read(tmp)) > 0) {
            out.write(tmp, 0, length);
        }
        data = out.toByteArray();
        out.close();
        return data;
    }
}
