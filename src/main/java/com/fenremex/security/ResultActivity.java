/*
 * Shows the outcome of a scan and lets the user act on each detected threat. onCreate reads the
 * scan figures from the launching Intent. It then either takes a single threat item from the
 * Intent (scan type 3) or loads the one-JSON-object-per-line list in results.dat, and picks the
 * clean or alarm layout. Deleting, whitelisting or uninstalling puts an item into removedThreats,
 * and a ResultPruner posted on the shared Handler every 500 ms drops the ones that are gone or
 * whitelisted, then rebuilds the list. onResume starts the pruner and acquires the whitelist;
 * onPause stops the callbacks, saves and releases the whitelist, stores the summary figures in
 * preferences and rewrites results.dat, so the whitelist is null between the two.
 */
package com.fenremex.security;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import com.mydata.msecurity.R;
import com.fenremex.security.core.WhiteList;
import com.fenremex.security.ui.ThreatAdapter;
import com.fenremex.security.ui.TopBarController;
import com.fenremex.security.util.AnalyticsApplication;
import com.fenremex.security.util.AppInfo;
import com.fenremex.security.util.AppPreferences;
import com.fenremex.security.util.SdCardFileChecker;
import com.fenremex.security.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.commons.io.IOUtils;

public class ResultActivity extends Activity {

    /**
     * Threats shown in the list. Filled in onCreate, reloaded in onResume for scan types other
     * than 3, trimmed by ResultPruner and written back to results.dat in onPause. Whether it is
     * empty decides which layout setupResultViews uses.
     */
    private ArrayList<ThreatAdapter.ThreatItem> threats;
    /**
     * Items the user acted on that wait for ResultPruner to confirm they are gone. deleteThreat
     * and the whitelist action add each item at most once.
     */
    private ArrayList<ThreatAdapter.ThreatItem> removedThreats;
    /**
     * Acquired in onResume and set to null in onPause, so it can only be used while the activity
     * is resumed.
     */
    private WhiteList whitelistManager;

    /**
     * Intent extra "scan", -1 when absent. 3 means a single item arrived in the Intent, 2 allows
     * the install hand-off when nothing was found, and any other value loads results.dat.
     */
    private int scanType;
    /**
     * Copied from the Intent. scanId goes into every analytics message as id=..., and scanTypeName
     * is displayed and persisted in onPause.
     */
    private String scanId;
    private String scanTypeName;

    /**
     * Serializable extra "app_info". Its path is used by the install hand-off and by
     * sendAppReport.
     */
    private AppInfo appInfo;

    /**
     * Counters from the Intent, defaulting to 0. threatsFound keeps the reported count even as the
     * list shrinks, while threats_left in onPause uses the current list size.
     */
    private long threatsFound, filesScanned;
    /**
     * Start time and duration as longs, formatted through Utils for display.
     */
    private long scanStartTime, scanDuration;

    /**
     * These three views exist only in the alarm layout and stay null when the clean layout is
     * shown.
     */
    private TextView threatListHeader;
    private RecyclerView threatList;
    private View deleteAllButton;

    /**
     * Created in onCreate on the main thread. ResultPruner reposts itself on it, and onPause
     * clears every pending callback on it.
     */
    private Handler handler;
    private TopBarController topBarController;

    private FirebaseAnalytics tracker;

    /**
     * Ties answers in onActivityResult to the SD-card folder picker.
     */
    private final int sdCardRequestCode = 42;
    /**
     * Tree URI the user picked. Once it is set, later failed file deletions use SdCardFileChecker
     * instead of launching the picker again.
     */
    private Uri sdCardUri = null;
    /**
     * Set when the SD-card folder picker is launched and cleared in onActivityResult when it answers.
     */
    private AtomicBoolean awaitingSdPermission = new AtomicBoolean(false);

