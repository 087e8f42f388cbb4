package com.fenremex.security;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mydata.msecurity.R;
import com.fenremex.security.service.ScanService;
import com.fenremex.security.ui.TopBarController;
import com.fenremex.security.util.AnalyticsApplication;
import com.fenremex.security.util.AppInfo;
import com.fenremex.security.util.Utils;

/**
 * Activity class responsible for rendering the UI associated with a
 * user-initiated Scan. This class manages connection to the Scan
 * service, which runs in the background performing the scan activity.
 */
public class ScanActivity extends Activity
{
	/**
	 * The analytics handle is fetched from the application in onCreate and passed to every
	 * trackEvent call.
	 */
	private FirebaseAnalytics analyticsTracker;
	private Animation scanAnimation;
	private View appIconLayout;
	private TextView appNameText;
	private TextView packageInfoText;
	private View abortButtonLayout;
	private TextView filesScannedText;
	private ImageView fileIcon;
	private TextView headerText;
	private ProgressBar loadingProgress;
	private ImageView scanMask;
	private ProgressBar overallProgress;
	private TextView progressText;
	private TextView threatsFoundText;
	private TextView startTimeText;
	private TextView durationText;

	/**
	 * Created once in onCreate and reused for every bind and unbind across pause and resume.
	 */
	private ServiceConnection serviceConnection;
	/**
	 * True only between onServiceConnected and the next unbind. Code reads scanService only while
	 * this is true.
	 */
	private boolean scanBound;
	private ScanService.ScanBinder scanService;

	/**
	 * Set once the completion task is posted. It keeps a second completion from being queued, and
	 * stops onServiceConnected from restarting the refresh loop after a rebind.
	 */
	private boolean resultScheduled;
	private int refreshInterval;
	/**
	 * The path of the file last shown. It starts as "" so the first non-null file always updates
	 * the icon.
	 */
	private String lastFilePath;
	private TopBarController topBarController;

	// Task that runs after the scan is complete. Responsible for timely removal
	// of ScanActivity and transitioning to ResultActivity.
	private class ScanCompletionTask implements Runnable
	{
		private Handler handler;

		public ScanCompletionTask(Handler handler)
		{
			this.handler = handler;
		}

		@Override
		public void run()
		{
			// If the activity is paused after completion is scheduled, this retries every 500 ms
			// until onResume binds again.
			if (!scanBound) // Wait for scan service to bind before proceeding
			{
				handler.postDelayed(this, 500);
				return;
			}

			// Duration below one second is raised to 1000 ms, e.g. end - start = 350 gives 1000.
			long scanTime = scanService.getEndTime()
					- scanService.getStartTime();
			if (scanTime < 1000) // Avoid rounding off to zero
			{
				scanTime = 1000;
			}

			// Drops anything still queued on this handler, so nothing retries or refreshes after
			// the activity finishes.
			handler.removeCallbacksAndMessages(null);

			// Invoke the ResultActivity to display scan results
			Intent intent = new Intent(ScanActivity.this, ResultActivity.class);
			// Reuses an existing ResultActivity in the task instead of stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// "scan" carries the numeric type, while "scan_type" carries the display name. That is
			// the same key onCreate reads as header text.
			intent.putExtra("scan", scanService.getScanType());
			intent.putExtra("scan_id", scanService.getScanId());
			intent.putExtra("scan_type", scanService.getScanName());
			intent.putExtra("app_info", scanService.getLastFile());
			intent.putExtra("threats_found", scanService.getThreatsFound());
			intent.putExtra("files_scanned", scanService.getFilesScanned());
			intent.putExtra("scan_starttime", scanService.getStartTime());
			intent.putExtra("scan_duration", scanTime);

			// A service that is both bound and started is destroyed only after it is unbound and
			// stopped, so both steps are needed.
			if (scanBound)
			{
				unbindService(serviceConnection);
				scanService = null;
				serviceConnection = null;
				scanBound = false;
			}

			stopService(new Intent(ScanActivity.this, ScanService.class));

			startActivity(intent);
			finish();
		}
	}

	// Task that refreshes the scan progress UI with information obtained from
	// the scan service
	private class ScanProgressUpdater implements Runnable
	{
		private Handler handler;

		public ScanProgressUpdater(Handler handler)
		{
			this.handler = handler;
		}

