/*
 * Checks the unit classes with a null context. Every flow unit must turn a value into its string
 * and back. Temperatures must convert between three units. The medium factors must follow the
 * density of the chosen liquid at a given temperature.
 */
package cz.peltetix.android.T650;

import static org.junit.Assert.*;

import org.junit.Test;

public class UnitsTest {

    @Test
    public void everyFlowUnitRoundTrips() {
        Flow flow = new Flow(null);
        for (int unit = 0; unit <= 5; unit++) {
            flow.unitIndex = unit;
            double back = flow.fromStr(flow.valueStr(1234.0));
            // The tolerance is 0.5 % of 1234, about 6.2, to allow for the digits each unit's
            // string keeps.
            assertEquals("unit " + flow.unitStr(), 1234.0, back, 1234.0 * 0.005);
        }
        flow.unitIndex = 5;
        // Unit 5 shows 1234 divided by 1000.
        assertEquals("1.234", flow.valueStr(1234.0));
        assertEquals(Flow.OUTOFRANGE, flow.valueStr(Valve.NOFLOW));
    }

    @Test
    public void temperatureUnitsConvertBothWays() {
        Temperature t = new Temperature(null);
        t.unitIndex = 1;
        // 20 × 9/5 + 32 = 68 and 212 maps back to 100, so index 1 is Fahrenheit; index 2 takes
        // 293.15 to 20, which is Kelvin.
        assertEquals("68.0", t.valueStr(20));
        assertEquals(100.0, t.fromStr("212"), 1e-9);
        t.unitIndex = 2;
        assertEquals(20.0, t.fromStr("293.15"), 1e-9);
        assertThrows(NumberFormatException.class, () -> t.fromStr("warm"));
    }

    @Test
    public void mediumFactorsFollowDensity() {
        Medium medium = new Medium(null);
        Temperature t = new Temperature(null);
        Concentration c = new Concentration(null);
        t.value = 20;
        c.value = 30;
        // 0.9982 and 0.9718 are water's densities in g/cm³ at 20 and 80 °C.
        assertEquals(0.9982, medium.koef(t, c), 0.0002);
        assertEquals(1.0, medium.koefABQM(t, c), 1e-12);
        t.value = 80;
        assertEquals(0.9718, medium.koef(t, c), 0.0005);

        t.value = 20;
        medium.unitIndex = Medium.ETHYLENE_GLYCOL;
        double ethylene = medium.koef(t, c);
        assertEquals(1.039, ethylene, 0.003);
        medium.unitIndex = Medium.PROPYLENE_GLYCOL;
        double propylene = medium.koef(t, c);
        // At the same 30 % and 20 °C, propylene glycol's factor must lie between water's and
        // ethylene glycol's.
        assertTrue(propylene > 0.9982 && propylene < ethylene);
        assertTrue(medium.koefABQM(t, c) < 1.0);
    }
}
