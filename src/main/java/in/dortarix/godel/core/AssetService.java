/*
 * Keeps asset text in memory per URL. The first get for a URL reads RemoteAssetService's cached
 * file, and later gets return the stored string without touching the disk. resetSingleton drops
 * the instance, so the next getInstance starts with an empty map.
 */
package in.dortarix.godel.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The session's copies of the cached remote assets, read once and kept until the session ends.
 */
public class AssetService {
    private static AssetService instance;
    private final Map<String, String> contents = new HashMap<>();

    public static synchronized AssetService getInstance() {
        if (instance == null) {
            instance = new AssetService();
        }
        return instance;
    }

    public void resetSingleton() {
        synchronized (AssetService.class) {
            instance = null;
        }
    }

    public synchronized String get(Context context, String url) {
        if (!contents.containsKey(url)) {
            String content = RemoteAssetService.getInstance().read(context, url);
            // A miss is not stored, so a later get tries the file again once the asset has been
            // downloaded.
            if (content == null) {
                return null;
            }
            contents.put(url, content);
        }
        return contents.get(url);
    }
}