		@Override
		public void run()
		{
			// Returning without reposting ends this loop. onServiceConnected starts a new one on
			// rebind.
			if (!scanBound) // Stop refreshing while the service is unbound
				return;

			int scanState = scanService.getState();
			long filesTotal = scanService.getTotalFiles();
			long filesComplete = scanService.getFilesScanned();
			long threatsFound = scanService.getThreatsFound();

			AppInfo lastFile = scanService.getLastFile();

			// Update progress text
			String progressFormat = getResources().getString(
					R.string.val_files_scanned);
			filesScannedText.setText(String.format(progressFormat,
					filesComplete, filesTotal));
			threatsFoundText.setText(String.valueOf(threatsFound));

			// Elapsed time is taken from the wall clock against the service start time, so it
			// keeps advancing between file updates.
			durationText.setText(Utils.formatDuration(System.currentTimeMillis()
					- scanService.getStartTime()));

			// Change the file icon
			if (lastFile != null
					&& !lastFilePath.equalsIgnoreCase(lastFile.path))
			{

				fileIcon.setImageDrawable(Utils.getFileIcon(ScanActivity.this, lastFile));
				String label = Utils.getAppLabel(ScanActivity.this,
						lastFile.packageName);
				// With no package or no resolvable label, the name shows the file name and the
				// detail line shows the raw path.
				if (lastFile.packageName == null || label == null)
				{
					appNameText.setText(Utils.getFileName(lastFile.path));
					packageInfoText.setText(lastFile.path);
				}
				else
				{
					appNameText.setText(label);
					packageInfoText.setText(lastFile.packageName);
				}
				lastFilePath = lastFile.path;
			}

			// Update progress percent
			double perc = (filesTotal == 0) ? 0.0 : (double) filesComplete
					/ filesTotal * 100.0;
			String progress = getResources().getString(R.string.scan_progress);
			progressText.setText(String.format(progress, perc));
			overallProgress.setProgress((int) perc);

			// State 2: scan running, state 3: scan complete
			if (scanState == 2
					&& loadingProgress.getVisibility() == View.VISIBLE)
			{
				loadingProgress.setVisibility(View.GONE);
				appIconLayout.setVisibility(View.VISIBLE);
				scanMask.startAnimation(scanAnimation);

				appNameText.setVisibility(View.VISIBLE);
				packageInfoText.setVisibility(View.VISIBLE);

			}
			else if (scanState == 3 && !resultScheduled)
			{
				handler.postDelayed(new ScanCompletionTask(handler), 500);
				resultScheduled = true;
				return;
			}

			// Any other state keeps refreshing every refreshInterval ms.
			handler.postDelayed(this, refreshInterval);
		}
	}

	// The code that actually runs whenever the service connection is
	// established. This is basically what kick-starts the UI updates.
	private class ScanServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Since binding uses flags 0, this is called only when the service already exists.
			scanService = (ScanService.ScanBinder) service;
			scanBound = true;
			long startTime = scanService.getStartTime();
			startTimeText.setText(Utils.formatDate(startTime));

