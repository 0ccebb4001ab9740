/*
 * Shows the selected valve, presetting, medium and flow, and runs one of four valve calculations
 * on a button press, writing the answer into the result line. Settings are read once in onCreate
 * through loadConfig. Each change made on a sub-screen opened by start comes back in
 * onActivityResult, which updates the shared Valve, Medium, Temperature, Concentration, Flow and
 * Pressure objects and calls refresh to redraw. Calculations that try other presettings save the
 * valve's presetting and restore it, then recompute Kv, so the shown presetting and later
 * calculations are unchanged. Flows are held in l/h and pressures in Pa; the helpers convert them
 * only for display.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

/**
 * Valve calculations from a valve, its presetting, the medium, a flow and a differential
 * pressure: the pressure loss, the presetting for the flow, the valve's authority and the
 * available pressure the flow needs. Each is offered only where the valve's has* method says so.
 */
public class CalculationsAct extends Activity {
    /**
     * Request codes for start. Each sub-screen has its own, so onActivityResult can tell which
     * reply it is handling.
     */
    private static final int MESSAGE_GO_SELECT_VALVE = 100;
    private static final int MESSAGE_GO_CHANGE_PRESETTING = 101;
    private static final int MESSAGE_GO_SELECT_MEDIUM = 102;
    private static final int MESSAGE_GO_SET_FLOW = 105;
    private static final int MESSAGE_GO_MEASURE_PRESSURE = 106;

    TextView textViewValve;
    TextView textViewPresetting;
    TextView textViewMedium;
    TextView textViewFlow;
    TextView textViewResult;
    EditText editPressure;
    View buttonPressureLoss;
    View buttonPresetting;
    View buttonAuthority;
    View buttonAvailablePressure;