    /**
     * Picks the layout by whether the list is empty: the okay layout for no threats, the alarm
     * layout otherwise, each with its own view ids for the same five summary values. Only the
     * alarm layout gets the RecyclerView, header and delete-all button wired up. With the okay
     * layout these fields stay null, so refreshThreatList must not run then.
     */
    private void setupResultViews() {
        TextView txtScanType, txtThreatsFound, txtFilesScanned;
        TextView txtScanStartTime, txtScanDuration;

        if (!hasThreats()) {
            setContentView(R.layout.activity_result_okay);
            txtScanType = (TextView) findViewById(R.id.txtValScanTypeResultOkay);
            txtThreatsFound = (TextView) findViewById(R.id.txtValThreatsFoundResultOkay);
            txtFilesScanned = (TextView) findViewById(R.id.txtValFilesScannedResultOkay);
            txtScanStartTime = (TextView) findViewById(R.id.txtValScanStartTimeResultOkay);
            txtScanDuration = (TextView) findViewById(R.id.txtValScanDurationResultOkay);
        } else {
            setContentView(R.layout.activity_result_alarm);
            txtScanType = (TextView) findViewById(R.id.txtValScanTypeResultAlarm);
            txtThreatsFound = (TextView) findViewById(R.id.txtValThreatsFoundResultAlarm);
            txtFilesScanned = (TextView) findViewById(R.id.txtValFilesScannedResultAlarm);
            txtScanStartTime = (TextView) findViewById(R.id.txtValScanTimeResultAlarm);
            txtScanDuration = (TextView) findViewById(R.id.txtValScanDurationResultAlarm);
        }

        txtScanType.setText(scanTypeName);
        txtThreatsFound.setText(String.valueOf(threatsFound));
        txtFilesScanned.setText(String.valueOf(filesScanned));
        txtScanStartTime.setText(Utils.formatDate(scanStartTime));
        txtScanDuration.setText(Utils.formatDuration(scanDuration));

        // Created here after the layout is set. onResume and onPause call it without a null check,
        // so it must exist by the time they run.
        topBarController = new TopBarController(this);

        if (hasThreats()) {
            threatListHeader = (TextView) findViewById(R.id.txtThreatListHeader);
            threatList = (RecyclerView) findViewById(R.id.listThreatsResult);
            deleteAllButton = findViewById(R.id.lytBtnDeleteAllResult);

            // A RecyclerView needs a layout manager before the adapter set in refreshThreatList
            // can render rows.
            threatList.setLayoutManager(new LinearLayoutManager(this));

            refreshThreatList();
            bindDeleteAllButton();
        }
    }

