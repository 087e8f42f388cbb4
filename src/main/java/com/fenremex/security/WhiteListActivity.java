/*
 * Lists the paths held by the shared WhiteList and lets the user remove them. Removal is either
 * one at a time through a confirmation dialog or as a batch with the remove-selected button.
 * onResume fetches and loads the WhiteList, then builds an entry array that backs a new
 * WhiteListAdapter; every removal rebuilds that array and adapter from the manager. onPause saves
 * the list and drops both the array and the manager, so they exist only between onResume and
 * onPause. Each removal is reported as a WhiteList/Remove analytics event.
 */
package com.fenremex.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mydata.msecurity.R;
import com.fenremex.security.core.WhiteList;
import com.fenremex.security.ui.TopBarController;
import com.fenremex.security.ui.WhiteListAdapter;
import com.fenremex.security.util.AnalyticsApplication;
import com.fenremex.security.util.AppInfo;
import com.fenremex.security.util.Utils;

/**
 * Activity class responsible for rendering the whitelist UI. This
 * class is also responsible for presenting the user with the
 * functionality to remove items from whitelist.
 */
public class WhiteListActivity extends Activity
{
	/**
	 * Row i of the ListView is items[i], which the item click handler relies on when it indexes by
	 * position. This array is null while paused.
	 */
	private WhiteListAdapter.WhiteListEntry[] items;
	private ListView whiteListView;
	private WhiteList whiteListManager;

	private FirebaseAnalytics analyticsTracker;

	private TopBarController topBarController;

	// Helper method to populate the GUI elements
	private WhiteListAdapter.WhiteListEntry[] loadWhiteListItems()
	{
		// One entry per whitelisted path, in the manager's iteration order. An empty whitelist
		// gives a zero-length array, and the ListView then shows its listEmptyMsg view.
		WhiteListAdapter.WhiteListEntry[] itemsList = new WhiteListAdapter.WhiteListEntry[whiteListManager.size()];

		int i = 0;
		for (String item : whiteListManager)
		{
			// The package name is derived from the path, and both are used to pick the icon. Every
			// entry starts with selected set to false.
			String packageName = Utils.getPackageNameForSource(item);
			Drawable fileIcon = Utils.getFileIcon(this,
					new AppInfo(item, packageName));

			itemsList[i] = new WhiteListAdapter.WhiteListEntry(
					fileIcon, item, packageName, false);
			++i;
		}

		return itemsList;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_white_list);

		topBarController = new TopBarController(this);

		// Retrieve various GUI elements
		whiteListView = ((ListView) findViewById(R.id.listWhiteFiles));
		View deleteSelectedButton = findViewById(R.id.lytBtnDeleteSelectedWhiteList);

		whiteListView.setEmptyView(findViewById(R.id.listEmptyMsg));

		// Set click listener for ListView items
		whiteListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent,
							View clickedView, final int position, long id)
					{
						String itemFormat = getResources().getString(
								R.string.remove_whitelist_entry);
						String yes = getResources().getString(R.string.yes), no = getResources()
								.getString(R.string.no);

						AlertDialog.Builder builder = new AlertDialog.Builder(
								WhiteListActivity.this);
						// The message fills the remove_whitelist_entry format with the path of the
						// tapped row.
						builder.setMessage(String.format(
								itemFormat, items[position].path));
						builder.setPositiveButton(yes,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog,
											int which)
									{
										// The dialog can still be answered after onPause has set
										// the manager to null; this check skips the removal in
										// that case.
										if (whiteListManager != null)
										{
											// Captured before items is rebuilt, so the event below
											// still reports the removed entry, e.g.
											// "fn=/sdcard/a.apk&pn=com.example.a".
											WhiteListAdapter.WhiteListEntry removed = items[position];
											whiteListManager
													.remove(removed.path);
											items = loadWhiteListItems();
											whiteListView
													.setAdapter(new WhiteListAdapter(
															WhiteListActivity.this,
															items));

											// records events
											AnalyticsApplication
													.trackEvent(
															WhiteListActivity.this,
															analyticsTracker,
															"WhiteList",
															"Remove",
															"fn="
																	+ removed.path
																	+ "&pn="
																	+ removed.packageName);
										}
									}
								});
						builder.setNegativeButton(no, null);
						builder.show();
					}
				});

		this.analyticsTracker = ((AnalyticsApplication) getApplication())
				.getAnalytics();

		// Set listener for "Remove Selected" button
		deleteSelectedButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Removes each entry marked selected, logging one event per entry. It then
				// rebuilds the array once after the loop, so the loop never walks an array it has
				// replaced.
				for (WhiteListAdapter.WhiteListEntry item : items)
				{
					if (item.selected)
					{
						whiteListManager.remove(item.path);
						AnalyticsApplication.trackEvent(WhiteListActivity.this,
								analyticsTracker, "WhiteList", "Remove", "fn="
										+ item.path + "&pn=" + item.packageName);
					}
				}
				items = loadWhiteListItems();
				whiteListView.setAdapter(new WhiteListAdapter(
						WhiteListActivity.this, items));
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
		topBarController.collapse();
		// Persists removals before the manager and its context are released. items is cleared
		// alongside it, so no stale rows outlive the pause.
		whiteListManager.save();
		items = null;
		whiteListManager.setContext(null);
		whiteListManager = null;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		topBarController.showPremium();

		// Load the whitelist and populate the ListView
		whiteListManager = WhiteList.getInstance(this);
		whiteListManager.load();

		items = loadWhiteListItems();
		whiteListView.setAdapter(new WhiteListAdapter(this, items));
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