    /**
     * Shared state that every calculation and refresh reads. It is created in onCreate, filled by
     * loadConfig and updated in onActivityResult.
     */
    Valve valve = null;
    Medium medium = null;
    Temperature temperature = null;
    Concentration concentration = null;
    Pressure pressure = null;
    Flow flow = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calculations);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        textViewValve = findViewById(R.id.textViewValve);
        textViewPresetting = findViewById(R.id.textViewPresetting);
        textViewMedium = findViewById(R.id.textViewMedium);
        textViewFlow = findViewById(R.id.textViewFlow);
        textViewResult = findViewById(R.id.textViewResult);
        editPressure = findViewById(R.id.editPressure);
        buttonPressureLoss = findViewById(R.id.buttonPressureLoss);
        buttonPresetting = findViewById(R.id.buttonPresetting);
        buttonAuthority = findViewById(R.id.buttonAuthority);
        buttonAvailablePressure = findViewById(R.id.buttonAvailablePressure);
        // The helpers must exist before loadConfig fills them. loadConfig runs before the caption
        // and refresh so that both show the saved settings.
        valve = new Valve(this);
        medium = new Medium(this);
        temperature = new Temperature(this);
        concentration = new Concentration(this);
        pressure = new Pressure(this);
        flow = new Flow(this);
        loadConfig();
        ((TextView) findViewById(R.id.textViewPressureCaption)).setText(pressure.captionStr(getString(R.string.differential_pressure)));
        refresh();
    }

    /* Nacteni nastaveni: the saved settings of the measure screen */
    public void loadConfig() {
        // Any exception below ends loading at that step: fields set before it keep the saved
        // values, and those after it keep what they already held.
        QuickRecordAct.loadConfig(this, pressure, flow);
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            valve.manufacturerStr = s.getString("manufacturer", valve.manufacturerStr);
            valve.valveFileStr = s.getString("valve", valve.valveFileStr);
            // The valve is loaded before its connection type and presetting are set, and checkN is
            // called on the presetting only once that valve is in place.
            valve.loadValve();
            valve.connectionType = s.getInt("connection_type", Valve.CONNECTION_TYPE_DEFAULT);
            valve.n = s.getFloat("presetting", Valve.PRESETTING_DEFAULT);
            valve.checkN();
            // Several settings are stored as strings and parsed here; the fallbacks are water, 25
            // % concentration, 20 °C and no requested flow.
            temperature.unitIndex = Integer.parseInt(s.getString("temperature_unit", Temperature.TEMPERATURE_UNIT_DEFAULT));
            valve.setFlowCoefficient(Integer.parseInt(s.getString("flow_coefficient", "0")));
            medium.unitIndex = Integer.parseInt(s.getString("T650_medium", "0"));
            concentration.value = Double.parseDouble(s.getString("T650_concentration", "25"));
            temperature.value = Double.parseDouble(s.getString("T650_temperature", "20"));
            flow.value = Double.parseDouble(s.getString("T650_requested_flow", "0"));
        } catch (Exception e) {
        }
    }

    void refresh() {
        // Kv is recomputed for the current presetting before the valve's display strings are
        // filled in the selected flow and pressure units.
        valve.calculateKv();
        valve.nominalFlowStr = flow.valueStr(valve.nominalFlow) + " " + flow.unitStr();
        valve.minimalFlowStr = flow.valueStr(valve.minimalFlow) + " " + flow.unitStr();
        valve.qSetStr = flow.valueStr(valve.qSet) + " " + flow.unitStr();
        valve.dpStr = pressure.valueStr(valve.dp) + " " + pressure.unitStr();
        valve.dpmStr = pressure.valueStr(valve.dpm) + " " + pressure.unitStr();
        textViewValve.setText(valve.descriptionStr());
        textViewPresetting.setText(valve.presettingStr(true));
        textViewPresetting.setEnabled(valve.hasPresetting());
        String m = medium.nameStr();
        // Concentration appears only for a glycol mixture; for water the line holds just the name
        // and the temperature.
        if (medium.isMixture())
            m += " " + concentration.valueStr() + " " + concentration.unitStr();
        textViewMedium.setText(m + ", " + temperature.valueStr() + " " + temperature.unitStr());
        // A flow of zero or less shows as ---, and hasInput refuses it as well.
        textViewFlow.setText(flow.captionStr() + ": " + (flow.value > 0 ? flow.valueStr() : "---"));
        // Each calculation button is hidden (GONE, so it takes no space) unless the valve's has*
        // check allows it.
        buttonPressureLoss.setVisibility(valve.hasCalculationPressureLoss() ? View.VISIBLE : View.GONE);
        buttonPresetting.setVisibility(valve.hasCalculationPresetting() ? View.VISIBLE : View.GONE);
        buttonAuthority.setVisibility(valve.hasCalculationAuthority() ? View.VISIBLE : View.GONE);
        buttonAvailablePressure.setVisibility(valve.hasCalculationAvailablePressure() ? View.VISIBLE : View.GONE);
        // The old result is cleared because the inputs it came from may have changed.
        textViewResult.setText("");
    }

    /**
     * The presetting within the valve's range at which its Kv equals kv, found by halving the
     * interval (Kv rises with the presetting); Valve.NOSETPRESET when kv lies outside the range.
     */
    static double findPresetting(Valve valve, double kv) {
        // kvAt overwrites valve.n, so the presetting is saved here and restored before returning.
        valve.backupPresetting();
        double lo = valve.nMin;
        double hi = valve.nMax;
        // Kv at the two ends of the range bounds the search. The 1e-9 margin lets a kv equal to an
        // end value, up to rounding, count as inside.
        double kvLo = kvAt(valve, lo);
        double kvHi = kvAt(valve, hi);
        double n = Valve.NOSETPRESET;
        if (kv >= kvLo - 1e-9 && kv <= kvHi + 1e-9) {
            // Forty halvings shrink the interval by 2^40: for a range of 0..8 the final width is
            // about 7e-12, far below the two decimals shown.
            for (int i = 0; i < 40; i++) {
                double mid = (lo + hi) / 2;
                // Because Kv rises with the presetting, the target lies above mid while Kv(mid) is
                // still too small.
                if (kvAt(valve, mid) < kv)
                    lo = mid;
                else
                    hi = mid;
            }
            n = (lo + hi) / 2;
        }
        // Kv is recomputed after the restore so that valve.kv matches the restored presetting
        // again.
        valve.restorePresetting();
        valve.calculateKv();
        return n;
    }

    /**
     * Sets the valve to presetting n and returns its Kv. The valve is left at n, so callers must
     * restore the presetting themselves.
     */
    static double kvAt(Valve valve, double n) {
        valve.n = n;
        valve.calculateKv();
        return valve.kv;
    }

    /**
     * The flow in l/h and the differential pressure in Pa, or a toast and false when one is
     * missing.
     */
    boolean hasInput(boolean needsPressure) {
        // The flow is checked first, even for calculations that need no pressure.
        if (flow.value <= 0) {
            Toast.makeText(this, R.string.enter_flow, Toast.LENGTH_LONG).show();
            return false;
        }
        if (!needsPressure)
            return true;
        try {
            // A comma is accepted as the decimal separator, so "1,5" is read as "1.5".
            pressure.fromStr(editPressure.getText().toString().replace(',', '.'));
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.enter_differential_pressure, Toast.LENGTH_LONG).show();
            return false;
        }
        // A zero or negative pressure is refused with the same message as unreadable text.
        if (pressure.value <= 0) {
            Toast.makeText(this, R.string.enter_differential_pressure, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Both NOSETPRESET and any value at or below -1e9 are shown as outside the valve's range
     * instead of as a number.
     */
    String pressureResult(int caption, double p) {
        String s = getString(caption) + ": ";
        if (p == Valve.NOSETPRESET || p <= -1e9)
            return s + getString(R.string.out_of_valve_range);
        return s + pressure.valueStr(p) + " " + pressure.unitStr();
    }

    /**
     * Needs only the flow; the pressure field is not read.
     */
    public void cmPressureLoss(View view) {
        if (!hasInput(false))
            return;
        textViewResult.setText(pressureResult(R.string.pressure_loss, valve.calculatePressureLoss(flow.value, medium, temperature, concentration)));
    }

    public void cmPresetting(View view) {
        if (!hasInput(true))
            return;
        // Solves the flow formula Q = Kv·sqrt(10·Δp/koef) for Kv. For example, 1000 l/h at 10000
        // Pa with water at 20 °C (koef about 0.998) gives sqrt(100180) ≈ 316.5 and Kv ≈ 3.16.
        double kv = flow.value / Math.sqrt(10.0 * pressure.value / medium.koef(temperature, concentration));
        double n = findPresetting(valve, kv);
        String s = getString(R.string.presetting_for_flow) + ": ";
        // The presetting is shown with two decimals in the default locale's number format.
        textViewResult.setText(n == Valve.NOSETPRESET ? s + getString(R.string.out_of_valve_range) : s + String.format("%1.2f", n));
    }

    public void cmAuthority(View view) {
        if (!hasInput(true))
            return;
        // Authority is the loss with the valve fully open (nMax) divided by the entered
        // differential pressure. The presetting is set aside for this and restored afterwards.
        valve.backupPresetting();
        valve.n = valve.nMax;
        valve.calculateKv();
        double loss = valve.calculatePressureLoss(flow.value, medium, temperature, concentration);
        valve.restorePresetting();
        valve.calculateKv();
        String s = getString(R.string.authority) + ": ";
        // For example, a loss of 3000 Pa against 10000 Pa entered shows 0.30. A loss at or below
        // -1e9 is shown as out of range.
        textViewResult.setText(loss <= -1e9 ? s + getString(R.string.out_of_valve_range) : s + String.format("%1.2f", loss / pressure.value));
    }

    public void cmAvailablePressure(View view) {
        if (!hasInput(false))
            return;
        // Kv is taken at the current presetting, and its inverse is the resistance passed to
        // calculatePressure. A Kv of zero or less gives NOSETPRESET, which pressureResult shows as
        // out of range.
        valve.calculateKv();
        double p = valve.kv > 0 ? valve.calculatePressure(1.0 / valve.kv, flow.value, medium, temperature, concentration) : Valve.NOSETPRESET;
        textViewResult.setText(pressureResult(R.string.available_pressure, p));
    }

    /**
     * Sends the current valve so the selection screen can start from it; the reply is read under
     * MESSAGE_GO_SELECT_VALVE.
     */
    public void cmSelectValve(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("manufacturer", valve.manufacturerStr);
        bundle.putString("valve_name", valve.valveName());
        bundle.putString("valve_file_str", valve.valveFileStr);
        bundle.putInt("connection_type", valve.connectionType);
        bundle.putString("group", valve.group);
        start(SelectValveAct.class, bundle, MESSAGE_GO_SELECT_VALVE);
    }

    /**
     * Passes the valve's range, which ChangePresettingAct enforces, together with the current
     * presetting.
     */
    public void cmChangePresetting(View view) {
        Bundle bundle = new Bundle();
        bundle.putDouble("presetting", valve.n);
        bundle.putDouble("min_presetting", valve.nMin);
        bundle.putDouble("max_presetting", valve.nMax);
        bundle.putString("manufacturer", valve.manufacturerStr);
        bundle.putString("valve", valve.valveName());
        start(ChangePresettingAct.class, bundle, MESSAGE_GO_CHANGE_PRESETTING);
    }

    public void cmSelectMedium(View view) {
        Bundle bundle = new Bundle();
        bundle.putDouble("concentration", concentration.value);
        bundle.putInt("medium_index", medium.unitIndex);
        bundle.putDouble("temperature", temperature.value);
        start(SelectMediumAct.class, bundle, MESSAGE_GO_SELECT_MEDIUM);
    }

    public void cmSetFlow(View view) {
        Bundle bundle = new Bundle();
        bundle.putDouble("flow", flow.value);
        bundle.putInt("flow_Index", flow.unitIndex);
        start(SetRequestedFlowAct.class, bundle, MESSAGE_GO_SET_FLOW);
    }

    /**
     * Opens the measuring screen for a differential pressure on the current valve and presetting;
     * its result fills the pressure field.
     */
    public void cmMeasurePressure(View view) {
        Bundle bundle = new Bundle();
        bundle.putString(MeasureAct.MEASURE, MeasureAct.PRESSURE);
        bundle.putString(MeasureAct.CAPTION, getString(R.string.calculations));
        bundle.putString(MeasureAct.BUTTON_TEXT, getString(R.string.ok));
        bundle.putString(MeasureAct.MANUFACTURER, valve.manufacturerStr);
        bundle.putString(MeasureAct.VALVE_FILE, valve.valveFileStr);
        bundle.putDouble(MeasureAct.PRESETTING, valve.n);
        start(MeasureAct.class, bundle, MESSAGE_GO_MEASURE_PRESSURE);
    }

    /**
     * Every sub-screen starts here, with its bundle as extras and the request code that
     * onActivityResult switches on.
     */
    void start(Class<?> activity, Bundle bundle, int request) {
        Intent intent = new Intent(this, activity);
        intent.putExtras(bundle);
        startActivityForResult(intent, request);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled screen, or one that returns no data, changes nothing and skips refresh.
        if (resultCode != RESULT_OK || data == null)
            return;
        switch (requestCode) {
            case MESSAGE_GO_SELECT_VALVE:
                // The new valve is loaded from its file before its connection type is set; the old
                // type is kept when none is returned.
                valve.manufacturerStr = data.getStringExtra("manufacturer");
                valve.valveFileStr = data.getStringExtra("valve_file_str");
                valve.loadValve();
                valve.connectionType = data.getIntExtra("connection_type", valve.connectionType);
                break;
            case MESSAGE_GO_CHANGE_PRESETTING:
                valve.n = data.getDoubleExtra("presetting", valve.n);
                break;
            case MESSAGE_GO_SELECT_MEDIUM:
                // Each extra falls back to the value already held when the reply lacks it.
                medium.unitIndex = data.getIntExtra("index", medium.unitIndex);
                concentration.value = data.getDoubleExtra("concentration", concentration.value);
                temperature.value = data.getDoubleExtra("temperature", temperature.value);
                break;
            case MESSAGE_GO_SET_FLOW:
                flow.value = data.getDoubleExtra("flow", flow.value);
                break;
            case MESSAGE_GO_MEASURE_PRESSURE:
                pressure.value = data.getDoubleExtra("pressure", pressure.value);
                // The measured pressure is written into the edit field because the calculations
                // read the pressure from there, not from pressure.value.
                editPressure.setText(pressure.valueStr());
                break;
        }
        // The field's text is read before refresh and written back after it.
        String entered = editPressure.getText().toString();
        refresh();
        editPressure.setText(entered);
    }
}
