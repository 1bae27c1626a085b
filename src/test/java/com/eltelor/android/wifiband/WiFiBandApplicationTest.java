/*
 * Tests the application's settings refresh on the Robolectric application: first-run detection and
 * the stored version, caching of each stored setting into fields, switching the boot receiver
 * component, and the log dump in the cache directory. Each test changes the shared preferences,
 * calls refreshSettings and checks the fields or the package manager.
 */
package com.eltelor.android.wifiband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.eltelor.android.wifiband.helpers.WiFiBandBootReceiver;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WiFiBandApplicationTest {

    /**
     * Robolectric creates a new application for each test, so its own startup refresh has already
     * run once before any test body.
     */
    private final WiFiBandApplication app = (WiFiBandApplication) RuntimeEnvironment.getApplication();

    @Test
    public void startReportsFirstRunOnceAndStoresTheVersion() {
        assertTrue("the application's own first call saw a first run", app.firstRun);
        // This is a second call, and it returns true. Going by the assertions that follow,
        // refreshSettings returns false when no version was stored and true otherwise.
        assertTrue(app.refreshSettings());
        assertEquals(62, app.wfbSettings.getInt(WiFiBandApplication.WFB_VERSION, 0));

        // Clearing every preference removes the stored version, so the next call counts as a first
        // run and returns false. That call stores the version again, so the call after it returns
        // true.
        app.wfbSettings.edit().clear().commit();
        assertFalse(app.refreshSettings());
        assertTrue(app.refreshSettings());
    }

    @Test
    public void refreshSettingsCachesEverySetting() {
        // All values go through one editor and are committed together, so refreshSettings sees
        // every non-default value at once.
        SharedPreferences.Editor editor = app.wfbSettings.edit();
        editor.putBoolean(WiFiBandApplication.WFB_SETTING_PERSISTENT_NOTIFICATION, true);
        editor.putBoolean(WiFiBandApplication.WFB_SETTING_SOUND_NOTIFICATION, true);
        editor.putBoolean(WiFiBandApplication.WFB_SETTING_VIBRATE_NOTIFICATION, true);
        editor.putBoolean(WiFiBandApplication.WFB_SETTING_ENABLE_LOG, true);
        editor.putBoolean(WiFiBandApplication.WFB_SETTING_PREFER_5GHZ, true);
        // The algorithm is stored as the string "3" but read back as the int 3, so refreshSettings
        // parses it.
        editor.putString(WiFiBandApplication.WFB_SETTING_PREFER_5GHZ_ALGORITHM, "3");
        editor.putBoolean(WiFiBandApplication.WFB_SETTING_BG_RECEIVER_ENABLED, true);
        editor.putLong(WiFiBandApplication.WFB_STORED_LATEST_INTERSTITIAL, 42L).commit();

        app.refreshSettings();

        assertTrue(app.persistentNotification && app.soundNotification && app.vibrateNotification);
        assertTrue(app.verboseLogging && app.prefer5Ghz && app.bgReceiverEnabled);
        assertEquals(3, app.prefer5GhzAlgorithm);
        assertEquals(42L, app.latestInterstitial);
    }

    @Test
    public void startOnBootSwitchesTheBootReceiver() {
        ComponentName boot = new ComponentName(app, WiFiBandBootReceiver.class);
        PackageManager pm = app.getPackageManager();

        // Setting false and then true checks both directions of the component switch, not just the
        // default state.
        app.wfbSettings.edit().putBoolean(WiFiBandApplication.WFB_SETTING_START_ON_BOOT, false).commit();
        app.refreshSettings();
        assertFalse(app.startOnBoot);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(boot));

        app.wfbSettings.edit().putBoolean(WiFiBandApplication.WFB_SETTING_START_ON_BOOT, true).commit();
        app.refreshSettings();
        assertTrue(app.startOnBoot);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(boot));
    }

    @Test
    public void logDumpReplacesTheEarlierOne() throws Exception {
        // The return value is a file name, resolved against the cache directory.
        assertEquals("logfile_wifiband.txt", app.extractLogToFile());
        File dump = new File(app.getCacheDir(), "logfile_wifiband.txt");
        assertTrue(Files.readString(dump.toPath()).contains("stand-in logcat -d -v time"));

        // Dumping a second time must overwrite the file, not append to it: a one-line file after
        // two dumps shows the earlier content is gone.
        app.extractLogToFile();
        List<String> lines = Files.readAllLines(dump.toPath());
        assertEquals(1, lines.size());
    }
}
