/*
 * Drives PreferenceAct's settings screens under Robolectric. Each value set on a preference must
 * land in the default SharedPreferences under its key. The "units" entry opens a second screen in
 * the same container, and back returns to the first. shown must follow each step that replaces a
 * fragment, because the swap is committed only when the main looper runs.
 */
package cz.peltetix.android.T650;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static PreferenceFragmentCompat shown(PreferenceAct act) {
        // Runs the pending fragment transactions; without this, findFragmentById could still
        // return the old screen or null.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) act.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    @Test
    public void settingsAreStoredUnderTheirKeysAndTheUnitsScreenOpensAndCloses() {
        PreferenceAct act = Robolectric.buildActivity(PreferenceAct.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
        PreferenceFragmentCompat root = shown(act);
        ListPreference coefficient = root.findPreference("flow_coefficient");
        assertArrayEquals(new CharSequence[]{"Kv", "Cv"}, coefficient.getEntries());
        // ListPreference.setValue persists at once, so the reads from prefs below need no commit
        // or looper step.
        coefficient.setValue("1");
        ListPreference battery = root.findPreference("battery_type");
        assertEquals(3, battery.getEntries().length);
        battery.setValue("2");
        SwitchPreferenceCompat sound = root.findPreference("sound");
        sound.setChecked(true);
        assertEquals("1", prefs.getString("flow_coefficient", null));
        assertEquals("2", prefs.getString("battery_type", null));
        assertTrue(prefs.getBoolean("sound", false));

        // The click swaps a new fragment into settings_container, and assertNotSame checks that
        // shown now finds that one.
        root.onPreferenceTreeClick(root.findPreference("units"));
        PreferenceFragmentCompat units = shown(act);
        assertNotSame(root, units);
        ListPreference pressure = units.findPreference("pressure_unit");
        assertEquals(11, pressure.getEntries().length);
        assertEquals("2", pressure.getValue());
        pressure.setValue("5");
        ((ListPreference) units.findPreference("flow_unit")).setValue("2");
        ((ListPreference) units.findPreference("temperature_unit")).setValue("1");
        assertEquals("5", prefs.getString("pressure_unit", null));
        assertEquals("2", prefs.getString("flow_unit", null));
        assertEquals("1", prefs.getString("temperature_unit", null));
        // The root's "sound" switch is absent here, which tells the two screens apart.
        assertNull(units.findPreference("sound"));

        // Back returns to the root screen, recognised again by its "sound" switch.
        act.onBackPressed();
        assertNotNull(shown(act).findPreference("sound"));
    }
}
