/*
 * When real-time protection is on, reacts to a package broadcast by resolving the package's APK
 * path and label, and optionally marking it as a keylogger candidate. It then stops any running
 * ScanService and starts a new one carrying a FileScanner for that APK. A package counts as a
 * candidate only when both anti-keylogger preferences are on and it is a non-system input method
 * or the non-system default SMS app.
 */
package com.fenremex.security.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Telephony;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.fenremex.security.exception.EngineException;
import com.fenremex.security.core.AvEngine;
import com.fenremex.security.core.FileScanner;
import com.fenremex.security.service.ScanService;
import com.fenremex.security.util.AppInfo;
import com.fenremex.security.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class PackageInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppPreferences prefs = AppPreferences.getInstance(context);
        boolean realTimeProtection = prefs.getBoolean("realtime_protection", false);
        boolean pRealTime = prefs.getBoolean("prealtime", false);
        boolean pAntiKeylogger = prefs.getBoolean("pantikeylogger", false);
        boolean antikeylogger = prefs.getBoolean("anti_keylogger", false);
        // Both preferences default to false and both must be true before anything happens.
        if(pRealTime && realTimeProtection) {
            // For a data URI such as package:com.example.app, the scheme-specific part is the bare
            // package name.
            String packageName = intent.getData().getEncodedSchemeSpecificPart();
            PackageManager pkgManager = context.getPackageManager();

            ApplicationInfo appInfo;
            try {
                appInfo = pkgManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                // If the package cannot be resolved, the broadcast is ignored and no scan starts.
                return;
            }
            String appname = pkgManager.getApplicationLabel(appInfo).toString();
            String sourceDir = appInfo.sourceDir;
            boolean isKeyLogger = false;
            if (pAntiKeylogger && antikeylogger) {
                List<String> inputMethodPackageNames = new ArrayList<>();

                InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                try {
                    // Blocks onReceive for one second before the input method list is read.
                    Thread.sleep(1000);
                } catch(InterruptedException e){
                    e.printStackTrace();
                }
                if (inputMethodManager != null) {
                    for (InputMethodInfo ime : inputMethodManager.getInputMethodList()) {
                        try {
                            int flags = pkgManager.getApplicationInfo(ime.getPackageName(), PackageManager.GET_META_DATA).flags;
                            // System input methods are skipped; if the lookup throws, control
                            // falls through and the package is still added.
                            if (((flags & ApplicationInfo.FLAG_SYSTEM) ==
                                    ApplicationInfo.FLAG_SYSTEM)) {
                                continue;
                            }
                        } catch (PackageManager.NameNotFoundException ignored) {}
                        inputMethodPackageNames.add(ime.getPackageName());
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        String defaultSms = Telephony.Sms.getDefaultSmsPackage(context);
                        int flags =
                                pkgManager.getApplicationInfo(defaultSms, PackageManager.GET_META_DATA).flags;
                        // The default SMS app is added only when it is not a system app.
                        if (!((flags & ApplicationInfo.FLAG_SYSTEM) ==
                                ApplicationInfo.FLAG_SYSTEM)) {
                            inputMethodPackageNames.add(defaultSms);
                        }
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
                // The list is built only to test membership of the package from the broadcast.
                isKeyLogger = inputMethodPackageNames.contains(packageName);
            }

            try {
                Intent scanIntent = new Intent(context, ScanService.class);
                // Any running scan is stopped so that the service is started fresh with this file
                // as its scan object.
                if (ScanService.running) {
                    context.stopService(scanIntent);
                }
                AppInfo info = new AppInfo(sourceDir, packageName, isKeyLogger);
                FileScanner fileScan = new FileScanner(context, AvEngine.getInstance(context), info);
                scanIntent.putExtra("appname", appname);
                // The scanner travels inside the intent under scan_object, with the label under
                // appname for the service to read.
                scanIntent.putExtra("scan_object", fileScan);
                context.startService(scanIntent);
            } catch (EngineException ignored) {
                // TODO: handle this exception
            }
        }
    }
}
