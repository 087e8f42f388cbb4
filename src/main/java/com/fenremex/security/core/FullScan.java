/*
 * Scans everything the inherited app scanner covers, then every file found under the device's
 * storage roots. prepare must run first: it gathers the roots from the StorageLocator classes,
 * lists every file beneath them into filePaths, and returns the inherited item count plus the file
 * count. Callers then loop advance and scan while hasNext holds. advance sets inBase to say
 * whether the current item belongs to the superclass or is currentFilePath, and scan reads that
 * flag to either delegate or pass the path to the engine.
 */
package com.fenremex.security.core;

import android.content.Context;
import android.os.Build;

import com.mydata.msecurity.R;
import com.fenremex.security.AppContextProvider;
import com.fenremex.security.exception.EngineException;
import com.fenremex.security.util.AppInfo;
import com.fenremex.security.util.ScanResult;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class FullScan extends AppScanner implements ScanJob, Serializable {
    private Queue<File> directories = new LinkedList<>();

    private ArrayList<String> filePaths = new ArrayList<>();

    private int fileIndex = 0;

    private String currentFilePath = null;

    private boolean inBase = false;

    private int collectFiles() {
        for (File dir : directories) {

            // The ".*" regex accepts every file name and TrueFileFilter descends into every
            // subdirectory, so each file at any depth under dir is added.
            Collection<File> files = FileUtils.listFiles(dir, new RegexFileFilter(".*"), TrueFileFilter.INSTANCE);
            for (File file : files) {
                filePaths.add(file.getAbsolutePath());
            }
        }
        // Returns the total size of filePaths, which prepare adds to the inherited count as the
        // number of items to scan.
        return filePaths.size();
    }

    private void prepareDirectories() {
        int sdkInt = Build.VERSION.SDK_INT;

        StorageLocator.BaseLocator locator = new StorageLocator.FixedPathLocator(context);
        directories.addAll(locator.getLocations());

        // On API 13 and up the storage-list locator is refreshed against the fixed paths already
        // queued, and its results are appended; any exception it throws is swallowed, so the fixed
        // paths alone remain.
        if (sdkInt >= 13) {
            try {
                locator = new StorageLocator.StorageListLocator(context);
                locator.refresh(directories);
                directories.addAll(locator.getLocations());
            } catch (Exception ignored) {
            }
        }

        if (sdkInt >= 19) {
            locator = new StorageLocator.ExternalDirsLocator(context);
            locator.refresh(directories);
            // On API 19 and up the queue is replaced by this locator's result instead of appended
            // to, after it has been refreshed with the roots gathered so far.
            directories = locator.getLocations();
        }
    }

    public FullScan(Context context, ScanEngine engine) {
        super(context, engine);
    }

    @Override
    public int prepare() {
        int c = 0;
        c += super.prepare();
        prepareDirectories();
        c += collectFiles();
        return c;
    }

    @Override
    public void scan(ScanCallback callback) throws EngineException {
        if (inBase) {
            super.scan(callback);
        } else {
            // Only the path is given to AppInfo here; no package name is looked up for loose
            // files.
            AppInfo appInfo = new AppInfo(currentFilePath);
            callback.onResult(new ScanResult(appInfo, engine.scanFile(currentFilePath)));
        }
    }

    @Override
    public boolean hasNext() {
        return super.hasNext() || fileIndex < filePaths.size();
    }

    @Override
    public void advance() {
        // Base items always come first. fileIndex only moves once the inherited scan has nothing
        // left.
        if (super.hasNext()) {
            inBase = true;
            super.advance();
        } else if (hasNext()) {
            inBase = false;
            // Post-increment: the first file call reads index 0, and hasNext turns false once
            // fileIndex reaches filePaths.size().
            currentFilePath = filePaths.get(fileIndex++);
        }
    }

    @Override
    public String getTitle() {
        // Falls back to the application-wide context when no context is set, and to a fixed
        // English title when neither is available.
        Context c = context != null ? context : AppContextProvider.getContext();
        if (c == null) {
            return "Full Scan";
        }
        return c.getResources().getString(R.string.full_scan);
    }

    @Override
    public int getType() {
        // SingleFileScan returns 2, so the value tells the two job kinds apart.
        return 1;
    }

}
