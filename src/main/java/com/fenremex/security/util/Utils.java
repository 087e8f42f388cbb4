/*
 * Static helpers shared by the UI and scan code: dp conversion, icon and label lookup for files
 * and installed apps, date and duration formatting, a device id derived from ANDROID_ID, a file's
 * MD5, and sending a threat report over a TCP socket. The static initializer fills an
 * extension-to-icon table and a map from installed apps' source paths to package names. That map
 * needs AppContextProvider to hold a context already; otherwise it stays empty until
 * loadPackageMap is called. Many failures are swallowed and show up as null, a default icon or an
 * unsent report.
 */
package com.fenremex.security.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.google.gson.Gson;
import com.mydata.msecurity.R;
import com.fenremex.security.AppContextProvider;
import com.fenremex.security.core.AvEngine;
import com.fenremex.security.exception.EngineException;
import com.fenremex.security.ui.ThreatAdapter;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Utils {

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
     * 0.5 = 5.
     */
    public static int dpToPx(Context ctx, int dp) {
        float density = ctx.getResources().getDisplayMetrics().density;
        return (int)(dp * density + 0.5f);
    }

    /**
     * Keys include the leading dot, because getFileIcon takes the extension from the last dot
     * onwards.
     */
    private static final Map<String, Integer> iconByExtension = new HashMap<String, Integer>();
    /**
     * Filled by loadPackageMap so that getPackageNameForSource can map an APK path back to its
     * package.
     */
    private static final Map<String, String> packageBySourceDir = new HashMap<String, String>();

    static {
        iconByExtension.put(".apk", R.drawable.ic_file_apk);
        iconByExtension.put(".avi", R.drawable.ic_file_avi);
        iconByExtension.put(".bmp", R.drawable.ic_file_bmp);
        iconByExtension.put(".doc", R.drawable.ic_file_doc);
        iconByExtension.put("", R.drawable.ic_file_docx);
        iconByExtension.put(".flash", R.drawable.ic_file_flash);
        iconByExtension.put("", R.drawable.ic_file_flv);
        iconByExtension.put(".gif", R.drawable.ic_file_gif);
        iconByExtension.put(".jpg", R.drawable.ic_file_jpg);
        iconByExtension.put("", R.drawable.ic_file_mov);
        iconByExtension.put("", R.drawable.ic_file_mp3);
        iconByExtension.put("", R.drawable.ic_file_mp4);
        iconByExtension.put("", R.drawable.ic_file_mpg);
        iconByExtension.put(".pdf", R.drawable.ic_file_pdf);
        iconByExtension.put("", R.drawable.ic_file_rar);
        iconByExtension.put("", R.drawable.ic_file_swf);
        iconByExtension.put(".txt", R.drawable.ic_file_txt);
        iconByExtension.put(".wav", R.drawable.ic_file_wav);
        iconByExtension.put("", R.drawable.ic_file_wma);
        iconByExtension.put("", R.drawable.ic_file_wmv);
        iconByExtension.put(".zip", R.drawable.ic_file_zip);

        // Runs the first time Utils is used. If no application context is set yet, loadPackageMap
        // leaves the map empty.
        loadPackageMap(AppContextProvider.getContext());
    }

    private static char[] bk = {};

    /**
     * Without a package, the icon is chosen by a case-sensitive extension match, so "a.PDF" and
     * paths with no dot get the default icon. With a package, the app's installed icon is used, or
     * the default icon if the package isn't installed.
     */
    public static Drawable getFileIcon(Context context, AppInfo info) {
        Drawable defIcon = ContextCompat.getDrawable(context, R.drawable.ic_file_default);

        if (info.packageName == null) {
            int lastDot = info.path.lastIndexOf(".");
            if (lastDot != -1) {
                // The substring keeps the dot: "/x/report.pdf" gives ".pdf". A dot in a directory
                // name, as in "/d.v2/file", gives ".v2/file", which matches nothing.
                String ext = info.path.substring(lastDot, info.path.length());
                Integer iconId = iconByExtension.get(ext);
                if (iconId == null) {
                    return defIcon;
                } else {
                    return ContextCompat.getDrawable(context, iconId.intValue());
                }
            }

            return defIcon;
        }

        try {
            return context.getPackageManager().getApplicationIcon(info.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return defIcon;
        }
    }

    // XORs the embedded characters with a repeating key
    public static String xorDecode() {
        char[] key = "qCbankOe".toCharArray();
        char[] k = new char[bk.length];

        // Each character is XORed with the key character at the same index modulo the key length,
        // so the output is as long as bk.
        for (int i = 0; i < bk.length; i++) {
            k[i] = (char)(bk[i] ^ key[i % key.length]);
        }

        return String.valueOf(k);
    }

    public static String formatDate(long timestamp) {
        return formatDateTime(timestamp, true);
    }

    public static String formatDateTime(long timestamp, boolean appendTime) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(timestamp);

        if (appendTime) {
            // Calendar.MONTH counts from 0, hence the +1, which turns January into 1.
            return String.format("", cal.get(Calendar.DATE), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR),
                    cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        } else {
            return String.format("", cal.get(Calendar.DATE), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR));
        }
    }

    /**
     * Returns null for a null name or for a package that isn't installed.
     */
    public static String getAppLabel(Context context, String packageName) {
        String appLabel = null;

        if (packageName != null) {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = null;
            try {
                applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
            }

            if (applicationInfo != null) {
                appLabel = packageManager.getApplicationLabel(applicationInfo).toString();
            }
        }

        return appLabel;
    }

    public static String getPackageNameForSource(String sourceDir) {
        return packageBySourceDir.get(sourceDir);
    }

    /**
     * Clears the map and rebuilds it from the apps installed now, so apps installed later are
     * found only after another call. A null context leaves the map unchanged.
     */
    public static void loadPackageMap(Context context) {
        if (context != null) {
            packageBySourceDir.clear();

            List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo info : packages) {
                packageBySourceDir.put(info.sourceDir, info.packageName);
            }
        }
    }

    /**
     * Collects the engine's database version ("?" if the engine fails), the MD5 of the file at
     * item.packageName and the item as JSON, writes them as one request, and waits for no reply.
     * Any I/O error, including a failed MD5, is dropped silently.
     */
    public static void sendThreatReport(Context context, ThreatAdapter.ThreatItem item) {
        Socket so = null;
        OutputStream os = null;
        InputStream is = null;

        Gson gson = new Gson();

        String dbv = "?";

        try {
            dbv = String.valueOf(AvEngine.getInstance(context).dbVersion());
        } catch (EngineException e) {
        }

        try {
            String req = String.format("", dbv, getFileMd5(item.packageName), gson.toJson(item));

            so = new Socket();
            // The connect attempt gives up after 2000 ms. The read timeout is also set, although
            // no reply is ever read.
            so.setSoTimeout(2000);
            so.connect(new InetSocketAddress("", 8025), 2000);
            os = so.getOutputStream();
            is = so.getInputStream();
            os.write(req.getBytes());
        } catch (IOException e) {
        } finally {
            // Closing in finally releases the socket on every path, and closeQuietly ignores nulls
            // left by a failure before a stream was opened.
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(so);
        }
    }

    /**
     * Truncates to whole seconds before splitting: 125400 ms becomes 125 s, which is 2 min 5 s.
     */
    public static String formatDuration(long duration) {
        String time;

        duration /= 1000;
        long min = duration / 60;
        long sec = duration % 60;

        time = String.format("", min, sec);

        return time;
    }

    /**
     * ANDROID_ID is used with prefix "50" when, once upper-cased, it holds only hex digits.
     * Otherwise the current time in ms replaces it with prefix "51", so that id changes on every
     * call. The chosen value is MD5-hashed and the first 20 upper-case hex digits are appended,
     * giving 22 characters in all.
     */
    public static String generateDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();
        String prefix = "50";
        String hex = "0123456789ABCDEF";
        boolean raw = false;

        for (char ch : id.toCharArray()) {
            if (hex.indexOf(ch) == -1) {
                raw = true;
                break;
            }
        }

        if (raw) {
            id = String.valueOf(System.currentTimeMillis());
            prefix = "51";
        }

        return prefix + new String(Hex.encodeHex(DigestUtils.md5(id))).toUpperCase().substring(0, 20);
    }

    public static String getFileName(String path) {
        return FilenameUtils.getName(path);
    }

    /**
     * Builds and sends the same request as sendThreatReport, with the same timeouts and port.
     */
    public static void sendThreatReportSecondary(Context context, ThreatAdapter.ThreatItem item) {
        Socket so = null;
        OutputStream os = null;
        InputStream is = null;

        Gson gson = new Gson();

        String dbv = "?";

        try {
            dbv = String.valueOf(AvEngine.getInstance(context).dbVersion());
        } catch (EngineException e) {
        }

        try {
            String req = String.format("", dbv, getFileMd5(item.packageName), gson.toJson(item));

            so = new Socket();
            so.setSoTimeout(2000);
            so.connect(new InetSocketAddress("", 8025), 2000);
            os = so.getOutputStream();
            is = so.getInputStream();
            os.write(req.getBytes());
        } catch (IOException e) {
        } finally {
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(so);
        }
    }

    /**
     * Streams the whole file through MD5 and returns 32 upper-case hex digits. The stream is
     * closed even if reading fails, and a missing or unreadable file throws IOException.
     */
    public static String getFileMd5(String path) throws IOException {
        FileInputStream is;
        byte[] data;

        is = new FileInputStream(new File(path));
        try {
            data = DigestUtils.md5(is);
        } finally {
            IOUtils.closeQuietly(is);
        }

        return new String(Hex.encodeHex(data)).toUpperCase();
    }
}
