/*
 * Asks for a direct Kv or Cv value and returns it under kvcv. The caller's extras set the caption,
 * the shown name (Kv by default) and the recent value, which also prefills the field. cmOk leaves
 * the screen only when ChangePresettingAct.valueInRange gives a value.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Takes a direct Kv (or Cv) within Valve.DIRECT_KV_MIN..DIRECT_KV_MAX.
 */
public class SetDirectKvAct extends Activity {
    EditText editValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_value);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        editValue = findViewById(R.id.editValue);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras the labels keep their layout text and the field starts empty.
            String name = extras.getString("name", "Kv");
            ((TextView) findViewById(R.id.textViewCaption)).setText(extras.getString("title", ""));
            ((TextView) findViewById(R.id.textViewMin)).setText(getString(R.string.min) + ": " + name + " " + String.format("%1.0f", Valve.DIRECT_KV_MIN));
            ((TextView) findViewById(R.id.textViewMax)).setText(getString(R.string.max) + ": " + name + " " + String.format("%1.0f", Valve.DIRECT_KV_MAX));
            // A missing kvcv extra shows as 0.00; String.format follows the default locale, so the
            // decimal separator may be a comma.
            String recent = String.format("%1.2f", extras.getDouble("kvcv"));
            ((TextView) findViewById(R.id.textViewRecent)).setText(getString(R.string.recent) + ": " + name + " " + recent);
            editValue.setText(recent);
        }
    }

    /* Tlacitko OK */
    public void cmOk(View view) {
        // A null result means no value was accepted, and the screen stays open.
        Double kvcv = ChangePresettingAct.valueInRange(this, editValue, Valve.DIRECT_KV_MIN, Valve.DIRECT_KV_MAX);
        if (kvcv == null)
            return;
        Intent result = new Intent();
        result.putExtra("kvcv", kvcv);
        setResult(RESULT_OK, result);
        finish();
    }

    /* Tlacitko Clear */
    public void cmClear(View view) {
        editValue.setText("");
    }
}
