/*
 * Robolectric tests for the measurement records. Quick records are saved from MeasureAct through
 * QuickRecordAct, listed newest first in QuickRecordsDatabaseAct and deleted after a confirmation.
 * Named records collect several MeasureAct results in RecordsAct and save them as an XLS file. The
 * last test checks XLSWriter's output byte by byte. A stub meter is set up before each test, and
 * the tests change its pressure through pressurePa.
 */
package cz.peltetix.android.T650;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static cz.peltetix.android.T650.MeasureActTest.text;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.T650Meter;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    T650Meter meter;

    @Before
    public void setUp() {
        meter = MeasureActTest.meterAndPhone();
    }

    /**
     * The first save, with no name, must be refused with a toast. Only the named save may finish
     * the screen.
     */
    void quickRecord(MeasureAct measure, String name) {
        measure.findViewById(R.id.buttonQuickRecord).performClick();
        Intent intent = shadowOf(measure).getNextStartedActivity();
        QuickRecordAct record = Robolectric.buildActivity(QuickRecordAct.class, intent).setup().get();
        record.cmSave(null);
        assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());
        ((EditText) record.findViewById(R.id.editName)).setText(name);
        record.cmSave(null);
        assertTrue(record.isFinishing());
    }

    @Test
    public void quickRecordsAreSavedListedAndDeleted() {
        // Pressure unit "0" and flow unit "2" make the list show [Pa] and [l/h].
        MeasureActTest.settings("pressure_unit", "0", "flow_unit", "2");
        QuickRecordsDatabaseAct empty = Robolectric.buildActivity(QuickRecordsDatabaseAct.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.textViewEmpty).getVisibility());

        MeasureAct measure = MeasureActTest.measure(new Intent()).get();
        quickRecord(measure, "Riser 1");
        meter.pressurePa = 40000;
        // Time advances 2000 ms so that the second record picks up the new 40000 Pa reading.
        MeasureActTest.idle(2000);
        quickRecord(measure, "Riser 2");

        QuickRecordsDatabaseAct database = Robolectric.buildActivity(QuickRecordsDatabaseAct.class).setup().get();
        ListView list = database.findViewById(R.id.listRecords);
        assertEquals(2, list.getCount());
        String newest = (String) list.getItemAtPosition(0);
        assertTrue(newest, newest.startsWith("Riser 2 "));
        // Quadrupling the pressure from 10000 to 40000 Pa doubles the flow, 570 to 1139 l/h,
        // because flow grows with the square root of the pressure.
        assertTrue(newest, newest.contains("Balancing valve BV DN 15\nPresetting: 5.0\nPressure [Pa]: 40000\nFlow [l/h]: 1139"));
        assertTrue(((String) list.getItemAtPosition(1)).contains("Pressure [Pa]: 10000\nFlow [l/h]: 570"));

        shadowOf(list).performItemClick(0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming deletes the newest record. idle(0) then runs the pending work before the list
        // is counted again.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MeasureActTest.idle(0);
        assertEquals(1, list.getCount());
        assertTrue(((String) list.getItemAtPosition(0)).startsWith("Riser 1 "));
    }

    @Test
    public void aRecordOfTwoMeasurementsIsSavedAsXls() throws Exception {
        RecordsAct records = Robolectric.buildActivity(RecordsAct.class).setup().get();
        records.cmAdd(null);
        assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());
        ((EditText) records.findViewById(R.id.editName)).setText("Boiler room");
        // Each pressure becomes one measurement. It is taken on a MeasureAct whose OK button reads
        // "Add to record", and its result is passed back to RecordsAct.
        for (double pressure : new double[]{10000, 40000}) {
            meter.pressurePa = pressure;
            records.cmAdd(null);
            Intent intent = shadowOf(records).getNextStartedActivity();
            assertEquals("Boiler room", intent.getStringExtra(MeasureAct.CAPTION));
            MeasureAct measure = MeasureActTest.measure(intent).get();
            assertEquals("Add to record", text(measure, R.id.buttonOk));
            measure.findViewById(R.id.buttonOk).performClick();
            shadowOf(records).receiveResult(intent, shadowOf(measure).getResultCode(), shadowOf(measure).getResultIntent());
        }
        assertEquals(2, ((ListView) records.findViewById(R.id.listMeasurements)).getCount());
        records.cmSave(null);
        // The file goes to the RECORDS_FOLDER external directory, named after the record with
        // ".xls" added.
        File file = new File(records.getExternalFilesDir(RecordsAct.RECORDS_FOLDER), "Boiler room.xls");
        assertEquals("Saved: " + file.getPath(), ShadowToast.getTextOfLatestToast());

        // Every record starts with a 2-byte type and a 2-byte data length. The file must open with
        // 0x809 and end with the 4-byte 0x0A record.
        ByteBuffer xls = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0x809, xls.getShort(0));
        assertEquals(0x0A, xls.getShort(xls.limit() - 4));
        int numbers = 0;
        // The loop steps 4 + length bytes each time. For a 0x203 number cell, the row is at +4,
        // the column at +6 and the double at +10.
        for (int i = 0; i + 4 <= xls.limit(); i += 4 + xls.getShort(i + 2)) {
            if (xls.getShort(i) == 0x203) {
                numbers++;
                // The cell at row 2, column 4 must hold 40.0, which comes from the second
                // measurement at 40000 Pa.
                if (xls.getShort(i + 4) == 2 && xls.getShort(i + 6) == 4)
                    assertEquals(40.0, xls.getDouble(i + 10), 1e-4);
            }
        }
        assertEquals(8, numbers);
    }

    @Test
    public void xlsWriterWritesTheBiffRecords() throws Exception {
        File file = File.createTempFile("t650", ".xls");
        XLSWriter xls = new XLSWriter(new FileOutputStream(file));
        assertTrue(xls.xlsWriteStart());
        xls.writeNextLabel("Kv");
        xls.writeNextDouble(2.5);
        xls.writeNewLine();
        xls.writeNextLabel("m³/h");
        assertTrue(xls.xlsWriteEnd());
        xls.close();
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The first record is type 0x809 with 8 data bytes: 0, 0x10, 0, 0.
        short[] bof = {0x809, 8, 0, 0x10, 0, 0};
        for (int i = 0; i < bof.length; i++)
            assertEquals(bof[i], b.getShort(2 * i));
        // label "Kv" at row 0, column 0
        assertEquals(0x204, b.getShort(12));
        // Length 10 is row, column, format and string length, 2 bytes each, plus the 2 characters.
        assertEquals(10, b.getShort(14));
        assertEquals(0, b.getShort(16));
        assertEquals(0, b.getShort(18));
        assertEquals(2, b.getShort(22));
        assertEquals("Kv", new String(b.array(), 24, 2, "ISO-8859-1"));
        // number 2.5 at row 0, column 1
        assertEquals(0x203, b.getShort(26));
        // Length 14 is row, column and format, 2 bytes each, plus the 8-byte double. The next
        // record therefore starts at 26 + 4 + 14 = 44.
        assertEquals(14, b.getShort(28));
        assertEquals(0, b.getShort(30));
        assertEquals(1, b.getShort(32));
        assertEquals(2.5, b.getDouble(36), 0);
        // label at row 1, column 0, one byte a character
        assertEquals(0x204, b.getShort(44));
        // writeNewLine moved the writer to row 1 and back to column 0.
        assertEquals(1, b.getShort(48));
        assertEquals(0, b.getShort(50));
        // "³" takes one byte in ISO-8859-1, so the four characters fill bytes 56 to 59.
        assertEquals("m³/h", new String(b.array(), 56, 4, "ISO-8859-1"));
        // The end record has no data, so the file is 60 + 4 = 64 bytes long.
        assertEquals(0x0A, b.getShort(60));
        assertEquals(64, b.limit());
    }
}
