/*
 * Lets the user choose a valve from the asset library. The first list holds the folders under
 * Valves, and the second holds the chosen folder's valve files, shown by valve name. The current
 * manufacturer, file, connection type and group arrive as extras; they are kept when they still
 * exist in the assets and cleared otherwise. Each change of selection rebuilds the valve list or
 * reruns showConnectionType, which loads the valve to decide whether the P1-P2/P1-P3 radio group
 * appears. cmOk returns the selection, passing group back unchanged.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Lists the manufacturers of the valve library (the folders under assets/Valves), then the chosen
 * manufacturer's valves by name, the current one marked. A valve with a connection type offers
 * P1-P2 and P1-P3.
 */
public class SelectValveAct extends Activity {
    /**
     * Root asset folder of the valve library.
     */
    public static final String VALVES = "Valves";

    ListView listManufacturers;
    ListView listValves;
    RadioGroup radioGroupConnection;
    RadioButton radioP1P2;
    RadioButton radioP1P3;
    /**
     * valveFiles keeps the same order as the rows of listValves, so a click position indexes it
     * directly.
     */
    List<String> manufacturers = new ArrayList<>();
    List<String> valveFiles = new ArrayList<>();
    /**
     * An empty string means nothing is chosen; cmOk refuses that.
     */
    String manufacturer = "";
    String valveFile = "";
    String group = "";
    int connectionType = Valve.CONNECTION_TYPE_DEFAULT;
    Valve valve = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_valve);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        listManufacturers = findViewById(R.id.listManufacturers);
        listValves = findViewById(R.id.listValves);
        radioGroupConnection = findViewById(R.id.radioGroupConnection);
        radioP1P2 = findViewById(R.id.radioP1P2);
        radioP1P3 = findViewById(R.id.radioP1P3);
        valve = new Valve(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            manufacturer = extras.getString("manufacturer", "");
            valveFile = extras.getString("valve_file_str", "");
            connectionType = extras.getInt("connection_type", Valve.CONNECTION_TYPE_DEFAULT);
            group = extras.getString("group", "");
        }

        manufacturers = assetList(VALVES);
        listManufacturers.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listManufacturers.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, manufacturers));
        // Choosing a manufacturer clears the valve, so a file from another folder cannot be
        // returned.
        listManufacturers.setOnItemClickListener((parent, view, position, id) -> {
            manufacturer = manufacturers.get(position);
            valveFile = "";
            fillValves();
        });
        listValves.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listValves.setOnItemClickListener((parent, view, position, id) -> {
            valveFile = valveFiles.get(position);
            showConnectionType();
        });
        // A manufacturer from the extras that is absent from the assets is dropped, and fillValves
        // then drops its valve too.
        if (manufacturers.contains(manufacturer))
            listManufacturers.setItemChecked(manufacturers.indexOf(manufacturer), true);
        else
            manufacturer = "";
        fillValves();
        // Any incoming type other than the P1P3 constant preselects P1-P2.
        if (connectionType == Valve.DANFOSS_CONNECTION_TYPE_P1P3)
            radioP1P3.setChecked(true);
        else
            radioP1P2.setChecked(true);
    }

    /**
     * The names in an asset folder, sorted; a listing that names files below its subfolders
     * gives each subfolder once.
     */
    List<String> assetList(String path) {
        // TreeSet sorts the names and drops duplicates.
        TreeSet<String> names = new TreeSet<>();
        try {
            // Keeps the part before the first slash of each listed name; an IOException yields an
            // empty list.
            for (String file : getAssets().list(path))
                names.add(file.split("/")[0]);
        } catch (IOException ignored) {
        }
        return new ArrayList<>(names);
    }

    void fillValves() {
        // With no manufacturer the valve list is empty.
        valveFiles = manufacturer.isEmpty() ? new ArrayList<>() : assetList(VALVES + "/" + manufacturer);
        List<String> names = new ArrayList<>();
        for (String file : valveFiles) {
            // The shared valve is used here only to turn each file name into a display name.
            valve.valveFileStr = file;
            names.add(valve.valveName());
        }
        listValves.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        // The adapter was replaced, so the old checked position is cleared, since it could now
        // point at another valve.
        listValves.clearChoices();
        // The previous valve stays selected only if this folder contains it; otherwise valveFile
        // is cleared.
        if (valveFiles.contains(valveFile))
            listValves.setItemChecked(valveFiles.indexOf(valveFile), true);
        else
            valveFile = "";
        showConnectionType();
    }

    void showConnectionType() {
        valve.manufacturerStr = manufacturer;
        valve.valveFileStr = valveFile;
        // Short-circuits, so loadValve is not called without a file; a failed load also hides the
        // radio group.
        boolean has = !valveFile.isEmpty() && valve.loadValve() && valve.hasConnectionType();
        radioGroupConnection.setVisibility(has ? View.VISIBLE : View.GONE);
    }

    /* Tlacitko OK */
    public void cmOk(View view) {
        if (manufacturer.isEmpty() || valveFile.isEmpty()) {
            Toast.makeText(this, R.string.select_a_valve, Toast.LENGTH_LONG).show();
            return;
        }
        // The radios count only while shown; otherwise the incoming connectionType is returned
        // unchanged.
        if (radioGroupConnection.getVisibility() == View.VISIBLE)
            connectionType = radioP1P3.isChecked() ? Valve.DANFOSS_CONNECTION_TYPE_P1P3 : Valve.DANFOSS_CONNECTION_TYPE_P1P2;
        Intent result = new Intent();
        result.putExtra("manufacturer", manufacturer);
        result.putExtra("valve_file_str", valveFile);
        result.putExtra("connection_type", connectionType);
        result.putExtra("group", group);
        setResult(RESULT_OK, result);
        finish();
    }
}
