package com.fenremex.security.util;

import java.io.Serializable;

/**
 * A scanned item: a file path and, for an installed app, its package name.
 */
public class AppInfo implements Serializable {
    public String path;
    public String packageName;
    public boolean inputApp;
    public boolean isInstalled;

    public AppInfo(String path) {
        this(path, null);
    }

    public AppInfo(String path, String packageName) {
        this(path, packageName, false);
    }

    public AppInfo(String path, String packageName, boolean inputApp) {
        this.path = path;
        this.packageName = packageName;
        this.inputApp = inputApp;
        this.isInstalled = packageName != null;
    }
}
