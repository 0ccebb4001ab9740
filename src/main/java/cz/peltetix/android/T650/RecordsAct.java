/*
 * Builds a named record of measurements and saves it as a spreadsheet file. cmAdd checks the name
 * and starts MeasureAct for a result. onActivityResult stores each returned Intent in measurements
 * and its arrival time in times, at the same index, and adds a summary row to the list. cmSave
 * walks both lists in step and writes one header row and one row per measurement through
 * XLSWriter, converting each value into the units loaded in onCreate. The single Valve object is
 * shared, and its valveFileStr is overwritten before every valveName() call.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A record: a named series of measurements taken through the measure screen, saved as
 * &lt;name&gt;.xls in the app's records folder.
 */
public class RecordsAct extends Activity {
    /**
     * Request code that onActivityResult matches, so results of any other request are ignored.
     */
    private static final int MESSAGE_GO_MEASURE = 100;
    public static final String RECORDS_FOLDER = "Records";

    EditText editName;
    ListView listMeasurements;
    ArrayAdapter<String> rowsAdapter;
    /**
     * measurements and times grow together, one entry each per accepted result; cmSave relies on
     * index i meaning the same measurement in both lists.
     */
    List<Intent> measurements = new ArrayList<>();
    List<Long> times = new ArrayList<>();
    Pressure pressure = null;
    Flow flow = null;
    Temperature temperature = null;
    Valve valve = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.records);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        editName = findViewById(R.id.editName);
        listMeasurements = findViewById(R.id.listMeasurements);
        rowsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listMeasurements.setAdapter(rowsAdapter);
        pressure = new Pressure(this);
        flow = new Flow(this);
        temperature = new Temperature(this);
        valve = new Valve(this);
        // Pressure and flow settings come from QuickRecordAct.loadConfig; the temperature unit is
        // read separately below.
        QuickRecordAct.loadConfig(this, pressure, flow);
        // A missing or non-numeric preference is swallowed, so unitIndex keeps its default 0,
        // degrees Celsius.
        try {
            temperature.unitIndex = Integer.parseInt(android.preference.PreferenceManager.getDefaultSharedPreferences(this)
                    .getString(Temperature.TEMPERATURE_UNIT, Temperature.TEMPERATURE_UNIT_DEFAULT));
        } catch (Exception e) {
        }
    }

    /**
     * Returns the trimmed name; on an empty name it also shows a toast, so callers only test
     * isEmpty and stop.
     */
    String recordName() {
        String name = editName.getText().toString().trim();
        if (name.isEmpty())
            Toast.makeText(this, R.string.enter_name, Toast.LENGTH_LONG).show();
        return name;
    }

    /* Tlacitko Add: a measurement through the measure screen */
    public void cmAdd(View view) {
        String name = recordName();
        if (name.isEmpty())
            return;
        Intent intent = new Intent(this, MeasureAct.class);
        intent.putExtra(MeasureAct.CAPTION, name);
        intent.putExtra(MeasureAct.BUTTON_TEXT, getString(R.string.add_to_record));
        // MeasureAct's values come back through onActivityResult under MESSAGE_GO_MEASURE.
        startActivityForResult(intent, MESSAGE_GO_MEASURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled measurements and results without an Intent add nothing.
        if (requestCode != MESSAGE_GO_MEASURE || resultCode != RESULT_OK || data == null)
            return;
        // The time is taken when the result arrives, not when the measurement started.
        long time = System.currentTimeMillis();
        measurements.add(data);
        times.add(time);
        // valveName() reads valveFileStr, so the field is set from this measurement before the row
        // is built.
        valve.valveFileStr = data.getStringExtra("valve_file");
        // Row of time of day and valve name, then pressure and flow formatted in the selected
        // units; a missing extra shows as 0.
        rowsAdapter.add(DateFormat.format("HH:mm:ss", time) + "  " + valve.valveName() + "\n"
                + pressure.captionStr() + ": " + pressure.valueStr(data.getDoubleExtra("pressure", 0)) + "  "
                + flow.captionStr() + ": " + flow.valueStr(data.getDoubleExtra("flow", 0)));
    }

    /* Tlacitko Save: the record to <name>.xls */
    public void cmSave(View view) {
        String name = recordName();
        if (name.isEmpty())
            return;
        // getExternalFilesDir returns null when that storage is unavailable, and then the same
        // folder name under the internal files folder is used.
        File folder = getExternalFilesDir(RECORDS_FOLDER);
        if (folder == null)
            folder = new File(getFilesDir(), RECORDS_FOLDER);
        // The result of mkdirs is not checked; a folder that cannot be made surfaces as the
        // IOException from FileOutputStream.
        folder.mkdirs();
        // FileOutputStream replaces an existing file of the same name.
        File file = new File(folder, name + ".xls");
        try {
            XLSWriter xls = new XLSWriter(new FileOutputStream(file));
            // Header row of seven labels, matching the seven cells written for each measurement
            // below.
            xls.xlsWriteStart();
            xls.writeNextLabel(getString(R.string.time));
            xls.writeNextLabel(getString(R.string.manufacturer));
            xls.writeNextLabel(getString(R.string.valve));
            xls.writeNextLabel(getString(R.string.presetting));
            xls.writeNextLabel(pressure.captionStr());
            xls.writeNextLabel(flow.captionStr());
            xls.writeNextLabel(temperature.captionStr());
            for (int i = 0; i < measurements.size(); i++) {
                Intent m = measurements.get(i);
                // writeNewLine comes before each data row, so the header stays alone on the first
                // row.
                xls.writeNewLine();
                xls.writeNextLabel(DateFormat.format("yyyy-MM-dd HH:mm:ss", times.get(i)).toString());
                xls.writeNextLabel(m.getStringExtra("manufacturer"));
                // Points the shared valve at this measurement's file, as onActivityResult does.
                valve.valveFileStr = m.getStringExtra("valve_file");
                xls.writeNextLabel(valve.valveName());
                xls.writeNextDouble(m.getDoubleExtra("presetting", 0));
                // Pressure and flow are scaled by unitKoef into the selected units; temperature
                // goes through toUnit, so a stored 20 °C is written as 68 when unit index 1 is
                // selected.
                xls.writeNextDouble(m.getDoubleExtra("pressure", 0) * pressure.unitKoef());
                xls.writeNextDouble(m.getDoubleExtra("flow", 0) * flow.unitKoef());
                xls.writeNextDouble(temperature.toUnit(m.getDoubleExtra("temperature", 0)));
            }
            xls.xlsWriteEnd();
            xls.close();
        } catch (IOException e) {
            // Any write failure ends here with the exception message, and the saved-path toast is
            // not shown.
            Toast.makeText(this, getString(R.string.record_not_saved) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.record_saved) + ": " + file.getPath(), Toast.LENGTH_LONG).show();
    }
}
