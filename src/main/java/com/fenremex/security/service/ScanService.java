/*
 * Runs one antivirus scan at a time as a started service. onStartCommand stops any running scan,
 * reads a ScanJob from the intent, resets the counters and starts a ScanTask thread that walks the
 * job's files. The thread hands this service to each scan call as its ScanCallback, and onResult
 * counts threats and either writes them to results.dat or, for type 3, keeps the latest one in
 * memory. A foreground progress notification follows the shared volatile counters, which bound
 * clients read through ScanBinder. At the end the thread logs an analytics event and, for type 3,
 * shows the result screen or an all-clear notification.
 */
package com.fenremex.security.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.mydata.msecurity.R;
import com.fenremex.security.ResultActivity;
import com.fenremex.security.ScanActivity;
import com.fenremex.security.core.AvEngine;
import com.fenremex.security.core.FileScanner;
import com.fenremex.security.core.ScanJob;
import com.fenremex.security.core.WhiteList;
import com.fenremex.security.exception.EngineException;
import com.fenremex.security.ui.ThreatAdapter;
import com.fenremex.security.util.AnalyticsApplication;
import com.fenremex.security.util.AppInfo;
import com.fenremex.security.util.ScanResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.io.IOUtils;

public class ScanService extends Service implements ScanJob.ScanCallback {

	/**
	 * Set true in onCreate and false in onDestroy, so it tells whether a service instance exists,
	 * not whether a scan is running.
	 */
	public static boolean running = false;

	/**
	 * onBind hands this binder to bound clients; each getter reads the outer service's fields,
	 * which the scan thread writes.
	 */
	public class ScanBinder extends Binder {
		public int getState() {
			return state;
		}

		public long getTotalFiles() {
			return totalFiles;
		}

		public long getFilesScanned() {
			return filesScanned;
		}

		public long getThreatsFound() {
			return threatsFound;
		}

		public long getStartTime() {
			return startTime;
		}

		public long getEndTime() {
			return endTime;
		}

		public AppInfo getLastFile() {
			// Locks this binder, the same object onResult locks when it writes lastFile.
			synchronized (this) {
				return lastFile;
			}
		}

		public String getScanId() {
			return scanId;
		}

		public int getScanType() {
			return scanType;
		}

		public String getScanName() {
			return scanName;
		}

		public void cancelScan() {
			stopScan(true);
		}
	}

	/**
	 * Runs on scanThread. State is 1 while the job prepares, 2 while files are scanned and 3 once
	 * all of them are done.
	 */
	private class ScanTask implements Runnable {
		@Override
		public void run() {
			state = 1;
			startTime = System.currentTimeMillis();
			totalFiles = scanJob.prepare();
			state = 2;
			while (scanJob.hasNext()) {
				scanJob.advance();
				// The interrupt from stopScan is seen here, once per file after advance. Returning
				// skips the finishing steps below, so stopScan(true) sets state 3 itself.
				if (scanThread.isInterrupted()) {
					return;
				}
				try {
					scanJob.scan(ScanService.this);
				} catch (EngineException e) {
				}
				// Counted even when scan throws EngineException, so filesScanned counts attempted
				// files.
				++filesScanned;
				// Limits notification updates to after the first file, then every 10th file for
				// type 0 and every 100th for type 1; types 2 and 3 update only after the first.
				// For example, a type 1 scan of 250 files updates at 1, 100 and 200, then once
				// more at the end.
				if (filesScanned == 1
						|| ((scanType == 0)
								&& (filesScanned % 10) == 0)
						|| ((scanType == 1)
								&& (filesScanned % 100) == 0)) {
					updateNotification();
				}
			}
			state = 3;
			endTime = System.currentTimeMillis();
			String scantype = "Unkown";
			switch (scanType) {
			case 0:
				scantype = "FastScan";
				break;
			case 1:
				scantype = "FullScan";
				break;
			case 2:
				scantype = "SingleScan";
				break;
			case 3:
				scantype = "AutoScan";
				break;

			}
			AnalyticsApplication.trackEvent(getApplicationContext(), analytics,
					"Scan", "Finish", "id=" + scanId + "&t=" + scantype
							+ "&nf=" + filesScanned + "&nt=" + threatsFound
							+ "&st=" + startTime + "&ft=" + endTime + "&d="
							+ String.valueOf(endTime - startTime));
			exclusionList = null;
			// Pushes buffered threat lines to results.dat. The writer is closed in onDestroy or when the
			// next scan starts.
			if (resultWriter != null) {
				resultWriter.flush();
			}
			updateNotification();
			scanJob.setContext(null);

			if (scanType == 3) {
				showResult();
			}
		}
	}

