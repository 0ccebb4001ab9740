/*
 * Robolectric tests of MeasureAct reading the T650 over Bluetooth LE through the T650Meter object
 * installed in setUp. Its public fields set what the meter reports, and its commands list records
 * what it received. measure() follows the whole connection path: the device-list screen, picking
 * the meter, handing the result back, then idling the main looper until the first reading. The
 * tests cover units and status colours, a damaged data block, the credit signal that stops
 * requests, a missing permission, the connection timeout and retry dialog, caller mode returning
 * values, the zero-setting dialogs, and settings kept across a restart.
 */
package cz.peltetix.android.T650;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.T650Meter;

@RunWith(RobolectricTestRunner.class)
public class MeasureActTest {
    T650Meter meter;

    @Before
    public void setUp() {
        // Each test gets a fresh meter with the permissions already granted.
        meter = meterAndPhone();
    }

    /**
     * The T650 stand-in, the Bluetooth permissions granted and the phone able to play the beep.
     */
    static T650Meter meterAndPhone() {
        // Granted at application level, so MeasureAct goes straight to connecting.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Every media source reports a 150 ms duration with no preparation delay, so the beep can
        // play to completion.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        return T650Meter.install();
    }

    /**
     * Moves the main looper clock forward by ms and runs what falls due, so timed behaviour is
     * tested without real waiting.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Takes keys and values in turns; an odd count throws ArrayIndexOutOfBoundsException at the
     * last key.
     */
    static void settings(String... keyValues) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < keyValues.length; i += 2)
            e.putString(keyValues[i], keyValues[i + 1]);
        e.commit();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Opens the measure screen, picks the T650 in the device list and waits for the first reading.
     */
    static ActivityController<MeasureAct> measure(Intent intent) {
        ActivityController<MeasureAct> controller = Robolectric.buildActivity(MeasureAct.class, intent).setup();
        MeasureAct m = controller.get();
        Intent picker = shadowOf(m).getNextStartedActivity();
        // MeasureAct opens the device picker by itself on start.
        assertEquals(DeviceListActivity.class.getName(), picker.getComponent().getClassName());
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, picker).setup().get();
        // 300 ms lets the scan list the meter before the list is read.
        idle(300);
        ListView devices = list.findViewById(R.id.listDevices);
        assertEquals("T650\n" + T650Meter.ADDRESS, devices.getAdapter().getItem(0));
        shadowOf(devices).performItemClick(0);
        // The picker's own result intent is handed back to MeasureAct, as the system would after
        // the list finishes.
        shadowOf(m).receiveResult(picker, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        // One second to connect, then two more for the first data before returning.
        idle(1000);
        assertEquals("Connected to: T650", text(m, R.id.textViewStatus));
        idle(2000);
        return controller;
    }

    @Test
    public void showsTheMetersValuesInTheChosenUnits() throws Exception {
        // Pressure unit 0 shows Pa and temperature unit 1 shows °F, as the caption and 122.0 below
        // confirm.
        settings("pressure_unit", "0", "flow_unit", "2", "temperature_unit", "1");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("sound", true).commit();
        meter.temperatureC = 50;
        MeasureAct m = measure(new Intent()).get();
        assertEquals("10000", text(m, R.id.textViewPressure));
        assertEquals("Pressure [Pa]", text(m, R.id.textViewPressureCaption));
        // 50 °C × 1.8 + 32 = 122.0 °F.
        assertEquals("122.0", text(m, R.id.textViewTemperature));
        assertEquals("T650 SN 650001 FW 1.0  Battery 3.00 V", text(m, R.id.textViewStatus));
        // Only a positive flow is checked here, as the base for the scaling check below.
        double flow = Double.parseDouble(text(m, R.id.textViewFlow));
        assertTrue(flow > 0);
        // Reflection reads the private mMediaPlayer to confirm the beep played through, which
        // needs the sound setting above.
        Field player = MeasureAct.class.getDeclaredField("mMediaPlayer");
        player.setAccessible(true);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf((MediaPlayer) player.get(m)).getState());

        meter.pressurePa = 40000;
        idle(2000);
        assertEquals("40000", text(m, R.id.textViewPressure));
        // Four times the pressure doubles the flow, since flow follows the square root of
        // pressure: √4 = 2.
        assertEquals(2 * flow, Double.parseDouble(text(m, R.id.textViewFlow)), 1.0);
        // Light grey status background for a valid reading.
        assertEquals(Color.LTGRAY, ((ColorDrawable) m.findViewById(R.id.textViewStatus).getBackground()).getColor());

        // A 2100 mV battery together with status 0x10 turns the status red and marks the measure
        // invalid.
        meter.batteryMv = 2100;
        meter.status = 0x10;
        idle(2000);
        assertEquals(Color.RED, ((ColorDrawable) m.findViewById(R.id.textViewStatus).getBackground()).getColor());
        assertTrue(text(m, R.id.textViewCaption).startsWith("Measure is invalid"));

        // A damaged block is dropped: the display keeps 40000 for one cycle and shows 5000 after
        // the next good block.
        meter.damageNextBlock = true;
        meter.pressurePa = 5000;
        idle(2000);
        assertEquals("40000", text(m, R.id.textViewPressure));
        idle(2000);
        assertEquals("5000", text(m, R.id.textViewPressure));

        // a credit other than the meter's 0xFF tells that the link is down: no more requests
        BluetoothGattCharacteristic credit = new BluetoothGattCharacteristic(T650Meter.CREDIT, 0, 0);
        credit.setValue(new byte[]{0});
        // The changed credit goes straight into the GATT callback; the command count taken here
        // must not grow during four seconds of idling.
        m.bluetoothT650.gattCallback.onCharacteristicChanged(null, credit);
        int sent = meter.commands.size();
        idle(4000);
        assertEquals(sent, meter.commands.size());
    }

    @Test
    public void withBluetoothOffAndNoPermissionTheScreenCloses() {
        // With Bluetooth off and CONNECT denied, MeasureAct cannot connect.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // as on a phone, a screen that finishes in onCreate goes straight to onDestroy
        ActivityController<MeasureAct> controller = Robolectric.buildActivity(MeasureAct.class).create();
        assertTrue(controller.get().isFinishing());
        // destroy must still run without error after finishing in onCreate.
        controller.destroy();
    }

    @Test
    public void noConnectionWithinTwentySecondsAsksToRetry() {
        MeasureAct m = Robolectric.buildActivity(MeasureAct.class).setup().get();
        Intent picker = shadowOf(m).getNextStartedActivity();
        // An address that no meter answers, so the connection never completes.
        shadowOf(m).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, "00:00:00:00:00:01"));
        idle(3000);
        // The status counts down the connection time left.
        assertEquals("Connecting 18s", text(m, R.id.textViewStatus));
        idle(20000);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The device was not connected", shadowOf(retry).getTitle().toString());
        // Retry starts the countdown again from 20 s.
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(2500);
        assertEquals("Connecting 20s", text(m, R.id.textViewStatus));
        idle(22000);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // A second timeout shows a new dialog, not the old one again.
        assertNotSame(retry, again);
        // The negative button closes the measure screen; idle(0) runs the work it posted.
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(m.isFinishing());
    }

    @Test
    public void callerModeShowsPressureOnlyAndReturnsTheValues() {
        // Caller mode: measure pressure only, with captions, button text and valve data from the
        // caller.
        Intent intent = new Intent()
                .putExtra(MeasureAct.MEASURE, MeasureAct.PRESSURE)
                .putExtra(MeasureAct.CAPTION, "Project A")
                .putExtra(MeasureAct.CAPTION2, "Branch 1")
                .putExtra(MeasureAct.BUTTON_TEXT, "Save")
                .putExtra(MeasureAct.MANUFACTURER, "Example Valves")
                .putExtra(MeasureAct.VALVE_FILE, "BV DN20.xml")
                .putExtra(MeasureAct.PRESETTING, 4.0);
        MeasureAct m = measure(intent).get();
        assertEquals("Project A", text(m, R.id.textViewCaption));
        assertEquals("Branch 1", text(m, R.id.textViewCaption2));
        // The flow value is GONE, while the quick-record button is INVISIBLE and keeps its space.
        assertEquals(View.GONE, m.findViewById(R.id.textViewFlow).getVisibility());
        assertEquals(View.INVISIBLE, m.findViewById(R.id.buttonQuickRecord).getVisibility());
        assertTrue(m.findViewById(R.id.buttonOk).isEnabled());
        assertEquals("Save", text(m, R.id.buttonOk));

        m.findViewById(R.id.buttonOk).performClick();
        // OK returns the meter's readings along with the caller's valve data.
        Intent result = shadowOf(m).getResultIntent();
        assertEquals("Example Valves", result.getStringExtra("manufacturer"));
        assertEquals("BV DN20.xml", result.getStringExtra("valve_file"));
        assertEquals(4.0, result.getDoubleExtra("presetting", 0), 1e-9);
        assertEquals(10000, result.getDoubleExtra("pressure", 0), 1e-6);
        assertEquals(20, result.getDoubleExtra("temperature", 0), 1e-6);
        // kv of BV DN20 at 4: 0.1 + 0.4 * 4 + 0.05 * 16 = 2.5
        assertEquals(2.5 * Math.sqrt(100000 / 0.99820), result.getDoubleExtra("flow", 0), 0.5);
    }

    @Test
    public void sensorZeroSettingRunsBothDialogsAroundTheAcknowledgement() {
        MeasureAct m = measure(new Intent()).get();
        // The menu item opens the first instruction dialog.
        shadowOf(m).clickMenuItem(R.id.itemSensorZeroSetting);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Connect both pressure inputs of the T650 together and press OK.", shadowOf(first).getMessage().toString());
        // OK sends the zero command; within two seconds command 20 has reached the meter, and the
        // second dialog follows its acknowledgement.
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(2000);
        assertTrue(meter.commands.contains(20));
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The zero is set. Disconnect the pressure inputs and press OK.", shadowOf(second).getMessage().toString());
    }

    @Test
    public void seekBarAndInfoAndTheSettingsSurviveARestart() {
        // Stores a valve with a connection type, P1P3, at presetting 50 before the screen starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("manufacturer", "Sample Hydronics").putString("valve", "PICV DN40_50.xml")
                .putInt("connection_type", Valve.DANFOSS_CONNECTION_TYPE_P1P3).putFloat("presetting", 50).commit();
        ActivityController<MeasureAct> controller = measure(new Intent());
        MeasureAct m = controller.get();
        // This valve shows the info button.
        assertEquals(View.VISIBLE, m.findViewById(R.id.buttonInfo).getVisibility());
        m.findViewById(R.id.buttonInfo).performClick();
        assertEquals("The differential pressure is too low to regulate the flow",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        SeekBar seekBar = m.findViewById(R.id.seekBarPresetting);
        // Presetting 50 maps to seek bar progress 37 on MeasureAct's scale.
        assertEquals(37, seekBar.getProgress());
        // The listener is called directly with fromUser true; progress 100 shows presetting 100.0.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 100, true);
        assertEquals("100.0", text(m, R.id.textViewPresetting));
        // A full lifecycle end, then a new instance started without the picker result must show
        // presetting 100.0 and the same valve with its P1P3 connection.
        controller.pause().stop().destroy();

        MeasureAct again = Robolectric.buildActivity(MeasureAct.class).setup().get();
        assertEquals("100.0", text(again, R.id.textViewPresetting));
        assertEquals("Pressure independent valve PICV DN 40/50 P1P3", text(again, R.id.textViewValve));
    }
}
