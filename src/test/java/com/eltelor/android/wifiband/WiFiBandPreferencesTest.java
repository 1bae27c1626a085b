/*
 * Tests the settings screen that Robolectric builds for each test. The screen must hold the
 * expected preference keys in order. Clicking the vibrate row must update the application without
 * a dialog, and the prefer-5GHz row must raise the experimental warning. clickRow idles the main
 * looper around a list click, so click handlers and the dialogs they post have run before the
 * assertions.
 */
package com.eltelor.android.wifiband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WiFiBandPreferencesTest {

    private final WiFiBandApplication app = (WiFiBandApplication) RuntimeEnvironment.getApplication();

    @SuppressWarnings("deprecation")
    private final WiFiBandPreferences activity = Robolectric.setupActivity(WiFiBandPreferences.class);

    /**
     * Depth-first: a group's children are collected in place of the group, so only leaf keys end
     * up in the list, in screen order.
     */
    private static void collectKeys(PreferenceGroup group, List<String> keys) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                collectKeys((PreferenceGroup) preference, keys);
            } else {
                keys.add(preference.getKey());
            }
        }
    }

    private void clickRow(int position) {
        // Idling first lets the list get its rows before the click.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.getListView();
        // Passing a null view and using the position as the id is enough for the list's item-click
        // listener.
        list.performItemClick(null, position, position);
        // Idling after the click runs any posted preference-change handling or dialog display.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("deprecation")
    @Test
    public void showsEverySetting() {
        List<String> keys = new ArrayList<String>();
        collectKeys(activity.getPreferenceScreen(), keys);
        assertEquals(Arrays.asList(WiFiBandApplication.WFB_SETTING_PERSISTENT_NOTIFICATION,
                WiFiBandApplication.WFB_SETTING_SOUND_NOTIFICATION, WiFiBandApplication.WFB_SETTING_VIBRATE_NOTIFICATION,
                WiFiBandApplication.WFB_SETTING_START_ON_BOOT, WiFiBandApplication.WFB_SETTING_ENABLE_LOG,
                WiFiBandApplication.WFB_SETTING_PREFER_5GHZ, WiFiBandApplication.WFB_SETTING_PREFER_5GHZ_ALGORITHM), keys);
    }

    @Test
    public void changingASettingReloadsTheAppWithoutWarning() {
        assertFalse(app.vibrateNotification);
        // Row 2 is the third leaf, the vibrate setting. Its field turning true shows that the app
        // reread its settings after the click.
        clickRow(2);
        assertTrue(app.vibrateNotification);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void fiveGHzScreenShowsTheExperimentalWarning() {
        // Row 5 is the prefer-5GHz setting, the only row here that raises the experimental dialog.
        clickRow(5);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.experimental_dialog_alert_title), shadowOf(dialog).getTitle().toString());
    }
}