			// On a rebind after resume, refreshing restarts unless the result transition is
			// already pending.
			if (!resultScheduled)
			{
				scheduleUiUpdates();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// When the service goes away, the scan screen closes instead of waiting.
			unbindService(serviceConnection);
			scanBound = false;
			finish();
		}
	}

	/**
	 * Maps the service's numeric type to the analytics label. It returns "NULL" when no service
	 * reference is held.
	 */
	private String getScanTypeName()
	{
		String scanTypeStr;
		if (scanService == null)
		{
			scanTypeStr = "NULL";
		}
		else
		{
			switch (scanService.getScanType())
			{
			case 0:
				scanTypeStr = "FastScan";
				break;
			case 1:
				scanTypeStr = "FullScan";
				break;
			case 2:
				scanTypeStr = "SingleScan";
				break;
			case 3:
				scanTypeStr = "AutoScan";
				break;
			default:
				scanTypeStr = "Unkown";
			}
		}

		return scanTypeStr;
	}

	/**
	 * new Handler() attaches to the calling thread's looper. It is called from onServiceConnected
	 * on the main thread, so the updater may touch views. The first refresh runs after one
	 * interval.
	 */
	private void scheduleUiUpdates()
	{
		Handler handler = new Handler();
		ScanProgressUpdater updateTask = new ScanProgressUpdater(handler);

		handler.postDelayed(updateTask, refreshInterval);
	}

	/**
	 * super finishes the activity first. The cancel is still sent while bound so the scan does not
	 * continue.
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		abortButtonLayout.setSelected(true);
		if (scanBound)
		{
			scanService.cancelScan();
			AnalyticsApplication.trackEvent(this, analyticsTracker, "Scan",
					"Abort", "id=" + scanService.getScanId() + "&t="
							+ getScanTypeName() + "&src=BackBtn");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_scan);

		topBarController = new TopBarController(this);
		// Retrieve various elements on the page

		scanAnimation = AnimationUtils.loadAnimation(this, R.anim.scan_animation);

		headerText = (TextView) findViewById(R.id.txtHeaderScan);
		loadingProgress = (ProgressBar) findViewById(R.id.progLoadingScan);
		appIconLayout = findViewById(R.id.lytAppIconScan);
		fileIcon = (ImageView) findViewById(R.id.imgFileIconScan);
		scanMask = (ImageView) findViewById(R.id.imgScanMask);
		progressText = (TextView) findViewById(R.id.txtScanProgress);
		overallProgress = (ProgressBar) findViewById(R.id.progOverallScan);
		appNameText = (TextView) findViewById(R.id.txtAppNameScan);
		packageInfoText = (TextView) findViewById(R.id.txtPackageInfoScan);
		filesScannedText = (TextView) findViewById(R.id.txtValFilesScannedScan);
		threatsFoundText = (TextView) findViewById(R.id.txtValThreatsFoundScan);
		startTimeText = (TextView) findViewById(R.id.txtValScanStartTimeScan);
		durationText = (TextView) findViewById(R.id.txtValScanDurationScan);
		abortButtonLayout = findViewById(R.id.lytBtnAbortScan);

		// Name and package stay hidden until the first running-state tick reveals them.
		appNameText.setVisibility(View.INVISIBLE);
		packageInfoText.setVisibility(View.INVISIBLE);

		fileIcon.setImageDrawable(null);
		// The layout's initial text serves as the format pattern, filled with zeros until the
		// first refresh.
		filesScannedText.setText(String.format(filesScannedText.getText()
				.toString(), 0, 0));
		durationText
				.setText(String.format(durationText.getText().toString(), 0, 0));

		// Set header text based on scan type
		if (getIntent().hasExtra("scan_type"))
		{
			// The header shows the scan's display name passed under "scan_type".
			String scantype = getIntent().getExtras().getString("scan_type");
			headerText.setText(scantype);
		}
		else
		{
			headerText.setText("Scan");
		}

		// Read interval time between each UI refresh from the scan UI refresh
		// interval integer resource
		refreshInterval = getResources().getInteger(
				R.integer.scan_ui_refresh_interval);

		// Initialize Scan service connection
		lastFilePath = "";
		serviceConnection = new ScanServiceConnection();
		scanBound = false;
		resultScheduled = false;

		analyticsTracker = ((AnalyticsApplication) getApplication())
				.getAnalytics();

		// Set listener for the "Abort Scan" button that cancels the currently
		// running scan and records the event
		abortButtonLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if (scanBound)
				{
					scanService.cancelScan();
					AnalyticsApplication
							.trackEvent(
									ScanActivity.this,
									analyticsTracker,
									"Scan",
									"Abort",
									"id=" + scanService.getScanId() + "&t="
											+ getScanTypeName()
											+ "&src=AbortBtn");
				}
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Any destruction of this screen, including a back press, also stops the scan service.
		stopService(new Intent(this, ScanService.class));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		topBarController.collapse();
		// Clearing scanBound makes the refresh loop stop at its next tick.
		if (scanBound)
		{
			unbindService(serviceConnection);
			scanBound = false;
		}
	}

	// onResume method
	@Override
	protected void onResume()
	{
		super.onResume();

		topBarController.showPremium();
		// Bind to the scan service if it is not already bound.
		if (!scanBound)
		{
			// Flags 0 bind only to a running service and never start it.
			bindService(new Intent(this, ScanService.class), serviceConnection,
					0);
		}

		// If we get the hint that the scan service is not running, bail out the
		// ScanActivity
		if (!ScanService.running)
		{
			unbindService(serviceConnection);
			scanBound = false;
			finish();
		}
	}

	// Placeholder onSaveInstanceState method
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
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
