package com.fenremex.security.core;

import android.content.Context;

import com.fenremex.security.exception.EngineException;

/**
 * The scanning engine as the scan jobs, the update task and the screens use it.
 */
public interface ScanEngine {
    String scanFile(String path) throws EngineException;

    String scanCertificate(byte[] cert, boolean inputApp) throws EngineException;

    void update() throws EngineException;

    boolean checkForUpdate(StringBuilder url) throws EngineException;

    int dbVersion();

    void setContext(Context context);
}
