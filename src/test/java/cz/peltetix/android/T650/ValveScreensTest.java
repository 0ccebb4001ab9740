/*
 * Each test opens one screen from MeasureAct, works its controls, hands the result back and checks
 * what the measure screen shows next. Call screen, then back, for each screen: screen only peeks
 * at the started intent, and back consumes it when it delivers the result. enter runs the
 * edit-and-OK loop that the input screens share, and flow reads the number shown on the measure
 * screen.
 */
package cz.peltetix.android.T650;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static cz.peltetix.android.T650.MeasureActTest.text;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class ValveScreensTest {
    MeasureAct measure;

    @Before
    public void setUp() {
        MeasureActTest.meterAndPhone();
        MeasureActTest.settings("flow_unit", "2");
        measure = MeasureActTest.measure(new Intent()).get();
    }

    /** Starts the screen the measure screen asked for. */
    <T extends Activity> T screen(Class<T> type) {
        Intent intent = shadowOf(measure).peekNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the screen's result back to the measure screen. */
    void back(Activity screen) {
        assertTrue(screen.isFinishing());
        // getNextStartedActivity takes the intent that screen only peeked at. receiveResult then
        // hands the screen's result code and intent to MeasureAct as the answer to that request.
        shadowOf(measure).receiveResult(shadowOf(measure).getNextStartedActivity(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    double flow() {
        // Keeps the text before the first space, so "570 (50 %)" gives 570.
        return Double.parseDouble(text(measure, R.id.textViewFlow).split(" ")[0]);
    }

    /** Enters each value, expects each refusal's toast, then enters the last value and OK. */
    static void enter(Activity screen, int edit, Runnable ok, String... valuesAndToasts) {
        // Values sit at even positions, and the toast expected after each sits at the next odd
        // one. The last value has no toast, so whether its OK closed the screen is left for back
        // to assert.
        for (int i = 0; i < valuesAndToasts.length; i += 2) {
            ((EditText) screen.findViewById(edit)).setText(valuesAndToasts[i]);
            ok.run();
            if (i + 1 < valuesAndToasts.length) {
                assertEquals(valuesAndToasts[i + 1], ShadowToast.getTextOfLatestToast());
                assertFalse(screen.isFinishing());
            }
        }
    }

    @Test
    public void anotherValveChangesTheValveRangeAndFlow() {
        double before = flow();
        measure.findViewById(R.id.textViewValve).performClick();
        SelectValveAct select = screen(SelectValveAct.class);
        ListView manufacturers = select.findViewById(R.id.listManufacturers);
        ListView valves = select.findViewById(R.id.listValves);
        assertEquals(2, manufacturers.getCount());
        assertEquals(0, manufacturers.getCheckedItemPosition());
        assertEquals("BV DN 15", valves.getItemAtPosition(valves.getCheckedItemPosition()));
        // Hidden for the first manufacturer's valve; it becomes visible once the PICV valve is
        // picked below.
        assertEquals(View.GONE, select.findViewById(R.id.radioGroupConnection).getVisibility());

        shadowOf(manufacturers).performItemClick(1);
        assertEquals("PICV DN 40/50", valves.getItemAtPosition(0));
        select.cmOk(null);
        // Switching manufacturer leaves no valve picked, so OK is refused.
        assertEquals("Select a valve", ShadowToast.getTextOfLatestToast());
        shadowOf(valves).performItemClick(0);
        assertEquals(View.VISIBLE, select.findViewById(R.id.radioGroupConnection).getVisibility());
        select.findViewById(R.id.radioP1P2).performClick();
        select.cmOk(null);
        assertEquals(Valve.DANFOSS_CONNECTION_TYPE_P1P2, shadowOf(select).getResultIntent().getIntExtra("connection_type", 0));
        back(select);

        assertEquals("Pressure independent valve PICV DN 40/50 P1P2", text(measure, R.id.textViewValve));
        // After the valve change, the presetting reads 20.0 and the seek bar sits at 0.
        assertEquals("20.0", text(measure, R.id.textViewPresetting));
        assertEquals(0, ((android.widget.SeekBar) measure.findViewById(R.id.seekBarPresetting)).getProgress());
        assertNotEquals(before, flow(), 1.0);
    }

    @Test
    public void backFromTheValveListChangesNothing() {
        measure.findViewById(R.id.textViewValve).performClick();
        SelectValveAct select = screen(SelectValveAct.class);
        // The back press must finish the screen, as back asserts, and the valve text stays as it
        // was.
        select.onBackPressed();
        back(select);
        assertEquals("Balancing valve BV DN 15", text(measure, R.id.textViewValve));
    }

    @Test
    public void aNewPresettingChangesTheFlow() {
        double before = flow();
        measure.findViewById(R.id.textViewPresetting).performClick();
        ChangePresettingAct change = screen(ChangePresettingAct.class);
        assertEquals("Min: 1.00", text(change, R.id.textViewMin));
        assertEquals("Max: 8.00", text(change, R.id.textViewMax));
        // Refused in turn are a value above the maximum 8, one below the minimum 1, and text that
        // is not a number. "2,5" with a comma is accepted.
        enter(change, R.id.editValue, () -> change.cmOk(null),
                "9", "The value is greater than the maximum", "0.5", "The value is less than the minimum",
                "2,5x", "Wrong number format", "2,5");
        back(change);
        // The flow is expected to scale by the kv ratio, 0.7375 / 1.8 ≈ 0.41 of its old value.
        assertEquals("2.5", text(measure, R.id.textViewPresetting));
        // kv at 5 is 1.8, at 2.5 it is 0.7375
        assertEquals(before * 0.7375 / 1.8, flow(), 1.0);
    }

    @Test
    public void anotherMediumChangesTheFlow() {
        double before = flow();
        shadowOf(measure).clickMenuItem(R.id.itemSelectMedium);
        SelectMediumAct select = screen(SelectMediumAct.class);
        ListView media = select.findViewById(R.id.listMedia);
        assertEquals(3, media.getCount());
        // Medium.ETHYLENE_GLYCOL is used directly as the row position in the list of three media.
        shadowOf(media).performItemClick(Medium.ETHYLENE_GLYCOL);
        enter(select, R.id.editConcentration, () -> select.cmOk(null), "70", "The concentration must be from 0 to 60 %", "30");
        back(select);
        assertEquals("Ethylene glycol 30 %, 20.0 °C", text(measure, R.id.textViewMedium));
        // Ethylene glycol's factor is higher than water's, about 1.039 against 0.9982 at 20 °C, so
        // the flow must fall.
        assertTrue(flow() < before);
    }

    @Test
    public void aDirectKvSwitchesToDirectKvMode() {
        shadowOf(measure).clickMenuItem(R.id.itemSetDirectKv);
        SetDirectKvAct set = screen(SetDirectKvAct.class);
        assertEquals("Direct assignment of Kv", text(set, R.id.textViewCaption));
        enter(set, R.id.editValue, () -> set.cmOk(null), "60000", "The value is greater than the maximum",
                "-1", "The value is less than the minimum", "3.6");
        back(set);
        // In direct Kv mode the valve picture is hidden and the presetting can no longer be
        // clicked.
        assertEquals(View.INVISIBLE, measure.findViewById(R.id.imageViewValve).getVisibility());
        assertFalse(measure.findViewById(R.id.textViewPresetting).isEnabled());
        assertEquals("Direct assignment of Kv", text(measure, R.id.textViewValve));
        // Kv times the square root of 100000 over water's 0.9982 factor: 3.6 × 316.51 ≈ 1139.4.
        assertEquals(3.6 * Math.sqrt(100000 / 0.99820), flow(), 1.0);
    }

    @Test
    public void aRequestedFlowShowsTheShareOfIt() {
        shadowOf(measure).clickMenuItem(R.id.itemSetRequestedFlow);
        SetRequestedFlowAct set = screen(SetRequestedFlowAct.class);
        assertEquals("Requested flow  [l/h]", text(set, R.id.textViewCaption));
        // 1139.6 is about twice the 570 shown, so the share reads 50 %.
        enter(set, R.id.editValue, () -> set.cmOk(null), "-5", "The value is less than the minimum", "1139.6");
        back(set);
        assertEquals("570 (50 %)", text(measure, R.id.textViewFlow));
    }

    @Test
    public void everyShippedValveLoads() throws Exception {
        Valve valve = new Valve(measure);
        int count = 0;
        SelectValveAct select = Robolectric.buildActivity(SelectValveAct.class).setup().get();
        // Walks the VALVES asset folder: one subfolder per manufacturer, holding one file per
        // valve.
        for (String manufacturer : select.assetList(SelectValveAct.VALVES))
            for (String file : select.assetList(SelectValveAct.VALVES + "/" + manufacturer)) {
                valve.manufacturerStr = manufacturer;
                valve.valveFileStr = file;
                assertTrue(file, valve.loadValve());
                // Steps of 0.5 add exactly in binary floating point, so the presetting does not
                // drift. An nMax off the 0.5 grid from nMin is itself never tried.
                for (double n = valve.nMin; n <= valve.nMax; n += 0.5) {
                    valve.n = n;
                    valve.calculateKv();
                    assertTrue(file, valve.kv > 0 && valve.kv <= valve.kvs && valve.kvs < 10);
                }
                count++;
            }
        // Five valve files in total across all manufacturers.
        assertEquals(5, count);
    }
}
