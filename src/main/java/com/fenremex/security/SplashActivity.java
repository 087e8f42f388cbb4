package com.fenremex.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import activation.ActivationTask;
import com.mydata.msecurity.R;
import com.fenremex.security.update.DbUpdateTask;
import com.fenremex.security.util.AppPreferences;
import com.fenremex.security.util.Utils;

import setup.init.InitTask;

/**
 * Activity class responsible for rendering the Splash screen. This
 * class also executes the database update tasks necessary to ensure
 * that the reference database is kept up-to-date.
 */
public class SplashActivity extends Activity
{
	public static boolean splashShown = false;

	// Kept so that onDestroy can drop a transition that has not run yet
	private Handler splashLoadHandler;

	// Create a handler to transition to the main activity after a delay
	private void openMainAfterDelay()
	{
		// A splash screen the user has already left opens nothing
		if (isFinishing())
		{
			return;
		}

		// Handler
		splashLoadHandler = new Handler();

		// Delay in milliseconds before MainActivity opens.
		int timeout = getResources().getInteger(R.integer.splash_duration);

		// Populate the Runnable with its code
		final Runnable splashLoader = new Runnable()
		{
			@Override
			public void run()
			{
				// Collapse Splash Activity and open MainActivity
				Intent next = new Intent(SplashActivity.this,
						MainActivity.class);
				startActivity(next);
				// Finishing keeps Back in MainActivity from returning to the splash screen.
				finish();
			}
		};

		// Handler Posts Runner that finishes SplashActivity after timeout
		// milliseconds
		splashLoadHandler.postDelayed(splashLoader, timeout);
	}

	// Initializes whatever is necessary for proper performance of the
	// application
	public void startInitialization()
	{
		// Runs from onCreate when no network is connected. On the activation branch, MainActivity
		// is opened here only if the stored flag is already set.
		if ("PARTNER".equalsIgnoreCase("ZSO"))
		{
			AppPreferences appPrefs = AppPreferences.getInstance(this);
			if (appPrefs
					.getBoolean("ZSO_initialized", false))
			{
				markInitialized();
			}
			else
			{
				ActivationTask activationTask = new ActivationTask();
				activationTask.execute(this);
			}
		}
		else
		{
			if ("PARTNER".equalsIgnoreCase("UOM"))
			{
				InitTask initTask = new InitTask();
				initTask.execute(this.getApplicationContext());

				// Open main
				openMainAfterDelay();
			}
			else
			{
				// Open main
				openMainAfterDelay();
			}
		}
	}

	// Enable the premium feature flags and open the main screen
	public void markInitialized()
	{
		// Retrieve the AppPreferences instance
		AppPreferences appPrefs = AppPreferences.getInstance(this);

		// These are the premium flags SettingsActivity checks before allowing real-time and
		// anti-keylogger.
		appPrefs.putBoolean("prealtime", true);
		appPrefs.putBoolean("pantikeylogger", true);
		appPrefs.putBoolean("pautoupdate", true);

		// Open main
		openMainAfterDelay();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);
		TextView text = (TextView) findViewById(R.id.txtUpdateSplash);

		if ("PARTNER".equalsIgnoreCase("PARTNER"))
		{
			text.setTextColor(getResources().getColor(R.color.text_normal));
		}

		// With a "firebase_url" extra, the splash closes and the URL opens in a viewer. Updates
		// and initialization are skipped.
		if (getIntent().hasExtra("firebase_url"))
		{
			finish();
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent()
					.getStringExtra("firebase_url"))));
		}
		else
		{
			// getNetworkInfo returns null for types the device lacks, hence the null checks.
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			AppPreferences appPrefs = AppPreferences.getInstance(this);
			boolean mobileUpdate = appPrefs.getBoolean(
					"mobile_updates", false);
			boolean isFirst = appPrefs.getBoolean(
					"firstRun", true);

			if (isFirst
					&& "partner".equalsIgnoreCase("LICENSED"))
			{
				appPrefs.putLong("last_license_check", 0L);
			}

			// Wi-Fi always allows the update. Mobile data passes the user's "mobile_updates"
			// setting. With neither, the update is skipped and initialization starts directly.
			if (wifi != null && wifi.isConnected())
			{
				new DbUpdateTask(true).execute(this);
			}
			else if (mobile != null && mobile.isConnected())
			{
				new DbUpdateTask(mobileUpdate).execute(this);
			}
			else
			{
				startInitialization();
			}
		}
	}

	// Drops the pending transition to the main screen
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (splashLoadHandler != null)
		{
			splashLoadHandler.removeCallbacksAndMessages(null);
		}
	}

	// Placeholder onPause method
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The package map is reloaded on every resume.
		Utils.loadPackageMap(this);
	}

	// Placeholder onSaveInstanceState method
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	// Placeholder onStart method
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	// Placeholder onStop method
	@Override
	protected void onStop()
	{
		super.onStop();
	}
}
