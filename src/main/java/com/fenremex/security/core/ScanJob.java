package com.fenremex.security.core;

import android.content.Context;

import com.fenremex.security.exception.EngineException;
import com.fenremex.security.util.ScanResult;

import java.io.Serializable;

/**
 * A scan that ScanService runs item by item: prepare, then advance and scan while hasNext. Jobs
 * travel to the service in the "scan_object" extra; context and engine are set again there.
 */
public interface ScanJob extends Serializable {
    interface ScanCallback {
        void onResult(ScanResult result);
    }

    int prepare();

    void setContext(Context context);

    void setEngine(ScanEngine engine);

    void scan(ScanCallback callback) throws EngineException;

    boolean hasNext();

    void advance();

    String getTitle();

    int getType();
}