	// 0 = starting, 1 = preparing, 2 = scanning, 3 = finished
	private volatile int state;
	private volatile long startTime;
	private volatile long endTime;
	private volatile long totalFiles;
	private volatile long filesScanned;
	private volatile long threatsFound;
	private volatile AppInfo lastFile;
	private ScanJob scanJob;
	private Thread scanThread = null;
	private String scanId;
	private int scanType;
	private String scanName;
	private WhiteList exclusionList;
	private IBinder binder = new ScanBinder();
	private Gson gson = new Gson();
	private String appName = null;
	private ThreatAdapter.ThreatItem pendingThreat = null;
	private PrintWriter resultWriter = null;
	private FirebaseAnalytics analytics;

	/**
	 * Each scan gets a fresh random id, used in both the start and the finish analytics events.
	 */
	private void startScan() {
		scanId = UUID.randomUUID().toString();
		String scantype = "Unkown";
		switch (scanType) {
		case 0:
			scantype = "FastScan";
			break;
		case 1:
			scantype = "FullScan";
			break;
		case 2:
			scantype = "SingleScan";
			break;
		case 3:
			scantype = "AutoScan";
			break;

		}
		AnalyticsApplication.trackEvent(getApplicationContext(), analytics,
				"Scan", "Start", "id=" + scanId + "&t=" + scantype);
		scanThread = new Thread(new ScanTask());
		scanThread.start();
	}

