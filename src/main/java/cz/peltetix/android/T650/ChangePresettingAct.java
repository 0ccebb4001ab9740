/*
 * Lets the user type a presetting for the valve and returns it to the caller only if it lies
 * within the range passed in. onCreate reads min, max and the current value from the extras and
 * prefills the field. cmOk checks the text through valueInRange and finishes with the value under
 * the key presetting.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Takes a valve's presetting within min_presetting..max_presetting.
 */
public class ChangePresettingAct extends Activity {
    EditText editValue;
    /**
     * Both stay 0 when there are no extras, so then only 0 passes valueInRange.
     */
    double min = 0;
    double max = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_value);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        editValue = findViewById(R.id.editValue);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            min = extras.getDouble("min_presetting");
            max = extras.getDouble("max_presetting");
            ((TextView) findViewById(R.id.textViewCaption)).setText(getString(R.string.presetting) + ": "
                    + extras.getString("manufacturer", "") + " " + extras.getString("valve", ""));
            ((TextView) findViewById(R.id.textViewMin)).setText(getString(R.string.min) + ": " + String.format("%1.2f", min));
            ((TextView) findViewById(R.id.textViewMax)).setText(getString(R.string.max) + ": " + String.format("%1.2f", max));
            // The current presetting is rounded to two decimals for both the label and the field,
            // so OK without editing returns the rounded value: 3.456 comes back as 3.46.
            String recent = String.format("%1.2f", extras.getDouble("presetting"));
            ((TextView) findViewById(R.id.textViewRecent)).setText(getString(R.string.recent) + ": " + recent);
            editValue.setText(recent);
        }
    }

    /**
     * The number in edit, or null after a refusal's toast when it is not a number or lies outside
     * min..max; null without a toast for an empty field.
     */
    static Double valueInRange(Activity activity, EditText edit, double min, double max) {
        // String.format may write a comma in some locales; turning it into a point lets
        // Double.parseDouble read the prefilled text.
        String s = edit.getText().toString().replace(',', '.');
        if (s.isEmpty())
            return null;
        double value;
        try {
            value = Double.parseDouble(s);
        } catch (NumberFormatException e) {
            Toast.makeText(activity, R.string.wrong_number_format, Toast.LENGTH_LONG).show();
            return null;
        }
        // The bounds are inclusive, so a value equal to min or max is accepted.
        if (value > max) {
            Toast.makeText(activity, R.string.value_greater_than_maximum, Toast.LENGTH_LONG).show();
            return null;
        } else if (value < min) {
            Toast.makeText(activity, R.string.value_less_than_minimum, Toast.LENGTH_LONG).show();
            return null;
        }
        return value;
    }

    /* Tlacitko OK */
    public void cmOk(View view) {
        Double presetting = valueInRange(this, editValue, min, max);
        // An empty or refused entry leaves the screen open and sets no result.
        if (presetting == null)
            return;
        Intent result = new Intent();
        result.putExtra("presetting", presetting);
        setResult(RESULT_OK, result);
        finish();
    }

    /* Tlacitko Clear */
    public void cmClear(View view) {
        editValue.setText("");
    }
}
