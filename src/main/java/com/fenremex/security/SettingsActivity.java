/*
 * Shows five setting checkboxes and keeps each one mirrored in AppPreferences. onStart reads the
 * stored booleans into the boxes, and each box's change listener writes its own key back whenever
 * its state changes. The real-time and anti-keylogger boxes are gated by the premium flags
 * prealtime and pantikeylogger. Without those flags, a click unchecks the box and opens a
 * licensing screen instead. The license entry and its separator appear only when no license days
 * remain and no billing expiry is recorded. onRestart repeats onCreate, so the layout and
 * listeners are rebuilt before onStart reloads the values.
 */
package com.fenremex.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mydata.msecurity.R;
import com.fenremex.security.ui.TopBarController;
import com.fenremex.security.util.AnalyticsApplication;
import com.fenremex.security.util.AppPreferences;

import zms.LicenseActivity;
import zms.PremiumActivity;
import zms.billing.BillingManager;

/**
 * Activity class responsible for rendering the settings UI. This class
 * manages the setting checkbox states and toggles values in
 * shared-preferences accordingly.
 */
public class SettingsActivity extends Activity
{
	/**
	 * Assigned in onCreate and reused by onStart, which needs them bound before it restores the
	 * stored values.
	 */
	private CheckBox mobileUpdateBox, puaDetectionBox, systemAppsBox,
			realTimeBox, antiKeyloggerBox;

	private FirebaseAnalytics analyticsTracker;

	private TopBarController topBarController;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // The two strings compared are fixed, so as written the activity_settings layout is
        // chosen. Every view id looked up below must exist in that layout.
        if("PARTNER".equalsIgnoreCase("ZSO"))
        {
		    setContentView(R.layout.activity_settings_zso);
        }
        else
        {
            setContentView(R.layout.activity_settings);
        }
		// onPause and onResume use this controller to collapse the top bar and show the premium
		// content.
		topBarController = new TopBarController(this);
		// Retrieve the AppPreferences instance
		AppPreferences appPrefs = AppPreferences
				.getInstance(getApplicationContext());

		// Get premium settings
		boolean premiumRealTime = appPrefs.getBoolean("prealtime", false);
		boolean premiumAntiKeylogger = appPrefs.getBoolean("pantikeylogger",
				false);

		// Retrieve various UI elements
		mobileUpdateBox = (CheckBox) findViewById(R.id.chkMobileUpdate);
		puaDetectionBox = (CheckBox) findViewById(R.id.chkPuaDetections);
		systemAppsBox = (CheckBox) findViewById(R.id.chkScanSystemApps);
		realTimeBox = (CheckBox) findViewById(R.id.chkRealTime);
		antiKeyloggerBox = (CheckBox) findViewById(R.id.chkAntiKeylogger);

		this.analyticsTracker = ((AnalyticsApplication) getApplication())
				.getAnalytics();

		appPrefs.getBoolean("nopremiumcontent", false);
		// Fixed to true, so the premium click handlers below open LicenseActivity rather than
		// PremiumActivity.
		Boolean licensed = true;

