package in.dortarix.godel.util;

import android.graphics.Color;

import in.dortarix.godel.core.ConfigService;

import org.json.JSONObject;

/**
 * The assistant fragments' texts and timings: the config's "fragment_config" object, loaded again
 * whenever the config or the bank changes.
 */
public class FragmentConfig {
    private static JSONObject values = new JSONObject();

    public static void load() {
        JSONObject loaded = ConfigService.getInstance().getJSONObject("fragment_config");
        values = loaded != null ? loaded : new JSONObject();
    }

    public static String get(String key) {
        return values.has(key) && !values.isNull(key) ? values.optString(key) : null;
    }

    public static String get(String key, String defaultValue) {
        String value = get(key);
        return value != null ? value : defaultValue;
    }

    public static String getString(String key) {
        return get(key);
    }

    public static String getStringOrDefault(String key, String defaultValue) {
        return get(key, defaultValue);
    }

    /**
     * The colour given as text (e.g. "#80000000"), or 0 when there is none or it can't be read.
     */
    public static int getColor(String key) {
        try {
            String value = get(key);
            return value != null ? Color.parseColor(value) : 0;
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