    /**
     * Posts one JSON record about the given app to the handler URL stored in preferences. It does
     * nothing unless handler_url, partnerId and userId are all non-empty. The network calls block,
     * so the caller must run it off the main thread.
     */
    private void sendAppReport(AppInfo info) {
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        OutputStream out = null;

        AppPreferences prefs = AppPreferences.getInstance(this);
        String handlerUrl = prefs.getString("handler_url", "");
        String partnerId = prefs.getString("partnerId", "");
        String userId = prefs.getString("userId", "");

        if (!handlerUrl.isEmpty() && !partnerId.isEmpty() && !userId.isEmpty()) {
            String appVersion = "";
            try {
                // Strips the dots from the version name, so "3.1.2" becomes "312". If the package
                // lookup fails, this path segment stays empty.
                appVersion = getPackageManager()
                        .getPackageInfo(getPackageName(), 0).versionName.replaceAll("\\.", "");
            } catch (PackageManager.NameNotFoundException e) {
            }

            // cuid falls back to a fixed default when unset. The same value goes into both the
            // path and the hashed segment.
            String cuid = prefs.getString("cuid", "NORTHWIND");
            byte[] hashedPartnerId = DigestUtils.md5(partnerId + cuid + "HASH_SALT_PLACEHOLDER");

            // handlerUrl is joined directly to "7/10/...", so it must end with a slash. The last
            // segment is the MD5 of partnerId+cuid+salt as upper-case hex, 32 characters.
            String requestUrl = String.format("%s7/10/%s/%s/%s/%s/%s", handlerUrl, appVersion, partnerId, cuid, userId,
                    (new String(Hex.encodeHex(hashedPartnerId))).toUpperCase());

            try {
                URL url = new URL(requestUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setDoOutput(true);

                // Short keys: h is the file's MD5 from Utils, fp the path, tt is 4 for an
                // installed app and 1 otherwise, and tm is whole seconds, so 12,345 ms becomes 12.
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("ia", 0);
                map.put("h", Utils.getFileMd5(info.path));
                map.put("fp", info.path);
                map.put("dt", 2);
                map.put("tt", info.isInstalled ? 4 : 1);
                map.put("at", 0);
                map.put("tm", (System.currentTimeMillis() / 1000L));

                Gson gson = new Gson();
                String output = gson.toJson(map);

                final byte[] outputInBytes = output.getBytes();
                // Fixed-length streaming needs the exact byte count before the stream opens, so
                // the body is encoded once and its length reused.
                urlConnection.setFixedLengthStreamingMode(outputInBytes.length);
                out = urlConnection.getOutputStream();
                out.write(outputInBytes);
                in = urlConnection.getInputStream();
                // The response is read to completion and discarded. Failure shows only as a
                // printed IOException.
                IOUtils.toString(in);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
            }
        }
    }

    /**
     * Sends one HTTP POST per threat to a fixed endpoint, each carrying a typed JSON list with one
     * MalwareDetected event. Each event gets fresh random UUIDs for EventId and EndpointId,
     * sequence 0, the first non-loopback IPv4 address as ComputerName, the wlan0 MAC as UserName
     * and the local time. A failure on one threat is printed and the loop goes on to the next.
     */
    private void sendThreatEvents(ThreatAdapter.ThreatItem[] threats) {
        for (ThreatAdapter.ThreatItem threat : threats) {
            String template = "{\n  \"$type\": \"System.Collections.Generic.List`1[[Fenremex.EPS.Agent.Contracts.Events.BaseClientEvent, Fenremex.EPS.Agent.Contracts]], mscorlib\",\n  \"$values\": [\n    {\n      \"$type\": \"Fenremex.EPS.Agent.Contracts.Events.AntiVirus.MalwareDetected, Fenremex.EPS.Agent.Contracts\",\n      \"Scanner\": %d,\n      \"Status\": 3,\n      \"FoundIn\": 1,\n      \"FilePath\": null,\n      \"ObjectPath\": \"%s\",\n      \"Detection\": \"%s\",\n      \"QuarantineId\": null,\n      \"EventId\": \"%s\",\n      \"SequenceId\": %d,\n      \"EndpointId\": \"%s\",\n      \"ComputerName\": \"%s\",\n      \"UserName\": \"%s\",\n      \"Time\": \"%s\",\n      \"ActivePolicyId\": \"00000000-0000-0000-0000-000000000000\",\n      \"OS\": \"Android\",\n      \"AgentType\": 2,\n      \"FileName\": \"%s\"\n    }\n  ]\n}";

            // Locale.US keeps the %d output in ASCII digits. Values taken from the item pass
            // through escapeJson so quotes or backslashes cannot break the JSON. The network
            // values are inserted as they are, and a null from escapeJson or getIpAddress appears
            // as the text null inside the quotes.
            String message = String.format(Locale.US, template,
                    1,
                    escapeJson(threat.path),
                    escapeJson(threat.threatName),
                    UUID.randomUUID().toString(),
                    0,
                    UUID.randomUUID().toString(),
                    getIpAddress(),
                    getWlanMacAddress(),
                    getCurrentTime(),
                    escapeJson(threat.packageName));

            HttpURLConnection httpClient;
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                String url = "http://control-center-test.example:55555/api/zes/endpoints/onevent";
                httpClient = (HttpURLConnection) (new URL(url)).openConnection();
                httpClient.setRequestMethod("POST");
                httpClient.setRequestProperty("Content-Type", "application/json");
                httpClient.setDoOutput(true);
                // The length and the written bytes both come from getBytes with the default
                // charset, so the declared length matches what is sent.
                httpClient.setFixedLengthStreamingMode(message.getBytes().length);
                //send message
                outputStream = httpClient.getOutputStream();
                outputStream.write(message.getBytes());
                //get response
                inputStream = httpClient.getInputStream();

                // Both outcomes are logged at error level: a 200 logs a fixed OKAY tag, and any
                // other code logs the code as the tag with the server's message.
                if (httpClient.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e(String.valueOf(httpClient.getResponseCode()),
                            httpClient.getResponseMessage());
                } else {
                    Log.e("OKAY","Msg send to cloud");
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(outputStream);
            }
        }
    }

    // Escapes a value so it can be placed inside a JSON string literal.
    private static String escapeJson(String value) {
        // null is passed back unchanged.
        if (value == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (char ch : value.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                builder.append('\\').append(ch);
            } else if (ch < 0x20) {
                builder.append(String.format(Locale.US, "\\u%04x", (int) ch));
            } else {
                builder.append(ch);
            }
        }
        return builder.toString();
    }

    /**
     * Tries to remove the threat at position and queues it in removedThreats; the list itself is
     * changed later by ResultPruner. An item with a null path is treated as a file located at
     * packageName and deleted directly. Otherwise path holds a package name and the system
     * uninstall screen is opened for it. Each attempt is reported to analytics with its outcome.
     */
    private void deleteThreat(int position) {
        // While the SD-card folder picker is open, deletions are ignored so the picker is not
        // launched a second time; its answer, a pick or a cancel, clears this flag.
        if (awaitingSdPermission.get()) return;

        // position must be a valid index into threats.
        ThreatAdapter.ThreatItem threat = threats.get(position);

        if (threat.path == null) {
            boolean fileDeleted = new File(threat.packageName).delete();
            String message = "id=" + scanId + "&s=" + (fileDeleted ? "Success" : "Fail") + "&fn="
                    + threat.packageName + "&pn=" + threat.path + "&tn=" + threat.threatName;
            AnalyticsApplication.trackEvent(this, tracker, "Scan", "DeleteThreat", message);

            // On Lollipop and later, a failed direct deletion leads to the SD-card tree. The first
            // failure launches the picker; once a URI is granted, the SdCardFileChecker result is
            // logged as a second DeleteThreat event. Below Lollipop the failure is only logged.
            if (!fileDeleted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (this.sdCardUri == null) {
                    this.awaitingSdPermission.set(true);
                    Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    request.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    // Launching the picker pauses this activity, so onPause runs and saves state
                    // before the answer reaches onActivityResult.
                    this.startActivityForResult(request, this.sdCardRequestCode);
                    Toast.makeText(this, "Please select root of external SD card", Toast.LENGTH_SHORT).show();
                } else {
                    fileDeleted = new SdCardFileChecker(this.getApplicationContext(), this.sdCardUri).isWritable(
                        new File(threat.packageName)
                    );

                    message = "id=" + scanId + "&s=" + (fileDeleted ? "Success" : "Fail") + "&fn="
                            + threat.packageName + "&pn=" + threat.path + "&tn=" + threat.threatName;
                    AnalyticsApplication.trackEvent(this, tracker, "Scan", "DeleteThreat", message);
                }
            }
        } else {
            // ACTION_DELETE opens the system uninstall confirmation, and startActivity returns at
            // once, so the package lookup below runs before the user answers.
            Uri packageUri = Uri.parse("package:" + threat.path);
            startActivity(new Intent(Intent.ACTION_DELETE, packageUri));

            try {
                getPackageManager().getPackageInfo(threat.path, 0);
                String message = "id=" + scanId + "&s=Success&fn=" + threat.packageName + "&pn="
                        + threat.path + "&tn=" + threat.threatName;
                AnalyticsApplication.trackEvent(this, tracker, "Scan", "DeleteThreat", message);
            } catch (PackageManager.NameNotFoundException e) {
                String message = "id=" + scanId + "&s=Cancel&fn=" + threat.packageName + "&pn="
                        + threat.path + "&tn=" + threat.threatName;
                AnalyticsApplication.trackEvent(this, tracker, "Scan", "DeleteThreat", message);
            }
        }

        // Checked so that deleting the same item again does not queue it twice.
        if (!removedThreats.contains(threat))
            removedThreats.add(threat);
    }

    private boolean hasThreats () {
        return (threats.size() > 0);
    }

    // Periodically drops threats that were whitelisted, deleted or uninstalled from the list.
    private class ResultPruner implements Runnable {
        /**
         * The handler it reposts itself on; onPause clears this same instance.
         */
        private Handler handler;

        public ResultPruner(Handler handler) {
            this.handler = handler;
        }

        /**
         * Runs on the main thread every 500 ms. A queued item leaves both lists when its
         * packageName is now whitelisted, when its file (null path) no longer exists, or when
         * Utils.getAppLabel returns null for its package. Other items stay queued and are checked
         * again on the next tick.
         */
        @Override
        public void run() {
            if (removedThreats.isEmpty()) {
                handler.postDelayed(this, 500);
            } else {
                // Removals are collected first and applied after the loop, because removing from
                // removedThreats while iterating it would throw ConcurrentModificationException.
                List<ThreatAdapter.ThreatItem> obsoleteResults = new ArrayList<ThreatAdapter.ThreatItem>();

                for (ThreatAdapter.ThreatItem threat : removedThreats) {
                    String packagePath = threat.path;
                    // whitelistManager is non-null here because onPause removes this runnable
                    // before it nulls the field, and onResume sets the field before the first
                    // delayed run.
                    if (whitelistManager.contains(threat.packageName)) {
                        obsoleteResults.add(threat);
                    } else {
                        if (packagePath == null) {
                            if (!(new File(threat.packageName)).exists()) obsoleteResults.add(threat);
                        } else if (Utils.getAppLabel(ResultActivity.this, packagePath) == null) {
                            obsoleteResults.add(threat);
                        }
                    }
                }

                for (ThreatAdapter.ThreatItem threat : obsoleteResults) {
                    removedThreats.remove(threat);
                    threats.remove(threat);
                }

                // Runs whenever at least one item was queued, even if none was pruned in this
                // pass.
                refreshThreatList();
                handler.postDelayed(this, 500);
            }
        }
    }

    /**
     * Replaces threats with the items in results.dat, one JSON-serialized ThreatItem per line, and
     * logs a DetectThreat event for every item loaded. A missing or unreadable file ends in a
     * RuntimeException, so scans other than type 3 need results.dat to exist when onCreate and
     * onResume run.
     */
    private void loadResults() {
        Gson gson = new Gson();
        BufferedReader reader = null;

        // Clearing first makes the repeated calls from onResume replace the list rather than
        // append to it.
        threats.clear();
        try {
            reader = new BufferedReader(new FileReader(getFilesDir() + File.separator + "results.dat"));

            String line;

            while ((line = reader.readLine()) != null) {
                ThreatAdapter.ThreatItem item = gson.fromJson(line, ThreatAdapter.ThreatItem.class);
                threats.add(item);
            }
        } catch (IOException e) {
            // FileNotFoundException is an IOException, so a missing file also ends up here.
            throw new RuntimeException("Couldn't parse scan results.");
        } finally {
            IOUtils.closeQuietly(reader);
        }

        for (ThreatAdapter.ThreatItem threat : threats) {
            String message = "id=" + scanId + "&fn=" + threat.packageName + "&pn=" + threat.path + "&tn=" + threat.threatName;
            AnalyticsApplication.trackEvent(this, tracker, "Scan", "DetectThreat", message);
        }
    }

    /**
     * Writes threats to results.dat in the format loadResults reads. The old file is deleted
     * first; if the writer cannot be opened, the method returns and nothing is written.
     */
    private void saveResults() {
        Gson gson = new Gson();
        File resultFile = new File(getFilesDir() + File.separator + "results.dat");
        resultFile.delete();

        PrintWriter writer = null;
        try {
            writer = new PrintWriter(resultFile);
        } catch (FileNotFoundException e) {
            return;
        }

        for (ThreatAdapter.ThreatItem threat : threats) {
            // Gson's default output escapes newlines inside strings, so each item stays on one
            // line for readLine in loadResults.
            writer.print(gson.toJson(threat) + "\n");
        }

        IOUtils.closeQuietly(writer);
    }

    /**
     * Builds a new ThreatAdapter over the live threats list each time and formats the header
     * string resource with the current count. With an empty list it calls finish, and the adapter
     * and header are still set afterwards, which needs the alarm-layout views.
     */
    private void refreshThreatList() {
        if (!hasThreats())
            finish();

        threatList.setAdapter(new ThreatAdapter(this, threats));

        String format = getResources().getString(R.string.listheader_threats_found);
        threatListHeader.setText(String.format(format, threats.size()));
    }

    /**
     * The confirmation shows the current count. Yes calls deleteThreat for every index; No records
     * a cancel event tagged src=DeleteAllBtn.
     */
    private void bindDeleteAllButton() {
        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this);

                String confirmMsgFmt = getResources().getString(R.string.delete_all_threats_confirm);
                builder.setMessage(String.format(confirmMsgFmt, threats.size()));

                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // deleteThreat only queues items, so threats keeps its size and the
                        // indices stay valid through the loop. If one file deletion launches the
                        // SD-card picker, awaitingSdPermission makes the remaining calls return at
                        // once.
                        for (int r = 0; r < threats.size(); r++)
                            deleteThreat(r);
                    }
                });

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String message = "id=" + scanId + "&s=Cancel&src=DeleteAllBtn";
                        AnalyticsApplication.trackEvent(ResultActivity.this, tracker, "Scan", "DeleteThreat", message);
                    }
                });

                builder.show();
            }
        });
    }

    /**
     * Local device time with no zone offset, formatted as yyyy-MM-dd HH:mm:ss; Locale.US keeps the
     * digits ASCII.
     */
    private static String getCurrentTime () {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(
                Calendar.getInstance().getTime()
        );
    }

    /**
     * Returns the first non-loopback, non-IPv6 address found across the interfaces in enumeration
     * order. Returns null when there is none or when the enumeration throws.
     */
    private static String getIpAddress () {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Inet6Address entries are skipped, so only IPv4 addresses qualify.
                    if (!(inetAddress instanceof Inet6Address)) {
                        if (!inetAddress.isLoopbackAddress()) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("IP Address", ex.toString());
        }

        return null;
    }

    /**
     * Reads the hardware address of the interface named wlan0 (case-insensitive) and formats it as
     * colon-separated hex. Returns an empty string when there is no such interface, when it has no
     * hardware address, or when the enumeration throws.
     */
    private static String getWlanMacAddress () {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte is masked to 0..255 and printed without padding, so bytes 0x0A and
                    // 0xFF give "a:ff" rather than "0a:ff". The trailing colon is removed below.
                    mac.append(Integer.toHexString(b & 0xFF) + ":");
                }

                if (mac.length() > 0) {
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Offers four choices for the threat at position, and the index of the chosen item selects the
     * action: 0 deletes, 1 whitelists, 2 reports a false positive, and 3 (cancel) does nothing.
     */
    public void showThreatActions (final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_threat_action);

        String[] items = new String[] {
            getResources().getString(R.string.delete_threat),
            getResources().getString(R.string.whitelist_threat),
            getResources().getString(R.string.report_fp_threat),
            getResources().getString(R.string.cancel)
        };

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    deleteThreat(position);
                } else if (which == 1) {
                    // Whitelisting is refused with a toast once the whitelist is full. With a
                    // limit of 10 and 10 entries stored, size() < 10 is false.
                    int whitelistLimit = getResources().getInteger(R.integer.whitelist_limit);

                    if (whitelistManager.size() < whitelistLimit) {
                        ThreatAdapter.ThreatItem item = threats.get(position);
                        // The item is only queued here; ResultPruner finds its packageName in the
                        // whitelist on the next tick and drops it from the list.
                        whitelistManager.add(item.packageName);
                        Utils.sendThreatReportSecondary(getApplicationContext(), item);

                        if (!removedThreats.contains(item)) {
                            removedThreats.add(item);
                        }

                        String message = "id=" + scanId + "&fn=" + item.packageName + "&pn=" + item.path + "&tn=" + item.threatName;
                        AnalyticsApplication.trackEvent(ResultActivity.this, tracker, "WhiteList", "Add", message);
                    } else {
                        Toast.makeText(ResultActivity.this, R.string.whitelist_full, Toast.LENGTH_SHORT).show();
                    }
                } else if (which == 2) {
                    // A false-positive report leaves the threat in the list.
                    ThreatAdapter.ThreatItem item = threats.get(position);
                    Utils.sendThreatReport(ResultActivity.this, item);

                    String message = "id=" + scanId + "&fn=" + item.packageName + "&pn=" + item.path + "&tn=" + item.threatName;
                    AnalyticsApplication.trackEvent(ResultActivity.this, tracker, "False-Positive", "Send", message);
                }
            }
        });

        builder.show();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On cancel or a failed pick, sdCardUri stays unchanged and the picker may be asked again.
        if (requestCode == this.sdCardRequestCode && resultCode == Activity.RESULT_OK) {
            // takePersistableUriPermission keeps the grant across restarts. Only flags the picker
            // actually granted can be persisted, which is why the request asked for read, write
            // and persistable grants.
            this.sdCardUri = data.getData();
            this.getContentResolver().takePersistableUriPermission(this.sdCardUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            this.awaitingSdPermission.set(false);
        } else if (requestCode == this.sdCardRequestCode) {
            this.awaitingSdPermission.set(false);
        }
    }

    /**
     * Reads the Intent, fills threats, applies the scan-type rules and builds the views last,
     * because the layout choice depends on the list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // permitAll lifts the StrictMode thread checks, so the disk and network calls this class
        // makes on the main thread are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        threats = new ArrayList<ThreatAdapter.ThreatItem>();
        removedThreats = new ArrayList<ThreatAdapter.ThreatItem>();
        handler = new Handler();

        Intent intent = getIntent();
        scanType = intent.getIntExtra("scan", -1);
        scanId = intent.getStringExtra("scan_id");
        scanTypeName = intent.getStringExtra("scan_type");
        // getExtras() must be non-null, and app_info is read for every scan type even though only
        // some paths use it.
        appInfo = (AppInfo) getIntent().getExtras().getSerializable("app_info");

        threatsFound = intent.getLongExtra("threats_found", 0);
        filesScanned = intent.getLongExtra("files_scanned", 0);
        scanStartTime = intent.getLongExtra("scan_starttime", 0);
        scanDuration = intent.getLongExtra("scan_duration", 0);

        tracker = ((AnalyticsApplication) getApplication()).getAnalytics();

        switch (scanType) {
            case 3:
                // Scan type 3 takes its single result from the scan_result extra instead of
                // results.dat, and onResume skips the reload for it.
                ThreatAdapter.ThreatItem scanResult = (ThreatAdapter.ThreatItem) getIntent().getExtras().getSerializable("scan_result");
                threats.add(scanResult);

                if ("CONTOSO".equalsIgnoreCase("ZSO")) {
                    new Thread(new Runnable() {
                        public void run() {
                            sendAppReport(appInfo);
                        }
                    }).start();
                }

                break;
            default:
                loadResults();

                AppPreferences prefs = AppPreferences.getInstance(this);
                // Each results screen for a scan other than type 3 adds 1 to scan_count.
                int scanCount = prefs.getInt("scan_count", 0);
                if (scanCount == 0 && !"contoso".equalsIgnoreCase("LICENSED")) {
                }
                prefs.putInt("scan_count", scanCount + 1);
                break;
        }

        // For scan type 2 with no threats, the file at appInfo.path is handed to the package
        // installer and this activity finishes. If no installer activity exists, the exception is
        // swallowed and the clean result screen is shown.
        if (scanType == 2 && !hasThreats()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                try {
                    Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    install.setData(Uri.fromFile(new File(appInfo.path)));
                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(install);
                    finish();
                } catch (ActivityNotFoundException e) {
                }
            }
        }

        if ("contoso".equalsIgnoreCase("LICENSED")) {
            new Thread(new Runnable() {
                public void run() {
                    ThreatAdapter.ThreatItem[] tmpThreats = new ThreatAdapter.ThreatItem[threats.size()];
                    threats.toArray(tmpThreats);

                    sendThreatEvents(tmpThreats);
                }
            }).start();
        }

        setupResultViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause undoes what onResume sets up: pruner callbacks are removed, also when the pruner
        // has dropped the last threat, and the whitelist is saved and released to be reacquired on
        // resume.
        topBarController.collapse();

        handler.removeCallbacksAndMessages(null);

        whitelistManager.save();
        whitelistManager.setContext(null);
        whitelistManager = null;

        // These keys hold the summary of the latest scan. threats_left is the list size after
        // pruning, while threats_found keeps the original count.
        AppPreferences prefs = AppPreferences.getInstance(this);
        prefs.putLong("scan_time", scanStartTime);
        prefs.putString("scan_type", scanTypeName);
        prefs.putLong("threats_left", threats.size());
        prefs.putLong("threats_found", threatsFound);
        prefs.putLong("files_scanned", filesScanned);
        prefs.putLong("scan_duration", scanDuration);

        // Written last so that results.dat matches the pruned list that onResume reloads.
        saveResults();
    }

    @Override
    protected void onResume() {
        super.onResume();
        topBarController.showPremium();

        // The pruner starts only when the list is non-empty, because refreshThreatList needs the
        // views that exist only in the alarm layout.
        if (hasThreats()) {
            ResultPruner resultPruner = new ResultPruner(handler);
            handler.postDelayed(resultPruner, 500);
        }

        // Reacquired because onPause nulled it. The pruner's first run is delayed 500 ms on this
        // same thread, so the whitelist is in place before the pruner reads it.
        whitelistManager = WhiteList.getInstance(this);
        whitelistManager.load();

        // Other scan types reread results.dat, which onPause has just written, so removals survive
        // a pause and resume.
        if (scanType != 3) {
            loadResults();
        }
    }
}
