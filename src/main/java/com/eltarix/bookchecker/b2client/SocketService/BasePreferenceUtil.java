/*
 * Static access to the app's default SharedPreferences, created once and cached, with typed put
 * and get helpers keyed by string. Every put writes synchronously through commit. The no-argument
 * instance() builds from ContextUtil.CONTEXT, which instance(Context) sets, so a context must be
 * in place before the first call.
 */
package com.eltarix.bookchecker.b2client.SocketService;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

public class BasePreferenceUtil {

    /**
     * Filled on first use. Later contexts never replace it.
     */
    private static SharedPreferences _preference;

    public static SharedPreferences instance() {
        if (_preference == null) {
            _preference = PreferenceManager.getDefaultSharedPreferences(ContextUtil.CONTEXT);
        }
        return _preference;
    }

    public static SharedPreferences instance(Context context) {
        // Overwrites the shared context on every call, even when the preferences are already
        // cached.
        ContextUtil.CONTEXT = context;

        if (_preference == null) {
            _preference = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return _preference;
    }

    public static void put(String key, String value) {
        // commit blocks until the value is written, and its success flag is ignored.
        SharedPreferences.Editor editor = instance().edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String get(String key) {
        // Null when the key is absent. getWithNullToBlank gives an empty string instead.
        return instance().getString(key, null);
    }

    public static String getWithNullToBlank(String key) {
        return instance().getString(key, "");
    }

    public static void put(String key, boolean value) {
        SharedPreferences.Editor editor = instance().edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean get(String key, boolean def) {
        return instance().getBoolean(key, def);
    }

    public static void put(String key, int value) {
        SharedPreferences.Editor editor = instance().edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static int get(String key, int def) {
        return instance().getInt(key, def);
    }

    public static void put(String key, Set<String> values) {
        SharedPreferences.Editor editor = instance().edit();
        editor.putStringSet(key, values);
        editor.commit();
    }

    public static Set<String> getStringSet(String key) {
        // Null when the key is absent. No copy is made here of the set the preferences return.
        return instance().getStringSet(key, null);
    }
}
