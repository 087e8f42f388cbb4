/*
 * Singleton over the private "appconfig" SharedPreferences, offering typed getters and setters
 * plus storage of whole objects as Gson JSON strings. Each getInstance call rebinds the singleton
 * to the Context it is given, so the most recent caller's Context is the one used. Every put goes
 * through one shared editor and is applied at once.
 */
package com.fenremex.security.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class AppPreferences {
    private static AppPreferences instance = null;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Gson gson = new Gson();

    private AppPreferences(Context ctx) {
        initPrefs(ctx);
    }

    public static AppPreferences getInstance(Context ctx) {
        if (instance == null)
            instance = new AppPreferences(ctx);
        else
            instance.initPrefs(ctx);

        return instance;
    }

    /**
     * A null Context leaves prefs and editor null. After that, getBoolean returns its default,
     * while the other getters and every put throw NullPointerException.
     */
    private void initPrefs(Context ctx) {
        if (ctx != null) {
            prefs = ctx.getSharedPreferences("appconfig", Context.MODE_PRIVATE);
            editor = prefs.edit();
        } else {
            prefs = null;
            editor = null;
        }
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    /**
     * Returns null when the key is missing or empty, or when its JSON doesn't parse as type,
     * because parse errors are swallowed.
     */
    public <T> T getObject(final String key, final Class<T> type) {
        T obj = null;
        final String s = getString(key, "");

        if (s != null && !s.equals("")) {
            try {
                obj = gson.fromJson(s, type);
            } catch (JsonSyntaxException e) {
            }
        }

        return obj;
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    /**
     * A null object is stored as an empty string, which getObject reads back as null, so null
     * survives the round trip.
     */
    public <T> void putObject(String key, T o) {
        String s;

        if (o == null)
            s = "";
        else
            s = gson.toJson(o);

        // apply updates memory at once and writes to disk in the background, and it reports no
        // failure.
        editor.putString(key, s);
        editor.apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return (prefs != null) ? prefs.getBoolean(key, def) : def;
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.apply();
    }

    public void putLong(String key, long value) {
        editor.putLong(key, value);
        editor.apply();
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
        editor.apply();
    }

    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.apply();
    }
}
