/*
 * Holds the session's config as a single JSONObject that every getter reads. initConfig loads it
 * from the downloaded file in the app's files directory when that file exists and parses;
 * otherwise it loads the shipped asset. renewInfo fetches a fresh copy on a background thread,
 * writes it to that file, swaps it in, and can prefetch the remote assets the copy lists. It then
 * posts success or failure to the main thread. updatePiConfig replaces the object with a copy that
 * has one bank's overrides laid over it.
 */
package in.dortarix.godel.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import in.dortarix.godel.analytics.GodelTracker;
import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.godel.util.DortarixLogger;
import in.dortarix.godel.util.KeyValueStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment browser's config: the copy last downloaded from the config location, or else the
 * one shipped in assets (dortarix/config.json). renewInfo downloads it again.
 */
public class ConfigService {
    private static final String TAG = ConfigService.class.getName();
    /**
     * Path inside the APK's assets, opened through AssetManager.
     */
    static final String SHIPPED_CONFIG = "dortarix/config.json";
    /**
     * File name inside the app's files directory. It is written by renewInfo and read first by
     * initConfig.
     */
    static final String CACHED_CONFIG = "dortarix_config.json";
    private static ConfigService instance;
    /**
     * Starts empty, so the getters return null before initConfig runs or when both sources fail.
     * It is always replaced whole, never changed in place, so an object obtained earlier from
     * getConfig keeps its old values.
     */
    private JSONObject config = new JSONObject();
    /**
     * Application context set by initConfig. renewInfo treats null here as the sign that
     * initConfig has not run yet.
     */
    private Context context;

    public static synchronized ConfigService getInstance() {
        if (instance == null) {
            instance = new ConfigService();
        }
        return instance;
    }

    public void resetSingleton() {
        synchronized (ConfigService.class) {
            instance = null;
        }
    }

    private static File cachedConfig(Context context) {
        return new File(context.getFilesDir(), CACHED_CONFIG);
    }

    public void initConfig(Context context) {
        this.context = context.getApplicationContext();
        File cached = cachedConfig(this.context);
        try {
            // A file that exists but cannot be read or parsed falls through to the shipped copy.
            // The early return happens only after a successful parse.
            if (cached.exists()) {
                config = new JSONObject(new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
                return;
            }
        } catch (IOException | JSONException e) {
            DortarixLogger.logError(TAG, "Downloaded config unreadable, using the shipped one", e);
        }
        try (InputStream in = this.context.getAssets().open(SHIPPED_CONFIG)) {
            config = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            DortarixLogger.logError(TAG, "Shipped config unreadable", e);
        }
    }

    /**
     * Reads the stream to its end in 8 KiB steps and returns the bytes. The caller keeps ownership
     * of the stream and closes it. RemoteAssetService uses this too.
     */
    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // With an 8192-byte buffer, read returns 0 never and -1 only at the end, so the test ends
        // the loop only at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Downloads the config from the config location on a thread of its own and keeps it; with
     * renewRemoteAssets, the remote assets that it names are fetched into the cache as well. Then
     * success or failure runs on the main thread.
     */
    public void renewInfo(final boolean renewRemoteAssets, final String clientId, Context context, final Runnable success,
                          final Runnable failure) {
        // renewInfo may be called before initConfig. Loading the local copy first gives the thread
        // an application context, and leaves a config in place if the download fails.
        if (this.context == null) {
            initConfig(context);
        }
        final Context appContext = this.context;
        final String location = DortarixBrowserFragment.getConfigLocation();
        // A handler on the main looper makes success and failure run on the UI thread, whichever
        // thread called renewInfo.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
                    // Any other status, such as 404 or 500, throws and ends in the failure
                    // callback.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("config location answered " + connection.getResponseCode());
                    }
                    byte[] body;
                    try (InputStream in = connection.getInputStream()) {
                        body = readAll(in);
                    }
                    // The body is parsed before it is written, so a body that is not valid JSON
                    // never replaces the cached file or the config.
                    JSONObject renewed = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    Files.write(cachedConfig(appContext).toPath(), body);
                    config = renewed;
                    if (renewed.has("CONFIG_TTL_MILLISECONDS")) {
                        // The TTL is stored only when the new config carries it. Otherwise the
                        // value stored earlier stays.
                        new KeyValueStore(appContext).putLong("CONFIG_TTL_MILLISECONDS", renewed.getLong("CONFIG_TTL_MILLISECONDS"));
                    }
                    GodelTracker.getInstance().trackKeyValue("config_renewed", clientId + " from " + location);
                    if (renewRemoteAssets) {
                        JSONObject remotes = renewed.optJSONObject("remotes");
                        // With no TTL ever stored, a cached asset counts as fresh for 30000 ms,
                        // that is 30 seconds.
                        long ttl = new KeyValueStore(appContext).getLong("CONFIG_TTL_MILLISECONDS", 30000L);
                        // Each value under "remotes" is treated as an asset URL, and no "remotes"
                        // object means no prefetch. A download that returns false does not stop
                        // the loop. An exception from getContent ends the loop and posts failure,
                        // even though the new config has already been saved.
                        for (java.util.Iterator<String> names = remotes != null ? remotes.keys() : null; names != null && names.hasNext(); ) {
                            RemoteAssetService.getInstance().getContent(remotes.getString(names.next()), appContext, ttl);
                        }
                    }
                    // Posted only after every prefetch has finished, so success can wait on
                    // several network requests.
                    main.post(success);
                } catch (IOException | JSONException | RuntimeException e) {
                    DortarixLogger.logError(TAG, "Config renewal from " + location + " failed", e);
                    main.post(failure);
                }
            }
        }, "godel-config").start();
    }

    public JSONObject getConfig() {
        return config;
    }

    /**
     * opt lookups return null for a missing key or a value of another type, and never throw.
     */
    public JSONObject getJSONObject(String key) {
        return config.optJSONObject(key);
    }

    public JSONArray getJSONArray(String key) {
        return config.optJSONArray(key);
    }

    public JSONObject getConfigForTrustManager() {
        return getJSONObject("trust_manager_config");
    }

    public JSONObject getConfigForWaitingDialog() {
        return getJSONObject("waiting_dialog_config");
    }

    public JSONObject getConfigLoseConditions() {
        return getJSONObject("lose_config_conditions");
    }

    /**
     * Lays the bank's entries of "pi_config" (payment instrument) over the session's config, e.g.
     * a bank's own fragment texts.
     */
    public void updatePiConfig(String bank) {
        JSONObject piConfig = getJSONObject("pi_config");
        // bank must be non-null. Its upper-cased form is the key, so "hdfc" finds pi_config.HDFC.
        JSONObject forBank = piConfig != null ? piConfig.optJSONObject(bank.toUpperCase()) : null;
        if (forBank != null) {
            try {
                // Works on a copy made by serialising and re-parsing, and swaps it in only after
                // every key was put, so a JSONException leaves config unchanged. Top-level keys
                // are replaced whole. Example: config {"a":1,"w":{"x":1}} with HDFC
                // {"a":2,"w":{"y":2}} becomes {"a":2,"w":{"y":2}} plus pi_config.
                JSONObject merged = new JSONObject(config.toString());
                for (java.util.Iterator<String> keys = forBank.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    merged.put(key, forBank.get(key));
                }
                config = merged;
            } catch (JSONException e) {
                DortarixLogger.logError(TAG, "pi_config of " + bank + " not applied", e);
            }
        }
    }
}
