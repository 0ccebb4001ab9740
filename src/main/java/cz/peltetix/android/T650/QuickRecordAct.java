/*
 * Shows a measurement handed over in the Intent extras and stores it as one row of the quick
 * records database. The same extras are read twice: once to build the shown text and once in
 * cmSave to fill the row, whose keys match the column names QuickRecordsDb creates. loadConfig and
 * recordStr are static so the records list formats its rows the same way.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows the values the measure screen hands over and saves them under a name, with the date and
 * time, to the database of quick records.
 */
public class QuickRecordAct extends Activity {
    EditText editName;
    Pressure pressure = null;
    Flow flow = null;
    Valve valve = null;
    /**
     * Extras of the starting Intent, or an empty Bundle, so each later read gets its default.
     */
    Bundle extras = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_record);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        editName = findViewById(R.id.editName);
        pressure = new Pressure(this);
        flow = new Flow(this);
        valve = new Valve(this);
        // Units must be set before recordStr formats the values.
        loadConfig(this, pressure, flow);

        extras = getIntent().getExtras();
        // Without extras the text shows the defaults: empty strings, 0 and false.
        if (extras == null)
            extras = new Bundle();
        ((TextView) findViewById(R.id.textViewValues)).setText(recordStr(valve, pressure, flow,
                extras.getString("manufacturer", ""), extras.getString("valve", ""), extras.getInt("connection_type"),
                extras.getDouble("presetting"), extras.getBoolean("is_direct_kv"), extras.getDouble("direct_kv"),
                extras.getDouble("pressure"), extras.getDouble("flow")));
    }

    /**
     * Reads the pressure and flow units chosen in Settings.
     */
    static void loadConfig(Activity activity, Pressure pressure, Flow flow) {
        // Both units are stored as strings and parsed in order; if a parse fails the exception is
        // swallowed and the helpers keep their unit indexes, so a bad pressure setting also leaves
        // the flow unit unread.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        try {
            pressure.unitIndex = Integer.parseInt(settings.getString(Pressure.PRESSURE_UNIT, Pressure.PRESSURE_UNIT_DEFAULT));
            flow.unitIndex = Integer.parseInt(settings.getString(Flow.FLOW_UNIT, Flow.FLOW_UNIT_DEFAULT));
        } catch (Exception e) {
        }
    }

    /**
     * The lines that show a quick record: valve and presetting (or the direct Kv), pressure, flow.
     */
    static String recordStr(Valve valve, Pressure pressure, Flow flow, String manufacturer, String valveFile,
                            int connectionType, double presetting, boolean isDirectKv, double directKv,
                            double pressureValue, double flowValue) {
        // The record's connection type, presetting and direct Kv are set after loadValve, and
        // descriptionStr and presettingStr then read them from the caller's valve, which stays in
        // that state.
        valve.manufacturerStr = manufacturer;
        valve.valveFileStr = valveFile;
        valve.loadValve();
        valve.connectionType = connectionType;
        valve.n = presetting;
        valve.isDirectKv = isDirectKv;
        valve.directKv = directKv;
        return valve.descriptionStr() + "\n"
                + valve.context.getString(R.string.presetting) + ": " + valve.presettingStr(false) + "\n"
                + pressure.captionStr() + ": " + pressure.valueStr(pressureValue) + "\n"
                + flow.captionStr() + ": " + flow.valueStr(flowValue);
    }

    /* Tlacitko Save */
    public void cmSave(View view) {
        // A blank name is refused and nothing is stored.
        String name = editName.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.enter_name, Toast.LENGTH_LONG).show();
            return;
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        // Milliseconds since the epoch; the records list sorts on it and formats it as date and
        // time.
        values.put("time", System.currentTimeMillis());
        values.put("manufacturer", extras.getString("manufacturer", ""));
        values.put("valve", extras.getString("valve", ""));
        values.put("connection_type", extras.getInt("connection_type"));
        values.put("presetting", extras.getDouble("presetting"));
        // Stored as 1 or 0; the records list reads any non-zero value as true.
        values.put("is_direct_kv", extras.getBoolean("is_direct_kv") ? 1 : 0);
        values.put("direct_kv", extras.getDouble("direct_kv"));
        values.put("pressure", extras.getDouble("pressure"));
        values.put("flow", extras.getDouble("flow"));
        // A helper is opened for this one insert and closed right after.
        QuickRecordsDb db = new QuickRecordsDb(this);
        db.insert(values);
        db.close();
        Toast.makeText(this, R.string.record_saved, Toast.LENGTH_SHORT).show();
        // RESULT_OK tells the caller a record was stored before the screen closes.
        setResult(RESULT_OK);
        finish();
    }
}