		// Without the real-time premium flag the box acts as a link: each click forces it back to
		// unchecked, logs a Premium/Click event with src=RealTimeSettings and brings the license
		// screen forward.
		if (!premiumRealTime)
		{
			realTimeBox.setClickable(false);
			realTimeBox.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Unchecking fires the change listener set further down, which stores
					// realtime_protection as false.
					realTimeBox.setChecked(false);
					AnalyticsApplication.trackEvent(SettingsActivity.this,
							analyticsTracker, "Premium", "Click",
							"src=RealTimeSettings");
					Intent i = null;
					if (licensed)
					{
						i = new Intent(SettingsActivity.this,
								LicenseActivity.class);
					}
					else
					{
						i = new Intent(SettingsActivity.this,
								PremiumActivity.class);
					}
					// SINGLE_TOP and REORDER_TO_FRONT bring an existing instance of the target
					// screen forward instead of stacking a new copy on repeated clicks.
					i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
				}
			});
		}

		// Same gating as real time, keyed on pantikeylogger and logged with
		// src=AntiKeyloggerSettings.
		if (!premiumAntiKeylogger)
		{
			antiKeyloggerBox.setClickable(false);
			antiKeyloggerBox.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					antiKeyloggerBox.setChecked(false);
					AnalyticsApplication.trackEvent(SettingsActivity.this,
							analyticsTracker, "Premium", "Click",
							"src=AntiKeyloggerSettings");
					Intent i = null;
					if (licensed)
					{
						i = new Intent(SettingsActivity.this,
								LicenseActivity.class);
					}
					else
					{
						i = new Intent(SettingsActivity.this,
								PremiumActivity.class);
					}
					i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
				}
			});
		}

		// implementing listener for mobile update setting
		mobileUpdateBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				// Stores the box state directly under its key. These listeners also fire when
				// onStart's setChecked changes a box, which writes the loaded value back
				// unchanged.
				AppPreferences appPrefs = AppPreferences
						.getInstance(SettingsActivity.this);
				if (isChecked)
				{
					appPrefs.putBoolean("mobile_updates", true);
				}
				else
				{
					appPrefs.putBoolean("mobile_updates",
							false);
				}
			}
		});

		// implementing listener for PUA detection setting
		puaDetectionBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						AppPreferences appPrefs = AppPreferences
								.getInstance(SettingsActivity.this);
						if (isChecked)
						{
							appPrefs.putBoolean("pua_detections", true);
						}
						else
						{
							appPrefs.putBoolean("pua_detections",
									false);
						}
					}
				});

		// implementing listener for scanning device system applications setting
		systemAppsBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						AppPreferences appPrefs = AppPreferences
								.getInstance(SettingsActivity.this);
						if (isChecked)
						{
							appPrefs.putBoolean(
									"scan_system_apps", true);
						}
						else
						{
							appPrefs.putBoolean(
									"scan_system_apps", false);
						}
					}
				});

		// implementing listener for real time scan setting
		realTimeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				AppPreferences appPrefs = AppPreferences
						.getInstance(SettingsActivity.this);
				// Writes true only when the box is checked and the premium flag was set at
				// onCreate; otherwise it writes false. So a stored true that onStart restores
				// without the premium flag is overwritten with false.
				if (isChecked && premiumRealTime)
				{
					appPrefs.putBoolean(
							"realtime_protection", true);
				}
				else
				{
					appPrefs.putBoolean(
							"realtime_protection", false);
				}
			}
		});

		// implementing listener for anti keylogger setting
		antiKeyloggerBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				AppPreferences appPrefs = AppPreferences
						.getInstance(SettingsActivity.this);
				// Same rule as real time: anti_keylogger stays true only while pantikeylogger was
				// set when onCreate ran.
				if (isChecked && premiumAntiKeylogger)
				{
					appPrefs.putBoolean("anti_keylogger",
							true);
				}
				else
				{
					appPrefs.putBoolean("anti_keylogger",
							false);
				}
			}
		});
		
		if ("PARTNER".equalsIgnoreCase("ZMS")
				|| "PARTNER".equalsIgnoreCase("UOM"))
		{
		}

		// implementing listener for license settings
		TextView license = (TextView) findViewById(R.id.textViewLicense);
		View separator = findViewById(R.id.separator7Settings);
		// The link and its separator are hidden when license days left is non-zero or
		// BillingManager.expiryTime is anything but -1. They stay visible, and a tap opens
		// LicenseActivity, only when days left is 0 and expiryTime is -1.
		if (LicenseActivity.getLicenseDaysLeft(this) != 0
				|| BillingManager.expiryTime != -1)
		{
			license.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
		}
		else
		{
			license.setOnClickListener(new View.OnClickListener()
			{
				/**
				 * Called when a view has been clicked.
				 * 
				 * @param v
				 *            The view that was clicked.
				 */
				@Override
				public void onClick(View v)
				{
					Intent i = new Intent(SettingsActivity.this,
							LicenseActivity.class);
					startActivity(i);
				}
			});
		}

		TextView about = (TextView) findViewById(R.id.textViewAbout);
		// implementing listener for about activity
		about.setOnClickListener(new View.OnClickListener()
		{
			/**
			 * Called when a view has been clicked.
			 * 
			 * @param v
			 *            The view that was clicked.
			 */
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(SettingsActivity.this,
						AboutActivity.class);
				startActivity(i);
			}
		});
	}

	// Placeholder onDestroy method
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Collapses the top bar on leaving; onResume shows the premium content again.
		topBarController.collapse();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Reruns the full setup: content view, premium flags, listeners and license visibility are
		// rebuilt, so flags changed while the screen was stopped are read again. onStart then
		// reloads the stored checkbox states.
		onCreate(new Bundle());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		topBarController.showPremium();
	}

	// Placeholder onSaveInstanceState method
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Every key defaults to false, so with nothing stored all five boxes start unchecked.
		AppPreferences appPrefs = AppPreferences.getInstance(this);
		boolean mobileUpdate = appPrefs.getBoolean(
				"mobile_updates", false);
		boolean puaDetect = appPrefs.getBoolean(
				"pua_detections", false);
		boolean scanSystem = appPrefs.getBoolean(
				"scan_system_apps", false);
		boolean realTimeProtection = appPrefs.getBoolean(
				"realtime_protection", false);
		boolean antiKeylogger = appPrefs.getBoolean(
				"anti_keylogger", false);

		mobileUpdateBox.setChecked(mobileUpdate);
		puaDetectionBox.setChecked(puaDetect);
		systemAppsBox.setChecked(scanSystem);
		// For real time and anti-keylogger, the change listener stores false again unless the
		// matching premium flag was set.
		realTimeBox.setChecked(realTimeProtection);
		antiKeyloggerBox.setChecked(antiKeylogger);

	}

	// Placeholder onStop method
	@Override
	protected void onStop()
	{
		super.onStop();
	}
}
