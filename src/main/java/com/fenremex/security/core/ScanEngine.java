package com.fenremex.security.core;

import android.content.Context;

import com.fenremex.security.exception.EngineException;

/**
 * The scanning engine as the scan jobs, the update task and the screens use it.
 */
public interface ScanEngine {
    String scanText(String text) throws EngineException;

    String scanCertificate(byte[] cert, boolean fullScan) throws EngineException;

    void update() throws EngineException;

    boolean checkForUpdate(StringBuilder url) throws EngineException;

    int dbVersion();

    void setContext(Context context);
}
