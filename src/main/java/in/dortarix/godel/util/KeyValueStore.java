/*
 * Wraps one private preferences file and stores each write time beside its value, under the key
 * with "_written_at" appended. The time is written in the same apply as the value, and remove
 * drops both.
 */
package in.dortarix.godel.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The payment browser's shared preferences. Each write also records when it was made, which
 * getNotExpired reads.
 */
public class KeyValueStore {
    private static final String WRITTEN_AT = "_written_at";
    private final SharedPreferences preferences;

    public KeyValueStore(Context context) {
        preferences = context.getSharedPreferences("dortarix_godel", Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor edit(String key) {
        // Returns an editor that already holds the timestamp, so each put only adds its value and
        // applies.
        return preferences.edit().putLong(key + WRITTEN_AT, System.currentTimeMillis());
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        edit(key).putString(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        edit(key).putInt(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        edit(key).putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, Boolean value) {
        edit(key).putBoolean(key, value).apply();
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public void remove(String key) {
        preferences.edit().remove(key).remove(key + WRITTEN_AT).apply();
    }

    /**
     * The stored value as text while it is younger than lifeMillis, else null.
     */
    public String getNotExpired(String key, long lifeMillis) {
        Object value = preferences.getAll().get(key);
        long writtenAt = preferences.getLong(key + WRITTEN_AT, 0L);
        // A key written outside this class has no timestamp, so it reads as 0 and counts as
        // expired. The age must be strictly below lifeMillis: with lifeMillis 60000, a value
        // written 59999 ms ago is returned and one written 60000 ms ago is not.
        if (value == null || System.currentTimeMillis() - writtenAt >= lifeMillis) {
            return null;
        }
        // Any stored type becomes text, so a stored true comes back as "true" and an int 5 as "5".
        return String.valueOf(value);
    }
}
