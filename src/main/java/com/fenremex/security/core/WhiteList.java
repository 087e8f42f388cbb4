/*
 * Process-wide string set kept in AppPreferences under the key "white_list". add and remove only
 * change memory. save writes the whole set as a String array, and load replaces the memory
 * contents with that stored array, so edits are lost unless save runs. Each getInstance call
 * rebinds the preferences to the context it is given.
 */
package com.fenremex.security.core;

import android.content.Context;

import com.fenremex.security.util.AppPreferences;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class WhiteList implements Iterable<String> {
    private Set<String> entries;
    private AppPreferences prefs;
    private static WhiteList instance = null;

    private WhiteList(Context context) {
        entries = new HashSet<>();
        setContext(context);
    }

    public static WhiteList getInstance(Context context) {
        if (instance != null) {
            instance.setContext(context);
        } else {
            instance = new WhiteList(context);
        }
        return instance;
    }

    public int size() {
        return entries.size();
    }

    public boolean contains(String item) {
        return entries.contains(item);
    }

    public void save() {
        // Copies the set into an array for storage, in HashSet iteration order rather than
        // insertion order.
        String[] items = new String[entries.size()];
        int i = 0;
        for (String item: entries) {
            items[i++] = item;
        }
        prefs.putObject("white_list", items);
    }

    public void setContext(Context context) {
        prefs = AppPreferences.getInstance(context);
    }

    public void add(String item) {
        entries.add(item);
    }

    public void load() {
        // Clearing first makes load a full replace; when nothing is stored the array is null and
        // the list ends up empty.
        entries.clear();
        String[] items = prefs.getObject("white_list", String[].class);
        if (items != null) {
            for (String item: items) {
                entries.add(item);
            }
        }
    }

    public void remove(String item) {
        entries.remove(item);
    }

    @Override public Iterator<String> iterator() {
        return entries.iterator();
    }
}
