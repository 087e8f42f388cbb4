/*
 * Gets the scanning engine's instance on an AsyncTask background thread, from the first context
 * passed to execute, which must pass at least one; the task returns nothing.
 */
package setup.init;

import android.content.Context;
import android.os.AsyncTask;

import com.fenremex.security.core.AvEngine;
import com.fenremex.security.exception.EngineException;

/**
 * Readies the scanning engine off the main thread.
 */
public class InitTask extends AsyncTask<Context, Void, Void> {
    @Override
    protected Void doInBackground(Context... params) {
        try {
            AvEngine.getInstance(params[0]);
        } catch (EngineException e) {
        }
        return null;
    }
}
