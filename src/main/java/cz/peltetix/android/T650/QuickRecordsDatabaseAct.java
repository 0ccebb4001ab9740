/*
 * Shows every quick record as a text row and deletes one after confirmation. fillList rebuilds the
 * rows and the parallel list ids from a fresh query, so a tapped position maps to its row id; it
 * runs at start and after each delete. The database helper lives as long as the activity and is
 * closed in onDestroy.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored quick records, newest first; tapping one offers to delete it.
 */
public class QuickRecordsDatabaseAct extends Activity {
    ListView listRecords;
    QuickRecordsDb db = null;
    Pressure pressure = null;
    Flow flow = null;
    Valve valve = null;
    /**
     * Row ids in list order; ids.get(position) gives the record of a tapped row.
     */
    List<Long> ids = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_records_database);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        listRecords = findViewById(R.id.listRecords);
        listRecords.setEmptyView(findViewById(R.id.textViewEmpty));
        db = new QuickRecordsDb(this);
        pressure = new Pressure(this);
        flow = new Flow(this);
        valve = new Valve(this);
        // Units must be set before recordStr formats the rows.
        QuickRecordAct.loadConfig(this, pressure, flow);
        listRecords.setOnItemClickListener((parent, view, position, id) -> confirmDelete(ids.get(position)));
        fillList();
    }

    void fillList() {
        List<String> rows = new ArrayList<>();
        ids.clear();
        // try-with-resources closes the cursor even when a column lookup throws.
        try (Cursor c = db.queryAll()) {
            while (c.moveToNext()) {
                // ids and rows are appended together, so both keep the same index.
                ids.add(c.getLong(c.getColumnIndexOrThrow("_id")));
                // The stored milliseconds are shown as year-month-day and 24-hour hours:minutes.
                String when = DateFormat.format("yyyy-MM-dd HH:mm", c.getLong(c.getColumnIndexOrThrow("time"))).toString();
                rows.add(c.getString(c.getColumnIndexOrThrow("name")) + "   " + when + "\n"
                        + QuickRecordAct.recordStr(valve, pressure, flow,
                        c.getString(c.getColumnIndexOrThrow("manufacturer")), c.getString(c.getColumnIndexOrThrow("valve")),
                        c.getInt(c.getColumnIndexOrThrow("connection_type")), c.getDouble(c.getColumnIndexOrThrow("presetting")),
                        c.getInt(c.getColumnIndexOrThrow("is_direct_kv")) != 0, c.getDouble(c.getColumnIndexOrThrow("direct_kv")),
                        c.getDouble(c.getColumnIndexOrThrow("pressure")), c.getDouble(c.getColumnIndexOrThrow("flow"))));
            }
        }
        listRecords.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    void confirmDelete(long id) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_record)
                .setMessage(R.string.do_you_want_to_delete_the_record)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    // The whole list is read again after the delete so ids and rows stay aligned.
                    db.delete(id);
                    fillList();
                })
                .setNegativeButton(R.string.no, null)
                .create().show();
    }

    @Override
    public void onDestroy() {
        // Closes the helper opened in onCreate before the activity goes away.
        db.close();
        super.onDestroy();
    }
}
