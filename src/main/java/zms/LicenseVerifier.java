/*
 * Checks a license key off the main thread against a remote service over a raw socket and stores
 * the outcome in AppPreferences. doInBackground runs verifyLicense, which writes the key, reads
 * one reply and records either a lifetime flag or an expiry. onPostExecute then runs applyResult
 * on the main thread, which sets or clears the premium feature flags. It also passes the status
 * back to LicenseActivity when that is the context.
 */
package zms;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.fenremex.security.MainActivity;
import com.fenremex.security.util.AppPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import org.apache.commons.io.IOUtils;

public class LicenseVerifier extends AsyncTask<Activity, Void, Integer> {

    private Context context;
    private String licenseKey;

    public LicenseVerifier(Context context, String licenseKey) {
        this.context = context;
        this.licenseKey = licenseKey;
    }

    // 1 -> Valid License
    // 2 -> License not valid
    // 3 -> Connection error
    private int verifyLicense(String licenseKey) {
        OutputStream out = null;
        Socket kkSocket = null;
        InputStream inp = null;
        // Starts as 1 and is lowered only by a parse failure (2) or an I/O failure (3).
        int status = 1;
        try {
            byte[] dataToServer = new byte[1024];

            kkSocket = new Socket();
            // Connect and read each wait at most 2000 ms; a timeout surfaces as an IOException and
            // yields status 3.
            kkSocket.setSoTimeout(2000);
            kkSocket.connect(new InetSocketAddress("dl12.orbit.example", 48082), 2000);

            out = kkSocket.getOutputStream();
            inp = kkSocket.getInputStream();

            // Gson writes the key as a quoted JSON string. Shutting down the output half
            // afterwards tells the server the request is complete, while the input stays open for
            // the reply.
            String reqStr = new Gson().toJson(licenseKey);
            out.write(reqStr.getBytes());

            kkSocket.shutdownOutput();
            // A single read of at most 1024 bytes; the unused remainder stays zero, and trim
            // removes it together with surrounding whitespace.
            inp.read(dataToServer);

            String reunitPacket = new String(dataToServer).trim();

            AppPreferences prefs = AppPreferences.getInstance(context);

            if (reunitPacket.equals("LIFETIME")) {
                prefs.putBoolean("is_life_time", true);
            } else {
                try {
                    // Any reply other than LIFETIME is parsed as a number: the expiry in seconds
                    // that getLicenseDaysLeft later compares. When the context is neither of these
                    // two activities, the reply is not parsed and the status stays 1.
                    if (context instanceof LicenseActivity || context instanceof MainActivity) {
                        prefs.putString("license", licenseKey);
                        prefs.putLong("license_last_time", Long.parseLong(reunitPacket));
                    }
                    prefs.putLong("last_license_check", System.currentTimeMillis());
                } catch (Exception ex) {
                    // A non-numeric reply clears the saved key and expiry and reports status 2.
                    prefs.putString("license", "");
                    prefs.putLong("license_last_time", 0L);
                    status = 2;
                }
            }
        } catch (IOException ioException) {
            status = 3;
        } finally {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(inp);
            IOUtils.closeQuietly(kkSocket);
        }
        return status;
    }

    @Override
    protected Integer doInBackground(Activity... params) {
        int result = verifyLicense(licenseKey);
        return result;
    }

    private void applyResult(Integer result) {
        AppPreferences prefs = AppPreferences.getInstance(context);
        // Status 3 changes no flags, so a connection error keeps whatever premium state was saved
        // before.
        if (result == 1) {
            prefs.putBoolean("prealtime", true);
            prefs.putBoolean("pantikeylogger", true);
            prefs.putBoolean("pautoupdate", true);
            prefs.putBoolean("realtime_protection", true);
            prefs.putBoolean("anti_keylogger", true);
        } else if (result == 2) {
            prefs.putBoolean("prealtime", false);
            prefs.putBoolean("pantikeylogger", false);
            prefs.putBoolean("pautoupdate", false);
            prefs.putBoolean("realtime_protection", false);
            prefs.putBoolean("anti_keylogger", false);
        }

        // Only LicenseActivity gets the status back; any other context sees the result only
        // through preferences.
        if (context instanceof LicenseActivity) {
            ((LicenseActivity) context).updateActivateButton(result);
        }
    }

    protected void onPostExecute(Integer result) {
        applyResult(result);
    }
}
