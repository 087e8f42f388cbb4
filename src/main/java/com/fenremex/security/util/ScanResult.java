package com.fenremex.security.util;

/**
 * One scanned item with the engine's JSON answer for it.
 */
public class ScanResult {
    public AppInfo appInfo;
    public String json;

    public ScanResult(AppInfo appInfo, String json) {
        this.appInfo = appInfo;
        this.json = json;
    }
}
