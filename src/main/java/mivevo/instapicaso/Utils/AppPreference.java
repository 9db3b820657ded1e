/*
 * Wraps one private SharedPreferences file behind typed getters and setters, so every caller
 * shares the same store and key names.
 */
package mivevo.instapicaso.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own preference file (catalog, downloads and first-visit flags), apart from the
 * default preferences that Home keeps its ads in.
 */
public class AppPreference {
    private final SharedPreferences preferences;

    public AppPreference(Context context) {
        preferences = context.getSharedPreferences("instapicaso", Context.MODE_PRIVATE);
    }

    /**
     * Missing keys read as null, 0 and false respectively.
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public int getInteger(String key) {
        return preferences.getInt(key, 0);
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void setString(String key, String value) {
        // apply updates the in-memory values at once and writes the file in the background, so a
        // read right after this sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public void setInteger(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void clearPreference() {
        // Removes every key in this file, not just one group of them.
        preferences.edit().clear().apply();
    }
}
