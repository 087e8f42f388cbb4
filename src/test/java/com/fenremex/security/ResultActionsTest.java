/*
 * Drives the threat result screen and the whitelist screen through their user actions, then checks
 * files on storage, package manager requests, the stored whitelist and the shown row counts. Most
 * tests start from scanWithThreats, which plants one infected app and two infected download files,
 * runs a full scan from the main screen through AppHost and opens the ResultActivity that the scan
 * asked for. act finds a row by its shown name and picks an item index from the dialog the row
 * opens; the tests use 0 to delete or uninstall, 1 to whitelist and 2 to report. shownThreats lets
 * delayed main-looper work run before it counts the adapter's rows.
 */
package com.fenremex.security;

import static com.fenremex.security.AppHost.EICAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.fenremex.security.core.WhiteList;
import com.mydata.msecurity.R;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ResultActionsTest {
    /**
     * Download files that scanWithThreats fills with the test virus string; the tests find their
     * rows by matching getPath() against the shown name.
     */
    private File first;
    private File second;

    @Before
    public void setUp() throws Exception {
        // Clears the cached engine and the scan flags, so each test's scan starts on a fresh
        // engine with no scan marked as running.
        AppHost.resetStatics();
        first = new File(Environment.getExternalStorageDirectory(), "Download/first.txt");
        second = new File(Environment.getExternalStorageDirectory(), "Download/second.txt");
    }

    /** A full scan that finds an infected app and two infected files, and its result screen. */
    private ActivityController<ResultActivity> scanWithThreats() throws Exception {
        // A plain signer lets the signer check go on to the APK's content, so the app itself
        // counts as infected; with the two files that makes three threats.
        AppHost.installApp("com.example.badapp", EICAR, "PLAIN-SIGNER");
        AppHost.writeFile(first, EICAR);
        AppHost.writeFile(second, EICAR);
        // The click only queues the service and activity starts; runScanToResult plays the host's
        // part and returns the intent for ResultActivity.
        AppHost.launch(MainActivity.class, null).findViewById(R.id.lytBtnFullScan).performClick();
        // The controller is returned rather than the activity, so tests can pause the screen and
        // make it store its state.
        return AppHost.start(ResultActivity.class, AppHost.runScanToResult());
    }

    private static RecyclerView list(Activity result) {
        RecyclerView list = result.findViewById(R.id.listThreatsResult);
        // A RecyclerView has no child rows until it is measured and laid out; measure(0, 0) passes
        // UNSPECIFIED specs, and the layout box decides which rows get views.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /** Taps the row showing the given name and picks an action from the dialog it opens. */
    private static void act(Activity result, String shown, int action) {
        RecyclerView list = list(result);
        // Only rows that got views in the layout are searched, so a row outside the box is not
        // found and ends in the AssertionError below.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.txtFileNameResult);
            if (shown.equals(name.getText().toString())) {
                list.getChildAt(i).performClick();
                // The row's click opens an AlertDialog whose items are the actions, and action is
                // the index of the item tapped.
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
                return;
            }
        }
        throw new AssertionError("no row " + shown);
    }

    private static int shownThreats(Activity result) {
        // Idles 600 ms so delayed work posted to the main looper lands before the count, which
        // comes from the adapter and not from laid-out rows.
        AppHost.idleFor(600);
        return list(result).getAdapter().getItemCount();
    }

    @Test
    public void deleteFileThreatRemovesFileAndDropsIt() throws Exception {
        ResultActivity result = scanWithThreats().get();
        // Three rows: the infected app and both files.
        assertEquals(3, shownThreats(result));
        // Action 0 on a file row deletes the file at once, so its row goes and the count drops to
        // two.
        act(result, first.getPath(), 0);
        assertFalse(first.exists());
        assertEquals(2, shownThreats(result));
    }

    @Test
    public void uninstallAppThreatAsksThePackageInstaller() throws Exception {
        ResultActivity result = scanWithThreats().get();
        // An app row shows the app's label rather than its package or path, so the row is looked
        // up by the label the package manager gives.
        String label = AppHost.app().getPackageManager().getApplicationLabel(
                AppHost.app().getPackageManager().getApplicationInfo("com.example.badapp", 0)).toString();
        // On an app row, action 0 only asks the package installer to uninstall, which is checked
        // before anything else changes.
        act(result, label, 0);
        Intent uninstall = AppHost.host().getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.badapp", uninstall.getDataString());

        // The row goes only once the package is really gone, so the package is deleted here and
        // the count then drops to two.
        shadowOf(AppHost.app().getPackageManager()).deletePackage("com.example.badapp");
        assertEquals(2, shownThreats(result));
    }

    @Test
    public void whitelistedThreatIsDroppedAndStored() throws Exception {
        ActivityController<ResultActivity> shown = scanWithThreats();
        // Action 1 whitelists the second file: its row leaves the list but the file stays on
        // storage.
        act(shown.get(), second.getPath(), 1);
        assertEquals(2, shownThreats(shown.get()));
        assertTrue(second.exists());
        // Pausing the screen is what the test expects to write the whitelist; a fresh load then
        // reads the entry back from storage.
        shown.pause();
        WhiteList whiteList = WhiteList.getInstance(AppHost.app());
        whiteList.load();
        assertTrue(whiteList.contains(second.getPath()));
    }

    @Test
    public void falsePositiveIsReportedAndKept() throws Exception {
        ResultActivity result = scanWithThreats().get();
        // The report must reach a listener on local port 8025, so the socket opens before the
        // action, and accept waits at most 5000 ms, failing with a timeout instead of hanging.
        try (ServerSocket reports = new ServerSocket(8025)) {
            reports.setSoTimeout(5000);
            act(result, first.getPath(), 2);
            try (Socket report = reports.accept()) {
                assertNotNull(report);
            }
        }
        // A report neither deletes the file nor removes its row, so the count stays at three.
        assertTrue(first.exists());
        assertEquals(3, shownThreats(result));
    }

    @Test
    public void deleteAllAsksFirstAndTheScreenClosesWithTheLastThreat() throws Exception {
        ActivityController<ResultActivity> shown = scanWithThreats();
        ResultActivity result = shown.get();
        result.findViewById(R.id.lytBtnDeleteAllResult).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation message carries the number of threats, here 3 formatted into the string
        // resource.
        assertEquals(String.format(result.getString(R.string.delete_all_threats_confirm), 3),
                shadowOf(ask).getMessage().toString());
        // Declining leaves both files in place.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertTrue(first.exists() && second.exists());

        result.findViewById(R.id.lytBtnDeleteAllResult).performClick();
        // Confirming deletes both files at once, but for the app it only starts an uninstall
        // request, so one row stays until the package is gone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertFalse(first.exists() || second.exists());
        assertEquals(Intent.ACTION_DELETE, AppHost.host().getNextStartedActivity().getAction());
        assertEquals(1, shownThreats(result));

        shadowOf(AppHost.app().getPackageManager()).deletePackage("com.example.badapp");
        assertEquals(0, shownThreats(result));
        // With the last row gone, the screen finishes itself.
        assertTrue(result.isFinishing());
        // Once paused, the closed screen leaves no pruner run behind on its handler.
        shown.pause();
        // Posted Runnables travel as messages with what 0, so hasMessages(0) checks that pausing
        // removed any pending run.
        Field handler = ResultActivity.class.getDeclaredField("handler");
        handler.setAccessible(true);
        assertFalse(((Handler) handler.get(result)).hasMessages(0));
    }

    /** The folder picker requests the result screen made since the last call. */
    private static Intent pickerRequest(Activity result) {
        // Drains every started-for-result intent, so the next call sees only new ones; the
        // assertion fails if two folder pickers were requested, and null means none was.
        Intent pick = null;
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(result).getNextStartedActivityForResult()) != null) {
            if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(started.intent.getAction())) {
                assertNull("picker asked twice", pick);
                pick = started.intent;
            }
        }
        return pick;
    }

    @Test
    public void refusedDeleteAsksForTheCardFolderOnce() throws Exception {
        ResultActivity result = scanWithThreats().get();
        // Removing the file beforehand makes the screen's own delete fail, and the screen answers
        // that by asking for the card folder.
        assertTrue(first.delete());
        act(result, first.getPath(), 0);
        // While the folder picker is open, deletions wait.
        act(result, second.getPath(), 0);
        // The second delete is held back while the picker is open, so the file remains.
        assertTrue(second.exists());
        Intent pick = pickerRequest(result);
        assertNotNull(pick);
        // A cancelled picker is asked again on the next refused delete.
        shadowOf(result).receiveResult(pick, Activity.RESULT_CANCELED, null);
        act(result, first.getPath(), 0);
        pick = pickerRequest(result);
        assertNotNull(pick);

        // A document tree URI, as the picker returns it for a chosen card folder.
        Uri card = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
        shadowOf(result).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(card));
        act(result, first.getPath(), 0);
        // With a folder granted, a failing delete asks for no picker.
        assertNull(pickerRequest(result));
        act(result, second.getPath(), 0);
        // Deletions run again after the grant, so the file that waited before is now removed.
        assertFalse(second.exists());
    }

    private ActivityController<WhiteListActivity> whiteListOf(String... paths) {
        // Loads first so the saved list is extended rather than replaced, and saves before the
        // screen opens so the screen reads these paths; the paths need not exist.
        WhiteList whiteList = WhiteList.getInstance(AppHost.app());
        whiteList.load();
        for (String path : paths) {
            whiteList.add(path);
        }
        whiteList.save();
        // Returns the controller so tests can pause the screen and make it save.
        return AppHost.start(WhiteListActivity.class, null);
    }

    @Test
    public void whiteListEntryIsRemovedAfterConfirm() {
        ActivityController<WhiteListActivity> screen = whiteListOf("/sdcard/a.txt", "/sdcard/b.txt");
        ListView list = screen.get().findViewById(R.id.listWhiteFiles);
        assertEquals(2, list.getAdapter().getCount());
        // Tapping an entry asks for confirmation; only the positive button removes it.
        list.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(1, list.getAdapter().getCount());
        // Pausing is expected to save the list, so the reloaded copy holds one entry.
        screen.pause();
        WhiteList whiteList = WhiteList.getInstance(AppHost.app());
        whiteList.load();
        assertEquals(1, whiteList.size());
    }

    @Test
    public void selectedWhiteListEntriesAreRemoved() {
        ActivityController<WhiteListActivity> screen = whiteListOf("/sdcard/a.txt", "/sdcard/b.txt", "/sdcard/c.txt");
        ListView list = screen.get().findViewById(R.id.listWhiteFiles);
        // getView with a null convertView builds fresh rows that are not attached to the list, so
        // the removal can only count if checking these boxes changes selection state that the
        // adapter keeps.
        for (int i = 0; i < 2; i++) {
            ((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.chkSelectWhiteListEntry)).setChecked(true);
        }
        // Two of the three entries are selected, so one remains.
        screen.get().findViewById(R.id.lytBtnDeleteSelectedWhiteList).performClick();
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void laterScanSkipsWhitelistedFile() throws Exception {
        AppHost.writeFile(first, EICAR);
        // The whitelist is saved, and the screen paused, before the scan starts, so the scan
        // already sees the entry.
        whiteListOf(first.getPath()).pause();
        AppHost.launch(MainActivity.class, null).findViewById(R.id.lytBtnFullScan).performClick();
        // The default of -1 tells a missing extra apart from zero threats found.
        assertEquals(0, AppHost.runScanToResult().getLongExtra("threats_found", -1));
    }
}
