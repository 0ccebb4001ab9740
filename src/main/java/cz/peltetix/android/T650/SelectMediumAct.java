/*
 * Lets the user pick a medium from a single-choice list, enter a glycol concentration and a
 * temperature, and returns them to the caller. Starting values come from the caller's extras and
 * the temperature unit from preferences. The concentration field is enabled only while the checked
 * medium is a mixture. cmOk parses and range-checks the input and, only when every check passes,
 * returns the index, the concentration and the temperature in degrees Celsius with RESULT_OK.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Takes the medium, the concentration of a glycol mixture and the temperature.
 */
public class SelectMediumAct extends Activity {
    ListView listMedia;
    EditText editConcentration;
    EditText editTemperature;
    Medium medium = null;
    Concentration concentration = null;
    Temperature temperature = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_medium);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        listMedia = findViewById(R.id.listMedia);
        editConcentration = findViewById(R.id.editConcentration);
        editTemperature = findViewById(R.id.editTemperature);
        medium = new Medium(this);
        concentration = new Concentration(this);
        temperature = new Temperature(this);
        // Must run after temperature is created, because loadConfig writes its unitIndex.
        loadConfig();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without a medium_index extra getInt gives 0, so the first medium is checked; the
            // other two values keep their defaults.
            medium.unitIndex = extras.getInt("medium_index");
            concentration.value = extras.getDouble("concentration", concentration.value);
            // The temperature extra is in degrees Celsius; valueStr below shows it in the chosen
            // unit.
            temperature.value = extras.getDouble("temperature", temperature.value);
        }
        ((TextView) findViewById(R.id.textViewTemperatureCaption)).setText(temperature.captionStr());
        ((TextView) findViewById(R.id.textViewConcentrationCaption)).setText(getString(R.string.concentration) + " [" + concentration.unitStr() + "]");
        editConcentration.setText(concentration.valueStr());
        editTemperature.setText(temperature.valueStr());

        listMedia.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listMedia.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, medium.names()));
        listMedia.setItemChecked(medium.unitIndex, true);
        // A click changes unitIndex at once and toggles the concentration field, so for a
        // non-mixture cmOk ignores any typed concentration.
        listMedia.setOnItemClickListener((parent, view, position, id) -> {
            medium.unitIndex = position;
            editConcentration.setEnabled(medium.isMixture());
        });
        // Initial enabled state, matching the medium taken from the extras.
        editConcentration.setEnabled(medium.isMixture());
    }

    /* Nacteni nastaveni */
    public void loadConfig() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing or unparsable unit leaves unitIndex at 0.
        try {
            temperature.unitIndex = Integer.parseInt(settings.getString("temperature_unit", "0"));
        } catch (Exception e) {
        }
    }

    /* Tlacitko OK */
    public void cmOk(View view) {
        try {
            if (medium.isMixture()) {
                // A comma is accepted as the decimal separator: "30,5" parses as 30.5.
                double c = Double.parseDouble(editConcentration.getText().toString().replace(',', '.'));
                // The bounds are inclusive, and an out-of-range value aborts before
                // concentration.value is changed.
                if (c < Concentration.MIN || c > Concentration.MAX) {
                    Toast.makeText(this, R.string.concentration_out_of_range, Toast.LENGTH_LONG).show();
                    return;
                }
                concentration.value = c;
            }
            // fromStr converts the typed value from the shown unit to degrees Celsius and stores
            // it in temperature.value; a parse failure lands in the catch below.
            temperature.fromStr(editTemperature.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.wrong_number_format, Toast.LENGTH_LONG).show();
            return;
        }
        // Limits are checked in degrees Celsius after conversion; in °F, typing 200 gives (200 -
        // 32) / 1.8 ≈ 93.3 °C and is refused.
        if (temperature.value > 90) {
            Toast.makeText(this, R.string.value_greater_than_maximum, Toast.LENGTH_LONG).show();
            return;
        } else if (temperature.value < medium.minTemperature()) {
            Toast.makeText(this, R.string.value_less_than_minimum, Toast.LENGTH_LONG).show();
            return;
        }
        Intent result = new Intent();
        // The result key is index, although the incoming extra is medium_index.
        result.putExtra("index", medium.unitIndex);
        result.putExtra("concentration", concentration.value);
        result.putExtra("temperature", temperature.value);
        setResult(RESULT_OK, result);
        finish();
    }
}
