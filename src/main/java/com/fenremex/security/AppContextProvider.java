package com.fenremex.security;

import android.content.Context;

/**
 * Holds the application context for code that has none of its own.
 */
public class AppContextProvider {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context applicationContext) {
        context = applicationContext;
    }
}
