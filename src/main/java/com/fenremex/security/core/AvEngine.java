/*
 * Wraps the native scanning library as a process-wide singleton. On first run, the constructor
 * copies the bundled signature database into the app files directory. getInstance initializes the
 * native engine whenever it is not loaded, so callers get a ready instance. scanFile and
 * scanCertificate return the native JSON text once it parses. checkForUpdate asks the settings
 * server for the newest database version and its link; update downloads that package, applies it
 * natively and reinitializes the engine.
 */
package com.fenremex.security.core;

import android.content.Context;
import android.content.res.AssetManager;

import com.fenremex.security.exception.EngineException;
import com.fenremex.security.util.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AvEngine implements ScanEngine, Serializable {
    private boolean loaded = false;
    private boolean useAltServer = false;
    private String serverUrl = "http://mobile-cloud.example/api/setting/123/100000/";
    private transient Context context;
    private String filesDir;
    /**
     * Shared by all callers; a later getInstance call only replaces the stored context.
     */
    private static AvEngine instance = null;

    static {
        // Runs once when the class loads, before any native method can be called.
        System.loadLibrary("engine");
    }

    private AvEngine(Context context) throws EngineException {
        this.context = context;

        if ("PARTNER".equalsIgnoreCase("ZSO")) {
            useAltServer = true;
        }
        // The settings URL gets a suffix picked by useAltServer, which also decides in
        // checkForUpdate whether handler_url is stored.
        serverUrl = serverUrl + (useAltServer ? "10" : "8");

        filesDir = context.getFilesDir().getPath();
        File db = new File(filesDir + File.separator + "zms.db");
        // Unpacks only when zms.db is missing, so a database already replaced by update is kept
        // across restarts.
        if (!db.exists()) {
            unpackDefaultDb();
        }

        if ("partner".equalsIgnoreCase("LICENSED")) {
            serverUrl = "http://dl9.example:8089";
        }
    }

    /**
     * Creates the instance on the first call. If initialization failed earlier, or destroyEngine
     * ran without a reload, loaded is false and initialization is retried here.
     */
    public static AvEngine getInstance(Context context) throws EngineException {
        if (AvEngine.instance == null) {
            AvEngine.instance = new AvEngine(context);
        } else {
            AvEngine.instance.setContext(context);
        }
        if (!AvEngine.instance.loaded) {
            AvEngine.instance.loadEngine();
        }
        return AvEngine.instance;
    }

    /**
     * ScanEngine native methods.
     */

    private native int initialize(String filesDir);

    private native int updateDB(String path);

    private native int getDBVersion();

    private native String scan(String path);

    private native String scanCert(byte[] data, boolean inputApp);

    private native int destroy();

    /**
     * Helper methods.
     */

    private void loadEngine() throws EngineException {
        // Native calls signal success with 0; any other code leaves loaded false.
        if (initialize(filesDir) != 0) {
            throw new EngineException("Engine couldn't be initialized.");
        }
        loaded = true;
    }

    private void unpackDefaultDb() throws EngineException {
        AssetManager aman = context.getAssets();
        InputStream dbIs = null;
        OutputStream dbOs = null;

        try {
            dbIs = aman.open("zms.db");
            dbOs = new FileOutputStream(filesDir + File.separator + "zms.db");

            // Copies the asset in 1024-byte chunks. The streams are closed quietly in finally, so
            // an I/O failure still releases them before it is rethrown as EngineException.
            byte[] buff = new byte[1024];
            int length;
            while ((length = dbIs.read(buff)) != -1) {
                dbOs.write(buff, 0, length);
            }
        } catch (IOException e) {
            throw new EngineException("Unpacking default database failed.");
        } finally {
            IOUtils.closeQuietly(dbIs);
            IOUtils.closeQuietly(dbOs);
        }
    }

    private void destroyEngine() throws EngineException {
        if (destroy() != 0) {
            throw new EngineException("Couldn't destroy engine instance.");
        }
        loaded = false;
    }

    /**
     * ScanEngine implementation.
     */

    @Override
    public String scanFile(String path) throws EngineException {
        // The parsed boolean is discarded: the call only checks that the native output is JSON
        // with a boolean result field, and throws EngineException otherwise.
        String result = scan(path);
        try {
            new JSONObject(result).getBoolean("result");
        } catch (JSONException e) {
            throw new EngineException("Couldn't parse scan results.");
        }

        return result;
    }

    @Override
    public String scanCertificate(byte[] cert, boolean inputApp) throws EngineException {
        // Same validation as scanFile; inputApp is passed through to the native certificate check.
        String result = scanCert(cert, inputApp);
        try {
            new JSONObject(result).getBoolean("result");
        } catch (JSONException e) {
            throw new EngineException("Couldn't parse scan results.");
        }
        return result;
    }

    @Override
    public void update() throws EngineException {
        StringBuilder linkStr = new StringBuilder();
        // checkForUpdate fills linkStr with the server's link even when it returns false; here a
        // false answer is turned into an exception.
        if (!checkForUpdate(linkStr)) {
            throw new EngineException("No update available.");
        }

        try {
            URL downloadLink = new URL(linkStr.toString());
            File dbTmp = new File(filesDir + File.separator + "new.db");
            // Clears any leftover temp file before the download, which uses 2000 ms connect and
            // read timeouts.
            dbTmp.delete();

            // Download DB package to temp file
            FileUtils.copyURLToFile(downloadLink, dbTmp, 2000, 2000);

            // Update local DB
            if (updateDB(dbTmp.getAbsolutePath()) != 0) {
                // A failed native update throws before destroyEngine, so the running engine stays
                // loaded.
                throw new EngineException("Update failed because of an internal error.");
            }

            // Destroy engine and load again
            destroyEngine();
            // Reloading makes the native side use the updated database; if it fails, loaded stays
            // false and the next getInstance retries.
            loadEngine();
        } catch (IOException e) {
            throw new EngineException("Couldn't perform the update due to an I/O error.");
        }
    }

    @Override
    public boolean checkForUpdate(StringBuilder url) throws EngineException {
        URLConnection connection;
        InputStream stream = null;
        boolean updateAvailable = false;

        AppPreferences preferences = AppPreferences.getInstance(context);

        try {
            URL updateUrl = new URL(serverUrl);

            connection = updateUrl.openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);

            stream = connection.getInputStream();
            String answer = IOUtils.toString(stream);
            JSONObject updateInfo = new JSONObject(answer);
            // version is read as a string and parsed, for example "1207" becomes 1207; a
            // non-numeric value ends in the parse EngineException.
            int newVer = Integer.parseInt(updateInfo.getString("version"));

            if (useAltServer) {
                preferences.putString("handler_url", updateInfo.getString("handler_url"));
            }

            if (url != null) {
                url.delete(0, url.length());
                url.append(updateInfo.getString("link"));
            }

            // Compared with the loaded database version, so a server version equal to the local
            // one means no update.
            if (newVer > dbVersion()) {
                updateAvailable = true;
            }
        } catch (IOException e) {
            throw new EngineException("Update failed because of an I/O error.");
        } catch (NumberFormatException | JSONException e) {
            throw new EngineException("Couldn't parse required update information.");
        } finally {
            IOUtils.closeQuietly(stream);
        }

        return updateAvailable;
    }

    @Override
    public int dbVersion() {
        return getDBVersion();
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }
}
