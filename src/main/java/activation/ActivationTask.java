/*
 * Runs an activation handshake off the UI thread for a splash screen. It waits for a stored
 * install referrer, pulls a partner id, user id and token from it, and sends them with device,
 * version and locale details to an activation server. It then parses the key=value reply, saves
 * the results in preferences and returns a numeric status that onPostExecute turns into UI on the
 * activity. doInBackground must run first, because it sets the activity and serverError fields
 * that showResult and showUpdateProgress read.
 */
package activation;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mydata.msecurity.R;
import com.fenremex.security.SplashActivity;
import com.fenremex.security.util.AppPreferences;
import com.fenremex.security.util.Utils;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class ActivationTask extends AsyncTask<Activity, Boolean, Integer>
{
    /**
     * Set from the first execute argument in doInBackground. The UI methods dereference it, and
     * status 0 casts it to SplashActivity.
     */
    private Activity activity;
    /**
     * Filled only from a ServerErr line that splits into exactly two tokens. It is the message
     * shown for status 5, so it stays empty when the server sends no such line.
     */
    private String serverError = "";

    ///////////////////////////////////////////////////////////////////////////
    //
    // 0: Success!
    // 1: Activation Failed
    // 2: Network Error
    // 3: Connection Error
    // 4: No Referrer
    // 5: Server Error
    //
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected Integer doInBackground(Activity... activities)
    {
        // Only the first argument is used.
        activity = activities[0];

        String ZSO_PartnerId = "", ZSO_UserId = "", ZSO_Token = "";

        String cuid = Utils.generateDeviceId(activity);
        AppPreferences preferences = AppPreferences.getInstance(activity);

        // Wait for the stored referrer info (maximum for 10 seconds)
        String referrer = "";
        // Polls once per second for at most ten reads, so the worker blocks for about ten seconds
        // at most. An interrupt only cuts one wait short.
        for (int i = 0; i < 10; i++)
        {
            referrer = preferences.getString("referrer", "");
            if (!referrer.isEmpty())
                break;
            try
            {
                Thread.sleep(1000);
            } catch (InterruptedException localInterruptedException) { }
        }

        // If referrer is empty, return error, else process
        if (referrer.isEmpty())
            return 4;
        else
        {
            // Parse partner id, user id and token from the referrer; malformed info counts as no referrer
            try
            {
                // For example, "utm_source=p1&utm_content=u7_abc" gives partner p1, user u7 and
                // token abc. A pair without '=', or a content value without '_', throws an index
                // exception that is caught below as status 4. A repeated key overwrites the
                // earlier value.
                String[] rr = referrer.split("&");
                for (String r : rr)
                {
                    String[] prm = r.split("=");
                    if (prm[0].equalsIgnoreCase("utm_source"))
                        ZSO_PartnerId = prm[1];
                    else if (prm[0].equalsIgnoreCase("utm_content"))
                    {
                        prm = prm[1].split("_");
                        ZSO_UserId = prm[0];
                        ZSO_Token = prm[1];
                    }
                }
                if (ZSO_PartnerId.isEmpty() || ZSO_UserId.isEmpty() || ZSO_Token.isEmpty())
                    return 4;
            }
            catch (Exception ex)
            {
                return 4;
            }

            // Get version name
            String version_name = "";

            // If the lookup fails, the version stays empty and so does vi. vi is the version with
            // its dots removed, so "2.3.1" becomes "231", and locale en_US is sent as en-US.
            // Values go into the query without URL encoding.
            try
            {
                version_name = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            }
            catch (PackageManager.NameNotFoundException localNameNotFoundException) { }

            // Generate the address
            String address = String.format("https://activation-server.example/api/activation/mobile?cuid=%s&version=%s&vi=%s&OS=%s&lang=%s&ProductID=10&PartnerID=%s&UserId=%s&Token=%s", cuid, version_name, version_name.replaceAll("\\.", ""), Build.VERSION.RELEASE, Locale.getDefault().toString().replace('_', '-'), ZSO_PartnerId, ZSO_UserId, ZSO_Token);

            // Read data from the server
            InputStream is = null;
            HttpURLConnection connection = null;
            String data;

            try
            {
                connection = (HttpURLConnection) new URL(address).openConnection();
                // The connect and the read may each wait up to five seconds.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                is = connection.getInputStream();
                data = IOUtils.toString(is);
            }
            catch (IOException e)
            {
                try
                {
                    // If the server answered 200 but reading the body failed, the status is 2. It
                    // is also 2 when the response code itself cannot be read, and any other code
                    // gives 3.
                    if (connection.getResponseCode() == 200)
                        return 2;
                }
                catch(IOException ex)
                {
                    return 2;
                }

                return 3;
            }
            finally
            {
                IOUtils.closeQuietly(is);
            }

            // Parse the data
            String valid = "", verified = "", remaining = "";
            try
            {
                // Each line is trimmed and matched by prefix. A Valid, Verified or Remaining line
                // with nothing after '=' throws, because split drops trailing empty strings, and
                // this yields status 1. A malformed ServerErr line is ignored.
                for (String line : data.split("\n"))
                {
                    if (line.trim().startsWith("Valid"))
                        valid = line.trim().split("=")[1];
                    else if (line.trim().startsWith("Verified"))
                        verified = line.trim().split("=")[1];
                    else if (line.trim().startsWith("ServerErr"))
                    {
                        String [] tkn = line.trim().split("=");
                        if (tkn.length == 2)
                            serverError = tkn[1];
                    }
                    else if (line.trim().startsWith("Remaining"))
                        remaining = line.trim().split("=")[1];
                }
            }
            catch (Exception e)
            {
                return 1;
            }

            // Save the returned values
            preferences.putString("ZSO_valid", valid);
            // These values are saved even when activation is rejected, so preferences always hold
            // the last reply.
            preferences.putString("ZSO_verified", verified);
            preferences.putString("ZSO_error", serverError);
            preferences.putString("ZSO_remaining", remaining);
            preferences.putString("partnerId", ZSO_PartnerId);
            preferences.putString("userId", ZSO_UserId);
            preferences.putString("token", ZSO_Token);

            // Validate activation values
            if (valid.equalsIgnoreCase("1") && verified.equalsIgnoreCase("1"))
            {
                // Only when both flags equal "1" (case ignored) is the app marked initialized.
                // Anything else, including missing lines, gives status 5, which shows serverError
                // as its text.
                preferences.putBoolean("ZSO_initialized", true);
                return 0;
            }
            else
                return 5;
        }
    }

    @Override
    protected void onPostExecute(Integer result)
    {
        // Runs on the UI thread after doInBackground and receives its return value.
        showResult(result);
    }

    @Override
    protected void onProgressUpdate(Boolean ... values)
    {
        showUpdateProgress(values);
    }

    protected void showResult(Integer result)
    {
        // The same error view serves statuses 1, 2, 3 and 5. Status 4 shows a toast instead and
        // tries to open a store page, ignoring the failure if no app can handle it.
        TextView txtError = (TextView) activity.findViewById(R.id.txtErrorSplash);

        // Unboxes the Integer. There is no default branch, so any code outside 0 to 5 changes
        // nothing.
        switch (result)
        {
            case 0:
                ((SplashActivity)activity).markInitialized();
                break;
            case 1:
                txtError.setText(R.string.activation_failed);
                txtError.setVisibility(View.VISIBLE);
                break;
            case 2:
                txtError.setText(R.string.activation_net_error);
                txtError.setVisibility(View.VISIBLE);
                break;
            case 3:
                txtError.setText(R.string.activation_conn_error);
                txtError.setVisibility(View.VISIBLE);
                break;
            case 4:
                Toast.makeText(activity, R.string.activation_no_referrer, Toast.LENGTH_LONG).show();
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.example.app"));
                    activity.startActivity(intent);
                }
                catch (Exception ex) { }
                break;
            case 5:
                txtError.setText(serverError);
                txtError.setVisibility(View.VISIBLE);
                break;
        }
    }

    protected void showUpdateProgress(Boolean ... values)
    {
        // Only the first progress value is read. True reveals the update layout, while false
        // leaves it as it was.
        if (values[0])
        {
            LinearLayout lytUpdate = (LinearLayout) activity.findViewById(R.id.lytUpdateSplash);
            lytUpdate.setVisibility(View.VISIBLE);
        }
    }
}
