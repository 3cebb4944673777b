/*
 * Keeps downloaded assets as files in a subdirectory of the app's cache directory, one file per
 * URL path. getContent treats a file as fresh when its modification time is within a TTL, and
 * downloads it otherwise. read returns a cached file's text as UTF-8 without touching the network.
 * ConfigService calls getContent to prefetch assets, and AssetService calls read.
 */
package in.dortarix.godel.core;

import android.content.Context;
import android.net.Uri;

import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.godel.util.DortarixLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;

/**
 * The remote assets (ACS script, uber script and page), downloaded into the app's cache and kept
 * there for a time to live. godel.properties' remote_assets_domain takes the place of their host.
 */
public class RemoteAssetService {
    private static final String TAG = RemoteAssetService.class.getName();
    private static RemoteAssetService instance;

    public static synchronized RemoteAssetService getInstance() {
        if (instance == null) {
            instance = new RemoteAssetService();
        }
        return instance;
    }

    public void resetSingleton() {
        synchronized (RemoteAssetService.class) {
            instance = null;
        }
    }

    static File cacheFile(Context context, String url) {
        File dir = new File(context.getCacheDir(), "dortarix_remote_assets");
        dir.mkdirs();
        // The file name is the URL path with each character other than letters, digits and dots
        // replaced by an underscore, so /js/acs.min.js becomes _js_acs.min.js. Host and query are
        // ignored, so two URLs with the same path share a file.
        return new File(dir, Uri.parse(url).getPath().replaceAll("[^a-zA-Z0-9.]", "_"));
    }

    /**
     * True when the asset is in the cache and younger than ttlMillis, or was downloaded now.
     */
    public boolean getContent(String url, Context context, long ttlMillis) throws JSONException, FileNotFoundException {
        if (url == null) {
            return false;
        }
        File cached = cacheFile(context, url);
        // With a ttl of 30000, a file written 10 s ago counts as present and one written 40 s ago
        // is downloaded again. A failed download leaves the old file in place for read.
        if (cached.exists() && System.currentTimeMillis() - cached.lastModified() < ttlMillis) {
            return true;
        }
        String domain = DortarixBrowserFragment.getGodelProperty("remote_assets_domain");
        Uri uri = Uri.parse(url);
        String address = domain != null ? uri.getScheme() + "://" + domain + uri.getPath() : url;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                DortarixLogger.warn(TAG, address + " answered " + connection.getResponseCode());
                return false;
            }
            // Opening the FileOutputStream truncates the old copy. Both streams close when the
            // block ends, whether or not the write succeeded.
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(cached)) {
                out.write(ConfigService.readAll(in));
            }
            return true;
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            DortarixLogger.logError(TAG, "Could not download " + address, e);
            return false;
        }
    }

    /**
     * The cached asset's text, or null when it is not cached.
     */
    public String read(Context context, String url) {
        try {
            // A null url, a missing file or an unreadable file all give null. The TTL is not
            // checked here, so a stale file is still returned.
            return url == null ? null : new String(Files.readAllBytes(cacheFile(context, url).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
