/*
 * Scans one given app entry as a single-step scan job. hasNext is true until the first advance,
 * and scan reads the entry directly, so it works with or without advance. As in the app scanner, a
 * certificate rating other than Clean is reported at once, and the APK file is scanned only when
 * every certificate rates Clean.
 */
package com.fenremex.security.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.mydata.msecurity.R;
import com.fenremex.security.AppContextProvider;
import com.fenremex.security.exception.EngineException;
import com.fenremex.security.util.AppInfo;
import com.fenremex.security.util.ScanResult;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FileScanner implements ScanJob, Serializable
{
	/**
	 * Holds the package name, APK path and input-app flag that scan uses for the certificate
	 * lookup and the file scan.
	 */
	public AppInfo entry;
	private boolean done = false;
	private transient Context context;
	private transient ScanEngine engine;

	public FileScanner(Context context, ScanEngine scanEngine, AppInfo entry)
	{
		this.context = context;
		engine = scanEngine;
		this.entry = entry;
	}

	@Override
	public int prepare()
	{
		// One unit of work, matching the single true from hasNext.
		return 1;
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

	@Override
	public void scan(ScanJob.ScanCallback callback) throws EngineException
	{
		Signature[] sigs = new Signature[0];

		try
		{
			// If the package is not installed, no certificates are checked and only the file at
			// entry.path is scanned.
			sigs = context.getPackageManager().getPackageInfo(entry.packageName,
					PackageManager.GET_SIGNATURES).signatures;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		for (Signature sig : sigs)
		{
			String result = engine.scanCertificate(sig.toByteArray(), entry.inputApp);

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
				e.printStackTrace();
			}
		}

		// If safe certificates, move to next stage
		callback.onResult(new ScanResult(entry, engine.scanFile(entry.path)));
	}

	@Override
	public boolean hasNext()
	{
		return !done;
	}

	@Override
	public void advance()
	{
		done = true;
	}

	@Override
	public String getTitle()
	{
		// Falls back to the app-wide context after deserialization, and to a fixed English title
		// when neither context is available.
		Context ctx = context != null ? context : AppContextProvider.getContext();
		if (ctx == null)
		{
			return "File Scan";
		}
		return ctx.getResources().getString(R.string.Auto_file_scan);
	}

	@Override
	public int getType() {
		return 3;
	}
}
