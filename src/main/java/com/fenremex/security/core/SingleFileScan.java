/*
 * Scan job for exactly one file path. prepare reports one item, and hasNext stays true only until
 * the first advance, so a hasNext/advance/scan loop scans the file once. scan looks up the package
 * name for the path and hands the engine's verdict to the callback as a ScanResult. Only path and
 * done are serialized; context and engine must be set again as the field comment describes.
 */
package com.fenremex.security.core;

import android.content.Context;

import com.mydata.msecurity.R;
import com.fenremex.security.AppContextProvider;
import com.fenremex.security.exception.EngineException;
import com.fenremex.security.util.AppInfo;
import com.fenremex.security.util.ScanResult;
import com.fenremex.security.util.Utils;

import java.io.Serializable;

public class SingleFileScan implements ScanJob, Serializable {
    private String path;
    private boolean done = false;
    /**
     * Context and engine are transient. After deserialization, setEngine must run before
     * setContext, because setContext forwards the context to the engine. Both must run before
     * scan.
     */
    private transient Context context;
    private transient ScanEngine engine;

    public SingleFileScan(Context context, ScanEngine engine, String path) {
        this.context = context;
        this.engine = engine;
        this.path = path;
    }

    @Override public int prepare() {
        return 1;
    }

    @Override public void setContext(Context context) {
        this.context = context;
        // Dereferences engine, so calling this while engine is null throws NullPointerException.
        engine.setContext(context);
    }

    @Override public void setEngine(ScanEngine engine) {
        this.engine = engine;
    }

    @Override public void scan(ScanCallback callback) throws EngineException {
        // The package name is resolved from the file path, so the result can be tied to an app
        // when the path belongs to one.
        AppInfo appInfo = new AppInfo(path, Utils.getPackageNameForSource(path));
        callback.onResult(new ScanResult(appInfo, engine.scanFile(path)));
    }

    @Override public boolean hasNext() {
        return !done;
    }

    @Override public void advance() {
        done = true;
    }

    @Override public String getTitle() {
        Context c = context != null ? context : AppContextProvider.getContext();
        if (c == null) {
            return "File Scan";
        }
        // A missing context falls back first to the application context and then to a fixed
        // English title.
        return c.getResources().getString(R.string.single_file_scan);
    }

    @Override public int getType() {
        return 2;
    }

}
