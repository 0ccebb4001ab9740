/*
 * Collects a temperature from the user and hands it back to the calling activity as a result.
 * onCreate reads the medium index and the saved temperature from the intent extras, shows the
 * minimum, maximum and most recent values, and fills the edit field. The unit comes from shared
 * preferences through loadConfig. cmOk validates the typed text and, if it is accepted, returns it
 * under the "temperature" extra with RESULT_OK. cmClear and cmPlusMinus only edit the text field.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SetTemperatureAct extends Activity {
    TextView textViewCaption;
    TextView textViewMin;
    TextView textViewMax;
    TextView textViewRecent;
    EditText editTemperature;
    Temperature temperature = null;
    Medium medium = null;
    String s;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(this.toString(), "SetTemperatureAct - onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_temperature);
        // nastaveni pro vertikalni zobrazeni
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        editTemperature = findViewById(R.id.editTemperature);

        // Without extras the labels keep their layout text and the edit field is not filled.
        Bundle extras = getIntent().getExtras();
        temperature = new Temperature(this);
        medium = new Medium(this);
        // This must run after Temperature is built, because it writes temperature.unitIndex. It
        // must also run before the caption is built, so that unitStr reflects the stored unit.
        loadConfig();
        if(extras != null) {
            // caption
            textViewCaption = this.findViewById(R.id.textViewCaption);
            textViewCaption.setText(R.string.temperature);
            textViewCaption.append("  [" + temperature.unitStr() + "]");
            // min
            textViewMin = this.findViewById(R.id.textViewMin);
            textViewMin.setText(R.string.min);
            // The medium index has to be set before minTemperature is asked for, or the minimum is
            // computed for the default medium.
            medium.unitIndex = extras.getInt("medium_index");
            temperature.value = medium.minTemperature();
            textViewMin.append(": " + temperature.valueStr());
            // max
            textViewMax = this.findViewById(R.id.textViewMax);
            textViewMax.setText(R.string.max);
            // One Temperature object formats min, max and recent in turn. The saved value assigned
            // last is the one left in it.
            temperature.value = 90d;
            textViewMax.append(": " + temperature.valueStr());
            // ulozena teplota
            temperature.value = extras.getDouble("temperature");
            editTemperature.setText(temperature.valueStr());
            // posledni hodnota
            textViewRecent = this.findViewById(R.id.textViewRecent);
            textViewRecent.setText(R.string.recent);
            textViewRecent.append(": " + temperature.valueStr());
        }
    }

    @Override
    public void onStart() {
        Log.d(this.toString(), "SetTemperatureAct - onStart");
        super.onStart();
    }

    @Override
    synchronized public void onResume() {
        Log.d(this.toString(), "SetTemperatureAct - onResume");
        super.onResume();
    }

    /**
     * Pri ukonceni aktivity.
     */
    @Override
    public void onDestroy(){
        Log.d(this.toString(), "SetTemperatureAct - onDestroy");
        super.onDestroy();
    }


    @Override
    public void onStop() {
        Log.d(this.toString(), "SetTemperatureAct - onStop");
        super.onStop();
    }

    /* Nacteni nastaveni */
    public void loadConfig() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        if(settings == null) return;
        try {
            String s;
            // The unit is stored as a string, defaulting to "0". A non-numeric value throws inside
            // the try, and unitIndex keeps whatever the constructor gave it.
            s = settings.getString("temperature_unit", "0");
            temperature.unitIndex = Integer.valueOf(s);
        }
        catch(Exception e) {
        }
    }

    /* Tlacitko OK */
    public void cmOk(View view) {
        // Empty input returns without a result, so the activity stays open.
        if(editTemperature.getText().toString().isEmpty())
            return;
        Intent result = new Intent();
        try {
            temperature.fromStr(editTemperature.getText().toString());
        } catch (NumberFormatException e) {}

        // The comma is swapped for a dot so that "36,6" parses as 36.6. The earlier raw parse
        // swallows its error, and this parse decides.
        String s = editTemperature.getText().toString().replace(',', '.');
        if(s.length() > 0) {
            try {
                temperature.fromStr(s);
                // The accepted range is -20 to 90 inclusive. For example, 90 passes, while 90.5
                // shows a toast and keeps the activity open.
                if(temperature.value > 90) {
                    Toast.makeText(this, R.string.value_greater_than_maximum, Toast.LENGTH_LONG).show();
                    return;
                } else if(temperature.value < -20) {
                    Toast.makeText(this, R.string.value_less_than_minimum, Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (NumberFormatException e) {
                Toast.makeText(this, R.string.wrong_number_format, Toast.LENGTH_LONG).show();
                return;
            }
        }
        result.putExtra("temperature", temperature.value);
        setResult(RESULT_OK, result);
        finish();
    }

    /* Tlacitko Clear */
    public void cmClear(View view)
    {
        editTemperature.setText("");
    }

    /* Tlacitko +/- */
    public void cmPlusMinus(View view)
    {
        // Toggles a leading minus: "" becomes "-", "12.5" becomes "-12.5", and "-12.5" becomes
        // "12.5".
        String s = editTemperature.getText().toString();
        int len = s.length();
        if(len == 0) {
            editTemperature.setText("-");
        } else if(s.charAt(0) == '-') {
            editTemperature.setText(s.substring(1, len));
        } else {
            editTemperature.setText("-" + s);
        }
    }


}
