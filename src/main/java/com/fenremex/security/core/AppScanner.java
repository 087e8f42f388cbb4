/*
 * Scans installed apps one at a time for a scan engine. prepare asks the package manager for the
 * installed apps and fills the app list. When both anti-keylogger preferences are on, it tags
 * third-party keyboard apps and the default SMS app as input apps. A caller then loops hasNext,
 * advance and scan: advance copies the next entry into the current fields and scan reads them, so
 * advance must come first. The context and engine are transient, so after deserialization
 * setEngine must run before setContext, because setContext forwards the context to the engine.
 */
package com.fenremex.security.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Telephony;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.mydata.msecurity.R;
import com.fenremex.security.AppContextProvider;
import com.fenremex.security.exception.EngineException;
import com.fenremex.security.util.AppInfo;
import com.fenremex.security.util.AppPreferences;
import com.fenremex.security.util.ScanResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppScanner implements ScanJob, Serializable
{
	/**
	 * Filled by prepare and handed out in order by advance; index points at the next entry to hand
	 * out.
	 */
	private List<AppInfo> apps = new ArrayList<>();
	private int index = 0;
	private String currentPath = null;
	private String currentPackage = null;
	private boolean currentInputApp = false;
	protected transient Context context;
	protected transient ScanEngine engine;

	public AppScanner(Context context, ScanEngine scanEngine)
	{
		this.context = context;
		engine = scanEngine;
	}

	/**
	 * Appends qualifying apps to the list and returns how many this call added; index is not
	 * reset, so entries from earlier calls stay queued.
	 */
	@Override
	public int prepare()
	{
		// Prepare new list
		List<String> inputApps = new ArrayList<>();

		// Get preferences
		AppPreferences prefs = AppPreferences.getInstance(context);
		boolean scanSystemApps = prefs.getBoolean("scan_system_apps", false);
		boolean premiumAntiKeylogger = prefs.getBoolean("pantikeylogger", false);
		boolean antiKeylogger = prefs.getBoolean("anti_keylogger", false);

		// Get installed apps
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

		// Locate input-based apps
		if (premiumAntiKeylogger && antiKeylogger)
		{
			// Locate input method apps
			InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (im != null)
			{
				List<InputMethodInfo> methods = im.getInputMethodList();
				for (InputMethodInfo method : methods)
				{
					try
					{
						// FLAG_SYSTEM is the bit value 1, so comparing the masked flags to 1 tests
						// that bit; system keyboards are left untagged.
						if ((pm.getApplicationInfo(method.getPackageName(), PackageManager.GET_META_DATA).flags
								& ApplicationInfo.FLAG_SYSTEM) == 1)
						{
							continue;
						}
					}
					catch (PackageManager.NameNotFoundException e)
					{
						// Unknown packages are treated as user apps
					}
					inputApps.add(method.getPackageName());
				}
			}

			// Locate messaging app
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				// getDefaultSmsPackage exists only from KitKat on, hence the version check; the
				// default SMS app is tagged only when it is not a system app.
				try
				{
					String sms = Telephony.Sms.getDefaultSmsPackage(context);
					if ((pm.getApplicationInfo(sms, PackageManager.GET_META_DATA).flags
							& ApplicationInfo.FLAG_SYSTEM) != 1)
					{
						inputApps.add(sms);
					}
				}
				catch (PackageManager.NameNotFoundException e)
				{
					// Messaging app not found, skip it
				}
			}
		}

		// Add to list
		int count = 0;
		for (int i = 0; i < apps.size(); i++)
		{
			ApplicationInfo a = apps.get(i);
			// System apps are skipped unless scan_system_apps is set. Each kept app is tagged by
			// membership in inputApps, so a third-party keyboard found above gets inputApp true.
			if (((a.flags & ApplicationInfo.FLAG_SYSTEM) == 1) && !scanSystemApps)
			{
				continue;
			}
			this.apps.add(new AppInfo(a.sourceDir, a.packageName, inputApps.contains(a.packageName)));
			count++;
		}
		return count;
	}

	@Override
	public void setContext(Context context)
	{
		this.context = context;
		engine.setContext(context);
	}

	@Override
	public void setEngine(ScanEngine engine)
	{
		this.engine = engine;
	}

	/**
	 * Reports one result through callback per call. Signing certificates are checked in order, and
	 * the first rating other than Clean, White included, is reported at once. The APK at
	 * currentPath is scanned only when every certificate is Clean or unparseable. For example,
	 * with a Clean certificate followed by one with any other label, the second rating is reported
	 * and the file scan is skipped. EngineException from the engine propagates instead.
	 */
	@Override
	public void scan(ScanJob.ScanCallback callback) throws EngineException
	{
		AppInfo entry = new AppInfo(currentPath, currentPackage, currentInputApp);
		Signature[] sigs = new Signature[0];

		try
		{
			// If the package is gone, the lookup fails, sigs stays empty and the scan falls
			// through to the file scan.
			sigs = context.getPackageManager().getPackageInfo(currentPackage,
					PackageManager.GET_SIGNATURES).signatures;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		for (Signature sig : sigs)
		{
			String result = engine.scanCertificate(sig.toByteArray(), currentInputApp);

			try
			{
				JSONObject certResult = new JSONObject(result);
				String threatType = certResult.getString("threat_description");

				// Whitelisted certificate needs no further checks
				if (threatType.equalsIgnoreCase("White"))
				{
					callback.onResult(new ScanResult(entry, result));
					return;
				}
				else if (!threatType.equalsIgnoreCase("Clean"))
				{
					callback.onResult(new ScanResult(entry, result));
					return;
				}
			}
			catch (JSONException e)
			{
				// A certificate result lacking threat_description is skipped and the next
				// certificate is checked.
				e.printStackTrace();
			}
		}

		// Safe certificates, move to next stage
		callback.onResult(new ScanResult(entry, engine.scanFile(currentPath)));
	}

	@Override
	public boolean hasNext()
	{
		return index < apps.size();
	}

	/**
	 * Does nothing once the list is exhausted, so the current fields keep the last app.
	 */
	@Override
	public void advance()
	{
		if (hasNext())
		{
			currentPackage = apps.get(index).packageName;
			currentPath = apps.get(index).path;
			currentInputApp = apps.get(index).inputApp;
			index++;
		}
	}

	/**
	 * context is null after deserialization until setContext runs, so the app-wide context is used
	 * instead.
	 */
	@Override
	public String getTitle()
	{
		Context ctx = context != null ? context : AppContextProvider.getContext();
		return ctx.getResources().getString(R.string.fast_scan);
	}

	@Override
	public int getType()
	{
		return 0;
	}
}
