/*
 * Runs a signature database update as an AsyncTask. runUpdate executes on the background thread
 * and returns 3 when updated and 2 when already current. It returns 1 when an update exists but
 * was not forced, or when the engine threw. Progress booleans and the final code come back on the
 * UI thread to showProgress and showResult. These adapt the UI to whichever screen or other
 * context started the task.
 */
package com.fenremex.security.update;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mydata.msecurity.R;
import com.fenremex.security.MainActivity;
import com.fenremex.security.SplashActivity;
import com.fenremex.security.core.AvEngine;
import com.fenremex.security.core.ScanEngine;
import com.fenremex.security.exception.EngineException;
import com.fenremex.security.util.AnalyticsApplication;
import com.fenremex.security.util.AppPreferences;

public class DbUpdateTask extends AsyncTask<Context, Boolean, Integer>
{
	/**
	 * When false, the task only checks for an update and downloads nothing.
	 */
	private boolean forceUpdate = true;

	/**
	 * Recorded for the analytics event; newVersion stays 0 unless a forced update succeeded.
	 */
	private int oldVersion = 0;
	private int newVersion = 0;

	/**
	 * Set from params[0] on the background thread and read later by the UI-thread callbacks.
	 */
	private Context context;
	private FirebaseAnalytics analytics;

	public DbUpdateTask(boolean force)
	{
		forceUpdate = force;
	}

	protected Integer runUpdate(Context... params)
	{
		context = params[0];
		// The cast requires the application object to be an AnalyticsApplication.
		analytics =  ((AnalyticsApplication) context.getApplicationContext()).getAnalytics();

		try
		{
			ScanEngine scanEngine = AvEngine.getInstance(context);
			oldVersion = scanEngine.dbVersion();

			// true marks the check phase; false below marks the download phase.
			publishProgress(true);
			if (scanEngine.checkForUpdate(null))
			{
				if (forceUpdate)
				{
					publishProgress(false);
					scanEngine.update();
					newVersion = scanEngine.dbVersion();
					// Stored in milliseconds, while MainActivity receives seconds in showResult.
					AppPreferences.getInstance(context).putLong("last_update",
							System.currentTimeMillis());
					return 3;
				}
				else
				{
					return 1;
				}
			}
			else
			{
				return 2;
			}
		}
		catch (EngineException e)
		{
			return 1;
		}
	}

	protected void showResult(Integer result)
	{
		
		  // For example, a forced update from 120 to 121 logs s=Success&old=120&new=121; code 1
		  // from a non-forced check is also logged as Failed.
		  String status = (result == 3) ? "Success" :
		  (result == 1) ? "Failed" : "NotNeeded";
		  String customs = "s=" + status + "&old=" +
		  String.valueOf(oldVersion) + "&new=" + String.valueOf(newVersion);
		  AnalyticsApplication.trackEvent(context, analytics, "DB", "Update",
		  customs );
		 

		// Updated or already up to date
		if (result == 3 || result == 2)
		{
			// splashShown is true for codes 3 and 2 and false for 1.
			SplashActivity.splashShown = true;
		}
		else
		{
			SplashActivity.splashShown = false;
		}

		// Report the result to the calling screen
		if (context instanceof SplashActivity)
		{
			((SplashActivity) context).startInitialization();
		}
		else if (context instanceof MainActivity)
		{
			// Hides the spinner and shows the tooltip again; its text changes only on failure.
			ProgressBar prog = (ProgressBar) ((Activity) context).findViewById(R.id.progUpdateMain);
			TextView tool = (TextView) ((Activity) context).findViewById(R.id.txtUpdateToolTipMain);
			prog.setVisibility(View.GONE);
			tool.setVisibility(View.VISIBLE);
			if (result == 1)
			{
				tool.setText(context.getResources().getString(R.string.update_failed));
			}
			((MainActivity) context).updateLastUpdateInfo(System.currentTimeMillis() / 1000);
		}
		else
		{
			// Contexts other than the two screens get a notification only after a successful
			// update.
			if (result == 3)
			{
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_icon_large);

				builder.setSmallIcon(R.drawable.ic_notification_icon_small);
				builder.setLargeIcon(bitmap);
				builder.setContentTitle(context.getString(R.string.db_update_title));

				int version = 0;
				try
				{
					// Reads the version again from the engine; on error the notification shows 0.
					version = AvEngine.getInstance(context).dbVersion();
				}
				catch (EngineException e)
				{
					// Do nothing
				}
				builder.setContentText(String.format(context.getString(R.string.db_update_notification), version));
				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
						.notify(2, builder.build());
				// The bitmap is recycled once the notification has been built from it.
				bitmap.recycle();
			}
		}
	}

	protected void showProgress(Boolean... values)
	{
		// true shows the main screen's spinner; false shows the splash screen's update layout.
		if (values[0])
		{
			if (context instanceof MainActivity)
			{
				ProgressBar prog = (ProgressBar) ((Activity) context).findViewById(R.id.progUpdateMain);
				TextView tool = (TextView) ((Activity) context).findViewById(R.id.txtUpdateToolTipMain);
				tool.setVisibility(View.GONE);
				prog.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (context instanceof SplashActivity)
			{
				((Activity) context).findViewById(R.id.lytUpdateSplash).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected Integer doInBackground(Context... params)
	{
		return runUpdate(params);
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		showResult(result);
	}

	@Override
	protected void onProgressUpdate(Boolean... values)
	{
		showProgress(values);
	}
}
