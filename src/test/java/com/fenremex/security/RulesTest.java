/*
 * Checks that engine failures surface as EngineException, both from a scan of an absent file and
 * from a database file that is not a database, and that referrers without content leave the
 * license preferences untouched.
 */
package com.fenremex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Intent;

import com.fenremex.security.core.AvEngine;
import com.fenremex.security.exception.EngineException;
import com.fenremex.security.util.AppPreferences;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zms.ReferrerReceiver;

/** Error paths of the engine wrapper and the install referrer's parsing. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Before
    public void setUp() throws Exception {
        // Clearing the engine's cached instance lets getInstance run its start-up again, so a
        // database written by the test is the one read.
        AppHost.resetStatics();
    }

    @Test
    public void unparsableEngineAnswerBecomesEngineException() throws Exception {
        AvEngine engine = AvEngine.getInstance(AppHost.app());
        String missing = new File(AppHost.app().getCacheDir(), "missing.bin").getPath();
        // The file is never created, and scanFile is expected to throw rather than return an
        // answer.
        assertThrows(EngineException.class, () -> engine.scanFile(missing));
    }

    @Test
    public void malformedDatabaseFailsEngineStart() throws Exception {
        // Written before the first getInstance, so the engine meets this text as its database when
        // it starts.
        AppHost.writeFile(new File(AppHost.app().getFilesDir(), "zms.db"), "not a database\n");
        assertThrows(EngineException.class, () -> AvEngine.getInstance(AppHost.app()));
    }

    @Test
    public void referrerWithoutContentChangesNothing() {
        ReferrerReceiver receiver = new ReferrerReceiver();
        receiver.onReceive(AppHost.app(), new Intent().putExtra("referrer", "utm_source=license"));
        // One referrer has no utm_content at all, and the other has an empty one.
        receiver.onReceive(AppHost.app(), new Intent().putExtra("referrer", "utm_source=nopremium&utm_content="));

        AppPreferences prefs = AppPreferences.getInstance(AppHost.app());
        // Each check reads back its default, as it would for a key that was never written.
        assertEquals("", prefs.getString("license", ""));
        assertEquals(-1L, prefs.getLong("last_license_check", -1L));
        assertFalse(prefs.getBoolean("nopremiumcontent", false));
    }
}
