/*
 * Robolectric tests of SetTemperatureAct. The screen is started with a temperature in °C, a
 * temperature index and a medium index. The tests check that the caption and the limits follow the
 * medium and the unit set in settings, that OK returns the value in °C, that out-of-range or
 * malformed input is refused with a toast while the screen stays open, and that the clear and ±
 * buttons edit the field text.
 */
package cz.peltetix.android.T650;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetTemperatureActTest {

    /**
     * The temperature index is always 0. Only the temperature and the medium vary between the
     * tests.
     */
    static SetTemperatureAct start(double temperature, int medium) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetTemperatureAct.class);
        intent.putExtra("temperature", temperature);
        intent.putExtra("temperature_index", 0);
        intent.putExtra("medium_index", medium);
        return Robolectric.buildActivity(SetTemperatureAct.class, intent).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheLimitsAndReturnsTheEnteredTemperature() {
        SetTemperatureAct act = start(20, Medium.WATER);
        assertEquals("Temperature  [°C]", text(act, R.id.textViewCaption));
        assertEquals("Min: 0.0", text(act, R.id.textViewMin));
        assertEquals("Max: 90.0", text(act, R.id.textViewMax));
        assertEquals("Recent: 20.0", text(act, R.id.textViewRecent));
        EditText edit = act.findViewById(R.id.editTemperature);
        // A decimal comma is accepted, so "55,5" is returned as 55.5.
        edit.setText("55,5");
        act.cmOk(null);
        assertTrue(act.isFinishing());
        assertEquals(55.5, shadowOf(act).getResultIntent().getDoubleExtra("temperature", 0), 1e-9);
    }

    @Test
    public void theUnitFromSettingsIsShownAndConvertedBack() {
        // Unit "1" switches the display to °F: 20 °C shows as 20 * 9/5 + 32 = 68. Ethylene
        // glycol's minimum shows as -4 °F, which is -20 °C.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("temperature_unit", "1").commit();
        SetTemperatureAct act = start(20, Medium.ETHYLENE_GLYCOL);
        assertEquals("Temperature  [°F]", text(act, R.id.textViewCaption));
        assertEquals("Min: -4.0", text(act, R.id.textViewMin));
        assertEquals("Recent: 68.0", text(act, R.id.textViewRecent));
        // Pressing OK on the untouched 68 °F returns 20.0 °C.
        act.cmOk(null);
        assertEquals(20.0, shadowOf(act).getResultIntent().getDoubleExtra("temperature", 0), 1e-9);
    }

    @Test
    public void refusalsLeaveTheScreenOpen() {
        SetTemperatureAct act = start(20, Medium.WATER);
        EditText edit = act.findViewById(R.id.editTemperature);
        // Water allows 0 to 90 °C, so 95 and -25 fall outside it, and "2x" is not a number.
        String[][] cases = {{"95", "The value is greater than the maximum"}, {"-25", "The value is less than the minimum"},
                {"2x", "Wrong number format"}};
        for (String[] c : cases) {
            edit.setText(c[0]);
            act.cmOk(null);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertFalse(act.isFinishing());
        }
        // An empty field does not close the screen either.
        edit.setText("");
        act.cmOk(null);
        assertFalse(act.isFinishing());
    }

    @Test
    public void clearAndPlusMinusEditTheField() {
        SetTemperatureAct act = start(20, Medium.WATER);
        EditText edit = act.findViewById(R.id.editTemperature);
        // ± toggles a leading minus on the shown text. On an empty field it leaves just "-".
        act.cmPlusMinus(null);
        assertEquals("-20.0", edit.getText().toString());
        act.cmPlusMinus(null);
        assertEquals("20.0", edit.getText().toString());
        act.cmClear(null);
        assertEquals("", edit.getText().toString());
        act.cmPlusMinus(null);
        assertEquals("-", edit.getText().toString());
    }
}