	/**
	 * Type 3 scans show no progress notification. Id 1 is shared with showNotification and
	 * cancelNotification.
	 */
	private void updateNotification() {
		if (scanType != 3) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_notification_icon_large);
			builder.setSmallIcon(R.drawable.ic_notification_icon_small);
			builder.setLargeIcon(bitmap);
			String title = String.format("%s - %s",
					getResources().getString(R.string.app_publisher), scanName);
			builder.setContentTitle(title);
			String text = "";
			switch (state) {
			case 0:
				// fall through
			case 1:
				text = getResources().getString(R.string.notif_scan_preparing);
				break;

			case 2:
				text = getResources().getString(R.string.notif_scan_progress);
				break;

			case 3:
				text = getResources().getString(R.string.notif_scan_completed);
				break;
			}
			builder.setContentText(text);
			// The zero check keeps the preparing stage at 0 instead of dividing by zero. Progress
			// is scaled to 0–1000, so 250 of 1000 files gives 250.
			double progress = totalFiles == 0 ? 0 : filesScanned
					/ (double) totalFiles;
			builder.setProgress(1000, (int) (progress * 1000), false);
			Intent intent = new Intent(this, ScanActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pendingIntent);
			// Leaving the foreground with false keeps the notification, so the completed state
			// posted below stays visible.
			if (state == 3) {
				stopForeground(false);
			}
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Notification notification = builder.build();
			// Only onStartCommand sets state 0, just before this call, so the first notification
			// also puts the service in the foreground. Later notifications replace it under the
			// same id.
			if (state == 0) {
				startForeground(1, notification);
			} else {
				notificationManager.notify(1, notification);
			}
			bitmap.recycle();
		}
	}

	private void cancelNotification() {
		if (scanType != 3) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			stopForeground(false);
			notificationManager.cancel(1);
		}
	}

	/**
	 * Runs on the scan thread when a type 3 scan ends; the service stops itself in both branches.
	 */
	private void showResult() {
		// With no threat, an all-clear notification naming the app from the "appname" extra is
		// shown instead of the result screen.
		if (threatsFound == 0) {
			showNotification(
					getResources().getString(R.string.appsafe), appName);
			stopForeground(false);
			stopSelf();
			return;
		}
		long duration = System.currentTimeMillis() - startTime;
		Intent intent = new Intent(this, ResultActivity.class);
		intent.putExtra("scan", 3);
		intent.putExtra("scan_result", pendingThreat);
		// Type 3 jobs must be FileScanner instances, or this cast throws.
		intent.putExtra("app_info", ((FileScanner) scanJob).entry);
		intent.putExtra("scan_type", scanName);
		intent.putExtra("threats_found", threatsFound);
		intent.putExtra("files_scanned", filesScanned);
		intent.putExtra("scan_starttime", startTime);
		// The reported duration is at least one second, so 400 ms becomes 1000.
		intent.putExtra("scan_duration",
				duration < 1000 ? 1000 : duration);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		stopForeground(false);
		stopSelf();
	}

	/**
	 * The result JSON must hold "threat_name" and "result". A threat counts when result is true
	 * and the name is not "Clean" in any letter case. A missing key or malformed JSON counts
	 * nothing but still updates lastFile.
	 */
	@Override
	public void onResult(ScanResult result) {
		// Whitelisted paths are skipped entirely and do not update lastFile.
		if (exclusionList.contains(result.appInfo.path)) {
			return;
		}
		try {
			JSONObject json = new JSONObject(result.json);
			String threatName = json.getString("threat_name");
			if (json.getBoolean("result")
					&& !threatName.equalsIgnoreCase("Clean")) {
				++threatsFound;
				ThreatAdapter.ThreatItem threat = new ThreatAdapter.ThreatItem(threatName,
						result.appInfo.path, result.appInfo.packageName);
				// Type 3 keeps only the latest threat for showResult; other types append one JSON
				// line per threat to results.dat.
				if (scanType == 3) {
					pendingThreat = threat;
				} else {
					resultWriter.print(gson.toJson(threat) + "\n");
				}
			}
		} catch (JSONException e) {
		}
		synchronized (binder) {
			lastFile = result.appInfo;
		}
	}

	/**
	 * Uses id 1, so it replaces the scan progress notification. Auto-cancel removes it when it is
	 * tapped.
	 */
	public void showNotification(String title, String content) {
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_notification_icon_large);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setLargeIcon(bitmap);
		builder.setSmallIcon(R.drawable.ic_notification_icon_small);
		builder.setContentTitle(title);
		builder.setContentText(content);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		builder.setContentIntent(contentIntent);
		Notification myNotification = builder.build();
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(1, myNotification);
		bitmap.recycle();
	}

	/**
	 * Interrupts the scan thread and waits at most 5 seconds for it to end. With canceled true the
	 * scan is marked finished and the notification shows completion.
	 */
	public void stopScan(boolean canceled) {
		if (scanThread != null && scanThread.isAlive()) {
			scanThread.interrupt();
			try {
				scanThread.join(5000);
			} catch (InterruptedException e) {
			}
		}
		if (canceled) {
			state = 3;
			endTime = System.currentTimeMillis();
			updateNotification();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		running = true;
		analytics = ((AnalyticsApplication) getApplication()).getAnalytics();
	}

	@Override
	public void onDestroy() {
		if (resultWriter != null) {
			IOUtils.closeQuietly(resultWriter);
		}
		stopScan(false);
		cancelNotification();
		running = false;
	}

	/**
	 * Order matters here. The old scan is stopped before its job, counters and writer are
	 * replaced, and all of them are reset before the state 0 notification and the new thread. The
	 * intent must carry a Serializable "scan_object"; START_REDELIVER_INTENT has the system resend
	 * it if the service is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopScan(false);
		scanJob = (ScanJob) intent.getExtras().getSerializable("scan_object");
		try {
			scanJob.setEngine(AvEngine.getInstance(this));
			scanJob.setContext(this);
		} catch (EngineException e) {
			throw new RuntimeException("Couldn't get engine instance.");
		}
		scanType = scanJob.getType();
		scanName = scanJob.getTitle();
		if (scanType == 3) {
			appName = intent.getExtras().getString("appname");
		}
		exclusionList = WhiteList.getInstance(this);
		exclusionList.load();
		// Only non-type-3 scans write results.dat; the old file is deleted so each scan starts
		// with an empty one.
		if (scanType != 3) {
			File resultFile = new File(getFilesDir() + File.separator
					+ "results.dat");
			resultFile.delete();
			// The writer of an earlier scan in this service is closed before it is replaced.
			IOUtils.closeQuietly(resultWriter);
			try {
				resultWriter = new PrintWriter(resultFile);
			} catch (FileNotFoundException e) {
				throw new RuntimeException("Couldn't save scan results");
			}
		}
		totalFiles = 0;
		filesScanned = 0;
		threatsFound = 0;
		lastFile = null;
		state = 0;
		updateNotification();
		startScan();
		return START_REDELIVER_INTENT;
	}

}
