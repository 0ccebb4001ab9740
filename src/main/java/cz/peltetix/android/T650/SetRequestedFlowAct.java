/*
 * Asks for a requested flow, shown in the unit given by the flow_Index extra, and returns it as
 * flow. The incoming flow extra prefills both the field and the recent line. cmOk parses the input
 * through Flow.fromStr, refuses negative values and returns flow.value.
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
 * Takes the requested flow in the flow unit given as flow_Index and returns it in l/h.
 */
public class SetRequestedFlowAct extends Activity {
    EditText editValue;
    Flow flow = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_value);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        editValue = findViewById(R.id.editValue);
        flow = new Flow(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without flow_Index the Flow default unit stays; a missing flow extra gives 0.
            flow.unitIndex = extras.getInt("flow_Index", flow.unitIndex);
            flow.value = extras.getDouble("flow");
            ((TextView) findViewById(R.id.textViewCaption)).setText(getString(R.string.requested_flow) + "  [" + flow.unitStr() + "]");
            ((TextView) findViewById(R.id.textViewMin)).setText(getString(R.string.min) + ": " + flow.valueStr(0));
            // Only the minimum, zero, is shown; cmOk checks no upper limit.
            findViewById(R.id.textViewMax).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.textViewRecent)).setText(getString(R.string.recent) + ": " + flow.valueStr());
            editValue.setText(flow.valueStr());
        }
    }

    /* Tlacitko OK */
    public void cmOk(View view) {
        String s = editValue.getText().toString();
        // An empty field does nothing and shows no message.
        if (s.isEmpty())
            return;
        try {
            // fromStr parses s into flow.value; non-numeric input lands in the catch.
            flow.fromStr(s);
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.wrong_number_format, Toast.LENGTH_LONG).show();
            return;
        }
        // Zero is accepted; only negative values are refused.
        if (flow.value < 0) {
            Toast.makeText(this, R.string.value_less_than_minimum, Toast.LENGTH_LONG).show();
            return;
        }
        Intent result = new Intent();
        result.putExtra("flow", flow.value);
        setResult(RESULT_OK, result);
        finish();
    }

    /* Tlacitko Clear */
    public void cmClear(View view) {
        editValue.setText("");
    }
}
