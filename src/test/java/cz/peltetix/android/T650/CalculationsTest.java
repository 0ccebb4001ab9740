/*
 * Robolectric tests of CalculationsAct and its findPresetting search, using valves from the test
 * assets. Before each test the preferences hold pressure unit 0, flow unit 2 and a requested flow
 * of 600. The tests click the calculation buttons and read the number from the result line,
 * comparing it with 0.1 × density × (flow / kv)². Further tests check that a valve without
 * calculation data hides the buttons, that a regulating valve's line shows its setting in the
 * chosen units, and that the presetting search stays inside the valve's range.
 */
package cz.peltetix.android.T650;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static cz.peltetix.android.T650.MeasureActTest.text;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalculationsTest {
    /**
     * Density of water at 20 °C in kg/l, the medium factor in the expected pressure drops.
     */
    static final double WATER_20 = 0.99820;

    @Before
    public void setUp() {
        // commit writes synchronously, so the values are in place before the activity reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pressure_unit", "0").putString("flow_unit", "2").putString("T650_requested_flow", "600").commit();
    }

    /**
     * Takes the first number after ": " in a result line, so "Pressure loss: 11091 Pa" gives
     * 11091; a line without that shape is left unchanged and parseDouble throws
     * NumberFormatException.
     */
    static double number(String result) {
        return Double.parseDouble(result.replaceAll("^[^:]*: ([-0-9.]+).*$", "$1"));
    }

    @Test
    public void eachOfferedCalculationAgreesWithTheValve() {
        CalculationsAct calc = Robolectric.buildActivity(CalculationsAct.class).setup().get();
        assertEquals("Balancing valve BV DN 15", text(calc, R.id.textViewValve));
        calc.findViewById(R.id.buttonPresetting).performClick();
        // Presetting needs a differential pressure, so with the field empty only a toast appears.
        assertEquals("Enter the differential pressure", ShadowToast.getTextOfLatestToast());

        // Expected pressure loss: 0.1 × 0.9982 × (600 / 1.8)² ≈ 11091, within 1.
        calc.findViewById(R.id.buttonPressureLoss).performClick();
        // kv of BV DN15 at presetting 5 is 1.8
        assertEquals(0.1 * WATER_20 * Math.pow(600 / 1.8, 2), number(text(calc, R.id.textViewResult)), 1);
        calc.findViewById(R.id.buttonAvailablePressure).performClick();
        // the medium's factor counts once, as in the pressure loss
        assertEquals(0.1 * WATER_20 * Math.pow(600 / 1.8, 2), number(text(calc, R.id.textViewResult)), 1);

        ((EditText) calc.findViewById(R.id.editPressure)).setText("10000");
        // Authority with 10000 in the pressure field: 0.1 × 0.9982 × (600 / 3.57)² / 10000 ≈
        // 0.282.
        calc.findViewById(R.id.buttonAuthority).performClick();
        // fully open, kv is 3.57
        assertEquals(0.1 * WATER_20 * Math.pow(600 / 3.57, 2) / 10000, number(text(calc, R.id.textViewResult)), 0.006);
        // Round trip: the presetting found for 10000 is put back into the valve, and the flow it
        // gives at 10000 must be the requested 600, within 1.
        calc.findViewById(R.id.buttonPresetting).performClick();
        double n = number(text(calc, R.id.textViewResult));
        calc.valve.n = n;
        calc.valve.calculateKv();
        assertEquals(600, calc.valve.calculateFlow(10000, calc.medium, calc.temperature, calc.concentration), 1);

        ((EditText) calc.findViewById(R.id.editPressure)).setText("50");
        calc.findViewById(R.id.buttonPresetting).performClick();
        assertEquals("Presetting for the flow: out of the valve's range", text(calc, R.id.textViewResult));
    }

    @Test
    public void aValveWithoutCalculationsOffersNone() {
        CalculationsAct calc = Robolectric.buildActivity(CalculationsAct.class).setup().get();
        calc.findViewById(R.id.textViewValve).performClick();
        // Clicking the valve line starts SelectValveAct; the test then answers it directly with a
        // result Intent.
        Intent intent = shadowOf(calc).getNextStartedActivity();
        assertEquals(SelectValveAct.class.getName(), intent.getComponent().getClassName());
        shadowOf(calc).receiveResult(intent, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("manufacturer", "Example Valves").putExtra("valve_file_str", "MO DN25.xml"));
        assertEquals("Measuring orifice MO DN 25", text(calc, R.id.textViewValve));
        // All four calculation buttons are hidden for this valve.
        for (int id : new int[]{R.id.buttonPressureLoss, R.id.buttonPresetting, R.id.buttonAuthority, R.id.buttonAvailablePressure})
            assertEquals(View.GONE, calc.findViewById(id).getVisibility());
    }

    /**
     * Selects a valve with a connection type, sets presetting 60 through the presetting screen's
     * result, and returns the presetting line.
     */
    static String picvLineAt60(int connection) {
        CalculationsAct calc = Robolectric.buildActivity(CalculationsAct.class).setup().get();
        calc.findViewById(R.id.textViewValve).performClick();
        shadowOf(calc).receiveResult(shadowOf(calc).getNextStartedActivity(), android.app.Activity.RESULT_OK, new Intent()
                .putExtra("manufacturer", "Sample Hydronics").putExtra("valve_file_str", "PICV DN40_50.xml").putExtra("connection_type", connection));
        calc.findViewById(R.id.textViewPresetting).performClick();
        shadowOf(calc).receiveResult(shadowOf(calc).getNextStartedActivity(), android.app.Activity.RESULT_OK, new Intent().putExtra("presetting", 60.0));
        return text(calc, R.id.textViewPresetting);
    }

    @Test
    public void theRegulatingValvesLineShowsItsSettingsInTheUsersUnits() {
        // dpm is the valve's K17, 20000 Pa; Qset is 60 % of its K16, 4000 l/h
        assertEquals("60.0 dpm=20000 Pa", picvLineAt60(Valve.DANFOSS_CONNECTION_TYPE_P1P3));
        // Flow unit 5 shows the same Qset in m³/h: 2400 l/h becomes 2.400 m³/h, and connection
        // P1P2 makes the line show Qset instead of dpm.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("flow_unit", "5").commit();
        assertEquals("60.0 Qset=2.400 m³/h", picvLineAt60(Valve.DANFOSS_CONNECTION_TYPE_P1P2));
    }

    @Test
    public void thePresettingSearchStaysInTheValvesRange() {
        Valve valve = new Valve(RuntimeEnvironment.getApplication());
        valve.manufacturerStr = "Sample Hydronics";
        valve.valveFileStr = "SV DN15.xml";
        // loadValve must succeed before n and calculateKv are used.
        assertTrue(valve.loadValve());
        valve.n = 2;
        valve.calculateKv();
        double kv = valve.kv;
        valve.n = 4;
        // The kv of presetting 2 leads back to 2, and valve.n still holds 4 afterwards, so the
        // search does not leave the valve changed.
        double n = CalculationsAct.findPresetting(valve, kv);
        assertEquals(2, n, 1e-6);
        assertEquals(4, valve.n, 0);
        // kv at 0.5 is 0.255, at 6 it is 2.62
        assertEquals(0.5, CalculationsAct.findPresetting(valve, 0.255), 1e-6);
        // A kv just below the value at 0.5, or just above the value at 6, gives Valve.NOSETPRESET.
        assertEquals(Valve.NOSETPRESET, CalculationsAct.findPresetting(valve, 0.25), 0);
        assertEquals(Valve.NOSETPRESET, CalculationsAct.findPresetting(valve, 2.63), 0);
    }
}
