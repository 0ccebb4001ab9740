/*
 * Runs a live measuring screen for a T650 sensor over Bluetooth, polling it every two seconds and
 * showing flow, pressure, temperature, valve, presetting and medium. onCreate checks the adapter
 * and permission, and setupFirst builds the shared RadioT650 model and the Fix12 command helper,
 * loads saved settings and applies intent extras. setupBluetooth then opens the device list, whose
 * result starts the connection. A timer sends a measure or a zero-setting request depending on
 * state, and mHandler takes replies on the UI thread and redraws from radioT650. Settings screens
 * return through onActivityResult followed by refreshTexts, and onPause saves the model to shared
 * preferences.
 */
package cz.peltetix.android.T650;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * All displayed values come from radioT650, so a model change shows only after refreshTexts or the
 * next valid reading. The fields below are shared by the timer task, mHandler, dialog callbacks
 * and result callbacks, all of which run on the main thread.
 */
public class MeasureAct extends Activity {

    /**
     * Used by the device-name log and the seek-bar listener; lifecycle logs use this.toString()
     * instead.
     */
    private static final String TAG = "MeasureAct";

    // Message types sent from the BluetoothT650 Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    /**
     * These values serve as startActivityForResult request codes and are matched in
     * onActivityResult; starting at 100 keeps them apart from REQUEST_CONNECT_DEVICE (1) and
     * REQUEST_ENABLE_BT (2), which share that switch.
     */
    public static final int MESSAGE_GO_SELECT_VALVE = 100;
    public static final int MESSAGE_GO_CHANGE_PRESETTING = 101;
    public static final int MESSAGE_GO_SELECT_MEDIUM = 102;
    public static final int MESSAGE_GO_SET_DIRECT_KVCV = 103;
    public static final int MESSAGE_GO_SET_TEMPERATURE = 104;
    public static final int MESSAGE_GO_SET_REQUESTED_FLOW = 105;
    public static final int MESSAGE_GO_QUICK_RECORD = 204;

    // Key names received from the BluetoothT650 Handler
    public static final String DEVICE_NAME = "devname";
    /**
     * Bundle keys read in mHandler: DEVICE_NAME for MESSAGE_DEVICE_NAME and TOAST for
     * MESSAGE_TOAST.
     */
    public static final String TOAST = "toast";

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;

    // Layout Views
    private TextView textViewCaption;
    private TextView textViewCaption2;
    private TextView textViewFlow;
    private TextView textViewFlowCapt;
    private TextView textViewPressure;
    private TextView textViewPressureCapt;
    private TextView textViewTemperature;
    private TextView textViewTemperatureCapt;
    private TextView textViewValve;
    private TextView textViewValveCapt;
    private TextView textViewPresetting;
    private TextView textViewPresettingCapt;
    private TextView textViewMedium;
    private TextView textViewMediumCapt;
    private Button buttonOk;
    private Button buttonInfo;
    private Button buttonQuickRecord;
    private Button buttonZeroSetting;
    private TextView textViewStatus;
    private ImageView imageViewValve;
    private SeekBar seekBarPresetting;
    private LinearLayout linearLayoutFlow;

    // BlueTooth Name of the connected device
    private String connectedDeviceName = null;
    // BlueTooth Object for T650
    BluetoothT650 bluetoothT650 = null;
    // BlueTooth Local Bluetooth adapter
    private BluetoothAdapter bluetoothAdapter = null;
    // T650 Description, creation, decoding, filling, calculating and saving configuration
    RadioT650 radioT650 = null;
    // remaining seconds for connection to device, -1 = not counting
    public int restConnecting = -1;
    // base text size of the status line
    float fontStatusSize = 0;
    // if touch is enabled
    private boolean isSelectValveEnabled = true;
    private boolean isChangePresettingEnabled = true;
    private boolean isSelectMediumEnabled = true;
    private boolean isSetDirectKvEnabled = true;
    private boolean isSetTemperatureEnabled = true;
    // if sound
    private boolean isSound = true;

    /**
     * Polling mode read by sendCommand: STATE_MEASURE sends the measure request each tick,
     * STATE_ZERO the zero-setting request; the int field starts at 0, so a new screen measures.
     */
    private static final int STATE_MEASURE = 0;
    private static final int STATE_ZERO = 1;
    /**
     * Changed only by the zero-setting dialogs: OK in cmSenzorZeroSetting sets STATE_ZERO, and
     * cmSenzorZeroSettingNext sets it back.
     */
    private int state;

    /**
     * Beep player created in onCreate, then released and nulled in onDestroy; readReply52 checks
     * for null before playing it.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Builds requests and checks replies; it is created in setupFirst and only receives its
     * Bluetooth link later, in setupBluetooth.
     */
    Fix12 fix12 = null;
    /**
     * Sends since the last reply of any kind: sendCommand adds one per tick and every MESSAGE_READ
     * resets it to 0, so the zero-setting status line counts unanswered attempts.
     */
    private int countSendings = 0;

    //********************** MENU
    private static final int SELECT_VALVE_ID = R.id.itemSelectValve;
    private static final int CHANGE_PRESETTING_ID = R.id.itemChangePresetting;
    private static final int SELECT_MEDIUM_ID = R.id.itemSelectMedium;
    private static final int SET_DIRECT_KV_ID = R.id.itemSetDirectKv;
    private static final int SET_TEMPERATURE_ID = R.id.itemSetTemperature;
    private static final int SET_REQUESTED_FLOW_ID = R.id.itemSetRequestedFlow;
    private static final int SENSOR_ZERO_SETTING_ID = R.id.itemSensorZeroSetting;
    private static final int BUTTON_SCAN_ID = R.id.button_scan;

    // types of MeasureAct
    public static final String MEASURE = "measure";
    public static final String CAPTION = "caption";
    public static final String CAPTION2 = "caption2";
    public static final String BUTTON_TEXT = "button_text";
    public static final String VALVE_FILE = "valve_file";
    public static final String MANUFACTURER = "manufacturer";
    public static final String PRESETTING = "presetting";
    public static final String PRESSURE = "pressure";
    public static final String FLOW = "flow";
    public static final String SOUND = "sound";

    /**
     * Plain caption that sendCommand and readReply12 restore; setupFirst sets it to the measure
     * string or to the CAPTION extra.
     */
    public String savedCaption = "";

    /**
     * Shows the current valve's picture from the app assets; with a directly entered Kv the view
     * turns INVISIBLE but keeps its space, and the picture is still loaded.
     */
    public void loadImage() {
        Valve valve = radioT650.getValve();
        if (valve == null)
            return;
        imageViewValve.setVisibility(valve.isDirectKv ? View.INVISIBLE : View.VISIBLE);

        // The asset name is the lowercased image field plus .png, so an image value "Ab12" loads
        // ValveImages/ab12.png.
        String imagePath = "ValveImages/" + valve.image.toLowerCase() + ".png";
        try {
            AssetManager am = getAssets();
            InputStream is = new BufferedInputStream(am.open(imagePath));
            // decodeStream returns null for data it cannot decode, which leaves the view empty
            // rather than throwing.
            Bitmap bm = BitmapFactory.decodeStream(is);
            imageViewValve.setImageBitmap(bm);
            is.close();
        } catch (IOException e) {
            // A missing asset lands here and shows the no_image drawable instead.
            imageViewValve.setImageResource(R.drawable.no_image);
        }
    }

    //******************************************* Main Program *************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.measure4);
        // Fixing portrait avoids the recreation a rotation would cause, so the link, timer and
        // model stay with this instance.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Log.d(this.toString(), "on create");

        // init views
        initUI();

        // These stay hidden until setupFirst shows caption2 and the OK button from intent extras,
        // or readReply52 shows info when the valve has a flow message.
        textViewCaption2.setVisibility(View.GONE);
        buttonOk.setVisibility(View.GONE);
        buttonInfo.setVisibility(View.GONE);

        // Non-looping, so each start in readReply52 plays the beep once.
        mMediaPlayer = MediaPlayer.create(this, R.raw.beep);
        mMediaPlayer.setLooping(false);

        // The 0–100 range is what the listener passes to setPresettingPercent and what
        // refreshTexts sets from getPresettingPercent.
        seekBarPresetting.setMax(100);
        seekBarPresetting.setOnSeekBarChangeListener(new SeekBarPresettingListener());

        // Get local Bluetooth adapter
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getSystemService may return null; the adapter then stays null and the block below closes
        // the screen.
        if (bluetoothManager != null)
            bluetoothAdapter = bluetoothManager.getAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.device_does_not_have_bluetooth, Toast.LENGTH_LONG).show();
            // Returning here means setupFirst does not run for this instance.
            finish();
            return;
        }
        // If BT is not on, request that it be enabled.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The regex keeps only "major.minor" of the release, e.g. "8.1.0" becomes "8.1"; a
            // release without a dot such as "12" does not match and stays "12", and both parse as
            // numbers for the bands below.
            String vers = Build.VERSION.RELEASE.replaceAll("(\\d+[.]\\d+)(.*)", "$1");
            double version = Double.parseDouble(vers);
            // When the permission for this version band is missing, no enable request can be sent
            // and setupFirst does not run, so the screen closes here.
            if (version < 10) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    finish();
                    return;
                }
            } else if (version < 12) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                    finish();
                    return;
                }
            } else {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    finish();
                    return;
                }
            }
            // The answer arrives in onActivityResult as REQUEST_ENABLE_BT; onStart skips
            // setupBluetooth while the adapter is off, so that answer is what starts the
            // connection.
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
        // set up the session
        setupFirst();
    }

    /**
     * Binds every view field; onCreate calls it first because every other method writes to these
     * views.
     */
    void initUI() {
        textViewCaption = findViewById(R.id.textViewCaption);
        textViewCaption2 = findViewById(R.id.textViewCaption2);
        textViewFlow = findViewById(R.id.textViewFlow);
        textViewFlowCapt = findViewById(R.id.textViewFlowCaption);
        textViewPressure = findViewById(R.id.textViewPressure);
        textViewPressureCapt = findViewById(R.id.textViewPressureCaption);
        textViewTemperature = findViewById(R.id.textViewTemperature);
        textViewTemperatureCapt = findViewById(R.id.textViewTemperatureCaption);
        textViewValve = findViewById(R.id.textViewValve);
        textViewValveCapt = findViewById(R.id.textViewValveCaption);
        textViewPresetting = findViewById(R.id.textViewPresetting);
        textViewPresettingCapt = findViewById(R.id.textViewPresettingCapt);
        textViewMedium = findViewById(R.id.textViewMedium);
        textViewMediumCapt = findViewById(R.id.textViewMediumCaption);
        buttonOk = findViewById(R.id.buttonOk);
        buttonInfo = findViewById(R.id.buttonInfo);
        buttonQuickRecord = findViewById(R.id.buttonQuickRecord);
        buttonZeroSetting = findViewById(R.id.buttonZeroSetting);
        textViewStatus = findViewById(R.id.textViewStatus);
        imageViewValve = findViewById(R.id.imageViewValve);
        seekBarPresetting = findViewById(R.id.seekBarPresetting);
        // The layout's status text size divided by four gives the base size; the connecting
        // countdown draws at twice this, the connected and timeout states at this base.
        fontStatusSize = textViewStatus.getTextSize() / 4;
        linearLayoutFlow = findViewById(R.id.linearLayoutFlowCaption);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(this.toString(), "on start");
        // Start timer and update touch
        mHandler1s.removeCallbacks(mUpdateTimeTask);
        // Removing first leaves a single pending tick if onStart runs again; the first tick comes
        // after 100 ms and then every 2 s. The null check below keeps a second onStart, such as
        // after returning from the device list, from reopening that list.
        mHandler1s.postDelayed(mUpdateTimeTask, 100);
        // If BT is enabled setup else wait for result of selecting
        if (bluetoothAdapter.isEnabled() && bluetoothT650 == null)
            setupBluetooth();
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.d(this.toString(), "on resume");

        if (bluetoothT650 != null) {
            // Only if connected
            if (bluetoothT650.getState() == BluetoothT650.STATE_CONNECTED) {
                // Start the Bluetooth communications threads
                bluetoothT650.start();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(this.toString(), "on destroy");
        SystemClock.sleep(200);
        // Teardown order: flush the buffers, stop the link only if it is connected, flush again,
        // then disconnect in every case.
        if (bluetoothT650 != null) {
            bluetoothT650.flushBufferBle();
            bluetoothT650.flushBufferBle();
            if (bluetoothT650.getState() == BluetoothT650.STATE_CONNECTED)
                bluetoothT650.stop();
            bluetoothT650.flushBufferBle();
            bluetoothT650.flushBufferBle();
            bluetoothT650.disconnect();
        }
        // Nulling the player makes readReply52 skip the beep for any reply handled after this
        // point.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(this.toString(), "on pause");
        // Settings are stored on every pause, so values chosen in sub-screens are read back by
        // loadConfig the next time setupFirst runs.
        saveConfig();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(this.toString(), "on stop");
        // Stops the polling loop while the screen is hidden; onStart posts it again.
        mHandler1s.removeCallbacks(mUpdateTimeTask);
    }

    // Menu *******************************************************************************

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_measure, menu);
        // The title comes from the current valve, so this needs radioT650 built and holding a
        // valve when the menu is first created.
        menu.findItem(R.id.itemSetDirectKv).setTitle(radioT650.getValve().directAssignmentStr());
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Presetting can be changed only when Kv is not entered directly, changes are allowed in
        // this mode and the valve has a presetting; the single & evaluates all three and gives the
        // same result as &&.
        boolean ch = !radioT650.isDirectKv() & isChangePresettingEnabled & radioT650.valveHasPresetting();

        menu.findItem(R.id.itemChangePresetting).setEnabled(ch);

        // The presetting item's visibility follows isSelectValveEnabled; both restricted modes in
        // setupFirst clear that flag together with isChangePresettingEnabled.
        menu.findItem(R.id.itemChangePresetting).setVisible(isSelectValveEnabled);
        menu.findItem(R.id.itemSelectValve).setVisible(isSelectValveEnabled);
        menu.findItem(R.id.itemSelectMedium).setVisible(isSelectMediumEnabled);
        menu.findItem(R.id.itemSetDirectKv).setVisible(isSetDirectKvEnabled);
        menu.findItem(R.id.itemSetTemperature).setVisible(isSetTemperatureEnabled);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each handler gets the focused view, which none of the cm methods read, and true is
        // returned to consume the item.
        if (item.getItemId() == SELECT_VALVE_ID) {
            cmSelectValve(getCurrentFocus());
            return true;
        }

        if (item.getItemId() == CHANGE_PRESETTING_ID) {
            cmChangePresetting(getCurrentFocus());
            return true;
        }
        if (item.getItemId() == SELECT_MEDIUM_ID) {
            cmSelectMedium(getCurrentFocus());
            return true;
        }
        if (item.getItemId() == SET_DIRECT_KV_ID) {
            cmSetDirectKv(getCurrentFocus());
            return true;
        }
        if (item.getItemId() == SET_TEMPERATURE_ID) {
            cmSetTemperature(getCurrentFocus());
            return true;
        }
        if (item.getItemId() == SET_REQUESTED_FLOW_ID) {
            cmSetRequestedFlow(getCurrentFocus());
            return true;
        }
        if (item.getItemId() == SENSOR_ZERO_SETTING_ID) {
            cmSenzorZeroSetting(getCurrentFocus());
            return true;
        }
        // Does the same as BTConnect: opens the device list, whose chosen address starts a new
        // connection.
        if (item.getItemId() == BUTTON_SCAN_ID) {
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
            return true;
        }
        // Unknown items return false so the default handling applies.
        return false;
    }

    //******************************************* AlarmTimer ***************************************

    // Snack is not visible how many time for connection is rest
    public static final int REST_CONNECTING = 20;

    /**
     * Created while the activity is built on the main thread, so it posts to the main looper and
     * the timer task can write views directly.
     */
    private final Handler mHandler1s = new Handler();

    // Create runnable for posting
    private final Runnable mUpdateTimeTask = new Runnable() {
        // One tick every 2 s: while connected it sends a request, otherwise it runs the connection
        // countdown. With REST_CONNECTING = 20 and a step of 2 the status shows 20s, 18s … 2s over
        // ten ticks, and the eleventh finds 0 and asks whether to retry; an even start lands
        // exactly on 0. A value of -1 means no countdown, and the tick only reschedules.
        public void run() {
            if (bluetoothT650 != null) {
                if (bluetoothT650.getState() == BluetoothT650.STATE_CONNECTED) {
                    // connected
                    sendCommand();
                } else {
                    if (restConnecting > 0) { // Show rest connecting
                        String s = getText(R.string.title_connecting) + String.format(Locale.US, " %ds", restConnecting);

                        message(s);
                        // The countdown uses twice the base size; the timeout branch and the
                        // connected state restore the base.
                        textViewStatus.setTextSize(fontStatusSize * 2);
                        restConnecting -= 2;
                    } else if (restConnecting == 0) { // Connecting is timeout
                        String s = "";
                        message(s);
                        textViewStatus.setTextSize(fontStatusSize);
                        // Returning skips the repost, so polling stops until Yes in the retry
                        // dialog posts the task again.
                        replyDialog();
                        restConnecting = -1;
                        return;
                    }
                }
            }
            // Reposting even without a link object keeps the loop alive, so a link created later
            // is picked up on the next tick.
            mHandler1s.postDelayed(mUpdateTimeTask, 2000);
        }
    };

    /**
     * Asks whether to keep trying after the countdown runs out: No closes the screen, Yes restarts
     * the 20 s countdown and the timer and calls go() on the existing link.
     */
    void replyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.device_was_not_connected)
                .setMessage(R.string.would_you_like_to_continue_connecting)
                .setPositiveButton(R.string.yes, (dialog, id) -> {
                    {
                        // Resetting the count first means the next tick shows the countdown again
                        // instead of reaching the timeout branch.
                        restConnecting = REST_CONNECTING;
                        mHandler1s.postDelayed(mUpdateTimeTask, 2000);
                        bluetoothT650.go();
                    }
                })

                .setNegativeButton(R.string.no, (dialog, id) -> finish());
        builder.create().show();
    }

    void sendCommand() {
        countSendings++;
        switch (state) {
            case STATE_MEASURE:
                // Rebuilding from savedCaption each tick appends exactly one " *"; readReply12
                // puts back the plain caption.
                textViewCaption.setText(savedCaption);
                textViewCaption.append(" *");
                sendMeasure();
                break;
            case STATE_ZERO:
                // Shows how many zero requests went out since the last reply, e.g. "…: 3x" after
                // three unanswered ticks, because every MESSAGE_READ resets the count.
                message(getString(R.string.sensor_zero_setting) + ": " + countSendings + "x");
                sendSensorZeroSetting();
                break;
        }
    }

    void message(String s) {
        textViewStatus.setText(s);
    }

    // ***************************************** Cyclic send command measure **********************************

    void sendMeasure() {
        Log.d(this.toString(), "sendMeasure");
        // Guards callers other than the timer as well; a link that is not connected sends nothing.
        if (bluetoothT650.getState() != BluetoothT650.STATE_CONNECTED) { // If not connected, return
            return;
        }
        // Request code 33 with zero arguments and no payload; replies are handled in mHandler.
        fix12.command((byte) 33, (byte) 0, (byte) 0, (byte) 0, null);
        Log.d(this.toString(), "sendMeasure - > Write");
    }

    // ***************************************** Send command sensor zero setting **********************************

    void sendSensorZeroSetting() {
        Log.d(this.toString(), "sendZero");
        if (bluetoothT650.getState() != BluetoothT650.STATE_CONNECTED) { // If not connected, return
            return;
        }

        // Request code 20; readReply12 looks for this same code in byte 3 of the reply to move the
        // zero step on.
        fix12.command((byte) 20, (byte) 0, (byte) 0, (byte) 0, null);

        Log.d(this.toString(), "sendZero - > Write");
    }

    // ***************************************** The Handler that gets information back from the BluetoothT650 *****************************

    private final Handler mHandler = new Handler() {
        // Dispatches by what: state changes rewrite the status line, reads go to a decoder chosen
        // by arg1, the device name and toasts are shown, and MESSAGE_WRITE is ignored.
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                        // Any other state leaves the status text as it is.
                        case BluetoothT650.STATE_CONNECTED:
                            // Connecting ends the countdown, so from the next tick the timer sends
                            // requests instead of showing remaining seconds.
                            restConnecting = -1;
                            textViewStatus.setTextSize(fontStatusSize);
                            textViewStatus.setText(R.string.title_connected_to);
                            textViewStatus.append(": " + connectedDeviceName);
                            break;
                        case BluetoothT650.STATE_CONNECTING:
                            textViewStatus.setText(R.string.title_connecting);
                            break;
                        case BluetoothT650.STATE_NONE:
                            textViewStatus.setText(R.string.title_not_connected);
                            break;
                    }
                    break;
                case MESSAGE_WRITE:
                    break;

                case MESSAGE_READ:
                    // msg.obj carries the raw reply bytes; arg1 value 52 goes to readReply52 and
                    // 12 to readReply12, and any other value is dropped.
                    byte[] readBuf = (byte[]) msg.obj;
                    switch (msg.arg1) {
                        case 52:
                            readReply52(readBuf);
                            break;
                        case 12:
                            readReply12(readBuf);
                            break;
                    }
                    // Any reply, decoded or not, resets the unanswered-send counter.
                    countSendings = 0;
                    break;
                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    connectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    Log.d(TAG, "Connecting =" + connectedDeviceName);
                    // Shown while the link is still connecting; the connected state message then
                    // reuses this stored name.
                    message(getString(R.string.title_connecting) + " " + connectedDeviceName);
                    break;
                case MESSAGE_TOAST:
                    Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                            Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    };

    // Launch the DeviceListActivity to see devices and do scan
    private void BTConnect() {
        // The chosen address comes back in onActivityResult as REQUEST_CONNECT_DEVICE.
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    }

    // ***************************************** Read input 12 *****************************************

    // read reply with cv
    void readReply12(byte[] buffer) {
        // Restores the plain caption first, removing the " *" from the last send even if the reply
        // is rejected.
        textViewCaption.setText(savedCaption);
        // fix12.response checks the reply as kind 12; a false result leaves the zero state as it
        // is, so the timer keeps sending.
        if (!fix12.response(buffer, 12))
            return;

        // Only a reply whose byte 3 echoes code 20 advances the zero step; any other accepted
        // reply during zeroing changes nothing.
        if (state == STATE_ZERO) {
            if (buffer[3] == 20)
                cmSenzorZeroSettingNext();
        }
    }

    // ***************************************** Read input 52, All in *****************************************

    // read reply via bulk input
    void readReply52(byte[] buffer) {
        // The beep plays for every reply handed here, before the CRC and decoding checks.
        if (mMediaPlayer != null) {
            if (isSound)
                mMediaPlayer.start();
        }

        // A failed CRC or decode returns early and leaves every view and the still-disabled
        // buttons as they were.
        if (!fix12.checkCrc(buffer, RadioT650.READ_ALL_CRC))
            return;

        if (!radioT650.decodeBuffer(buffer))
            return;

        textViewStatus.setText(radioT650.deviceInfoStr());
        // A low battery turns the status line red, otherwise it stays light grey.
        textViewStatus.setBackgroundColor(radioT650.deviceLoBat ? Color.RED : Color.LTGRAY);

        // Flow is recalculated after decoding so the flow text reflects this reading.
        radioT650.calculateFlow();
        buttonInfo.setVisibility(radioT650.valveFlowHasMessage() ? View.VISIBLE : View.GONE);
        textViewFlow.setText(radioT650.flowValueStrExt());
        textViewPressure.setText(radioT650.pressureValueStr());
        textViewTemperature.setText(radioT650.temperatureValueStr());
        textViewTemperatureCapt.setText(radioT650.temperatureCaptionStr());

        // The first valid reading enables the buttons setupFirst disabled, so OK, zero setting and
        // quick record become usable only once data has arrived.
        buttonOk.setEnabled(true);
        buttonZeroSetting.setEnabled(true);
        buttonQuickRecord.setEnabled(true);
        // STATUS error blk
        if ((radioT650.deviceStatus & 0x10) > 0) {
            textViewCaption.setText("Measure is invalid, Error Bluetooth, view User Guide -> section Connection Sensor");
            textViewCaption.setBackgroundColor(Color.RED);
        } else
            textViewCaption.setBackgroundColor(Color.WHITE);
    }

    // *******************************************************************************

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the Bluetooth setup results and the values returned by settings screens; every
        // settings case ignores cancels and absent data, and each extra falls back to the current
        // model value, so a missing key changes nothing.
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // Get the device MAC address
                    String address = data.getExtras().getString(
                            DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    // The countdown restarts before connecting so the timer shows remaining
                    // seconds until the connected state clears it.
                    restConnecting = REST_CONNECTING;
                    bluetoothT650.go(address);
                } else {
                    // Backing out of the device list closes this screen.
                    Toast.makeText(this, getString(R.string.device_does_not_have_bluetooth_enabled), Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now on: create the link and open the device list.
                    setupBluetooth();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case MESSAGE_GO_SELECT_VALVE:
                // If select is not confirmed
                if (resultCode != RESULT_OK || data == null)
                    break;
                // Keys match what cmSelectValve sends; the connection type falls back to 0 when
                // absent.
                String manufacturer = data.getStringExtra("manufacturer");
                String valve_file = data.getStringExtra("valve_file_str");
                int connection_type = data.getIntExtra("connection_type", 0);
                String group_name = data.getStringExtra("group");
                // If select OK
                if (manufacturer == null || manufacturer.equals("")
                        || valve_file == null || valve_file.equals(" "))
                    break;
                // Reaching here means both names passed the check; group and connection type are
                // applied with the valve and the views redraw once.
                radioT650.setManufacturerAndValve(manufacturer, valve_file);
                radioT650.setGroup(group_name);
                radioT650.setConnectionType(connection_type);
                refreshTexts();
                break;
            case MESSAGE_GO_CHANGE_PRESETTING:
                if (resultCode != RESULT_OK || data == null)
                    break;
                double presetting = data.getDoubleExtra("presetting", radioT650.presettingValue());

                // Choosing a presetting turns direct Kv off, so flow is computed from valve and
                // presetting again.
                radioT650.setPresettingValue(presetting);
                radioT650.setIsDirectKv(false);
                refreshTexts();
                break;
            case MESSAGE_GO_SELECT_MEDIUM:
                if (resultCode != RESULT_OK || data == null)
                    break;

                // Concentration is set before the medium index and temperature last, then all
                // views redraw once.
                int medium_index = data.getIntExtra("index", radioT650.mediumIndex());
                double concentration = data.getDoubleExtra("concentration", radioT650.concentrationValue());

                radioT650.setConcentrationValue(concentration);
                radioT650.setMediumIndex(medium_index);
                double temperature = data.getDoubleExtra("temperature", radioT650.temperatureValue());

                radioT650.setTemperatureValue(temperature);
                refreshTexts();
                break;

            case MESSAGE_GO_SET_DIRECT_KVCV:
                if (resultCode != RESULT_OK || data == null)
                    break;
                double kvcv = data.getDoubleExtra("kvcv", radioT650.directKvCv());

                // Setting Kv/Cv directly switches the model to direct mode, which hides the valve
                // picture in loadImage and disables the presetting menu item.
                radioT650.setDirectKvCv(kvcv);
                radioT650.setIsDirectKv(true);
                refreshTexts();
                break;

            case MESSAGE_GO_SET_TEMPERATURE:
                if (resultCode != RESULT_OK || data == null)
                    break;
                double t = data.getDoubleExtra("temperature", radioT650.temperatureValue());

                radioT650.setTemperatureValue(t);
                refreshTexts();
                break;
            case MESSAGE_GO_SET_REQUESTED_FLOW:
                if (resultCode != RESULT_OK || data == null)
                    break;
                double f = data.getDoubleExtra("flow", radioT650.requestedFlowValue());

                // The requested flow goes into the model and is saved by saveConfig on the next
                // pause.
                radioT650.setRequestedFlowValue(f);
                refreshTexts();
                break;
        }
    }

    //******************************************* Setup BT functions *************************************
    private void setupBluetooth() {
        // Initialize the BluetoothT650 to perform bluetooth connections
        if (bluetoothT650 == null)
            bluetoothT650 = new BluetoothT650(this, mHandler);

        // Initialize the Fix12
        if (fix12 != null)
            fix12.setBluetooth(bluetoothT650);

        // go to connect
        BTConnect();
    }

    /**
     * Builds the model and helper, then layers settings: loadValve, then saved preferences, then
     * intent extras, each overriding the one before; it then adapts the layout to the MEASURE mode
     * and draws once with refreshTexts. It must run after initUI and before setupBluetooth, which
     * hands fix12 its link.
     */
    private void setupFirst() {
        // Initialize the radioT650
        radioT650 = new RadioT650(this);

        // Initialize the Fix12
        fix12 = new Fix12();

        // loadValve runs before loadConfig, so the saved manufacturer and valve replace what it
        // loaded.
        radioT650.loadValve();
        loadConfig();

        // defaults
        isSelectValveEnabled = true;
        isChangePresettingEnabled = true;
        isSelectMediumEnabled = true;
        isSetDirectKvEnabled = true;
        isSetTemperatureEnabled = true;

        // manufacturer, valve
        if (getIntent().hasExtra(MANUFACTURER) && getIntent().hasExtra(VALVE_FILE)) {
            // Both extras are required; with only one present the saved valve is kept.
            String manufacturer = getIntent().getStringExtra("manufacturer");
            String valveFile = getIntent().getStringExtra("valve_file");
            radioT650.setManufacturerAndValve(manufacturer, valveFile);
        }
        // presetting
        if (getIntent().hasExtra(PRESETTING)) {
            // A presetting extra overrides the saved value; if the extra is not a double,
            // getDoubleExtra returns the current value.
            double p = getIntent().getDoubleExtra(PRESETTING, radioT650.presettingValue());
            radioT650.setPresettingValue(p);
        }
        // caption
        savedCaption = getString(R.string.measure);
        // Without a CAPTION extra the caption view keeps its layout text until the first measure
        // tick writes savedCaption.
        if (getIntent().hasExtra(CAPTION)) {
            savedCaption = getIntent().getStringExtra(CAPTION);
            textViewCaption.setText(savedCaption);
        }
        if (getIntent().hasExtra(CAPTION2)) {
            String caption2 = getIntent().getStringExtra(CAPTION2);
            textViewCaption2.setText(caption2);
            textViewCaption2.setVisibility(View.VISIBLE);
        }
        // button ok
        if (getIntent().hasExtra(BUTTON_TEXT)) {
            // The OK button appears only for callers that pass BUTTON_TEXT and stays disabled
            // until a valid reading; cmOk then hands the values back.
            String buttonText = getIntent().getStringExtra(BUTTON_TEXT);
            buttonOk.setText(buttonText);
            buttonOk.setVisibility(View.VISIBLE);
            buttonOk.setEnabled(false);
        }
        buttonZeroSetting.setEnabled(false);
        buttonQuickRecord.setEnabled(false);
        // for pressure only for flow only
        if (getIntent().hasExtra(MEASURE)) {
            String measure = getIntent().getStringExtra(MEASURE);
            if (measure == null)
                return;

            // Flow-only mode: pressure views collapse (GONE, width 1) and the flow block widens to
            // the screen width less 6 pixels, while temperature, medium, seek bar and buttons turn
            // INVISIBLE so the layout keeps their space.
            if (measure.equals(FLOW)) {
                textViewPressure.setVisibility(View.GONE);
                textViewPressureCapt.setVisibility(View.GONE);
                textViewPressure.setWidth(1);
                textViewPressureCapt.setWidth(1);

                int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
                linearLayoutFlow.setMinimumWidth(screenWidth - 6);

                textViewTemperature.setVisibility(View.INVISIBLE);
                textViewTemperatureCapt.setVisibility(View.INVISIBLE);
                textViewMedium.setVisibility(View.INVISIBLE);
                textViewMediumCapt.setVisibility(View.INVISIBLE);
                seekBarPresetting.setVisibility(View.INVISIBLE);
                buttonQuickRecord.setVisibility(View.INVISIBLE);
                buttonZeroSetting.setVisibility(View.INVISIBLE);

                // In this mode only medium and temperature remain in the menu.
                isSelectValveEnabled = false;
                isChangePresettingEnabled = false;
                isSelectMediumEnabled = true;
                isSetDirectKvEnabled = false;
                isSetTemperatureEnabled = true;
                // Clearing the compound drawables strips the drawables from the valve and
                // presetting captions, which can no longer be changed here.
                textViewValveCapt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                textViewPresettingCapt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // Pressure-only mode mirrors the flow case, collapsing the flow views instead and
            // hiding every menu setting.
            if (measure.equals(PRESSURE)) {
                textViewFlow.setVisibility(View.GONE);
                textViewFlowCapt.setVisibility(View.GONE);
                textViewFlow.setWidth(1);
                textViewFlowCapt.setWidth(1);
                textViewTemperature.setVisibility(View.INVISIBLE);
                textViewTemperatureCapt.setVisibility(View.INVISIBLE);
                textViewMedium.setVisibility(View.INVISIBLE);
                textViewMediumCapt.setVisibility(View.INVISIBLE);
                seekBarPresetting.setVisibility(View.INVISIBLE);
                buttonQuickRecord.setVisibility(View.INVISIBLE);
                buttonZeroSetting.setVisibility(View.INVISIBLE);

                isSelectValveEnabled = false;
                isChangePresettingEnabled = false;
                isSelectMediumEnabled = false;
                isSetDirectKvEnabled = false;
                isSetTemperatureEnabled = false;
                textViewValveCapt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                textViewPresettingCapt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }

        refreshTexts();
    }

    // ***************************************** Refresh Texts **********************************************
    public void refreshTexts() {
        // Flow is calculated before any text is read, so every field reflects the current
        // settings.
        radioT650.calculateFlow();
        // Calculate and prepare values
        textViewFlow.setText(radioT650.flowValueStrExt());
        textViewFlowCapt.setText(radioT650.flowCaptionStr());

        textViewPressure.setText(radioT650.pressureValueStr());
        textViewPressureCapt.setText(radioT650.pressureCaptionStr());

        textViewTemperature.setText(radioT650.temperatureValueStr());
        textViewTemperatureCapt.setText(radioT650.temperatureCaptionStr());

        textViewValve.setText(radioT650.valveDescriptionStr());

        textViewPresetting.setText(radioT650.presettingStr());
        // In restricted modes the seek bar is neither moved nor shown here, so it keeps the
        // INVISIBLE state from setupFirst.
        if (isChangePresettingEnabled) {
            // Progress set from code reaches the listener with fromUser false, so it does not feed
            // back into the model.
            seekBarPresetting.setProgress(radioT650.getPresettingPercent());
            seekBarPresetting.setVisibility(radioT650.valveHasPresetting() ? View.VISIBLE : View.INVISIBLE);
        }

        textViewMedium.setText(radioT650.mediumStr());

        loadImage();

        // Touchable fields are enabled and get the touch colour; the others are disabled with the
        // plain value background.
        if (radioT650.valveHasPresetting() && isChangePresettingEnabled) {
            textViewPresetting.setEnabled(true);
            textViewPresetting.setBackgroundColor(ContextCompat.getColor(this, R.color.colorValueTouch));
        } else {
            textViewPresetting.setEnabled(false);
            textViewPresetting.setBackgroundColor(ContextCompat.getColor(this, R.color.colorValueBackgroud));
        }

        if (isSelectValveEnabled) {
            textViewValve.setEnabled(true);
            textViewValve.setBackgroundColor(ContextCompat.getColor(this, R.color.colorValueTouch));
        } else {
            textViewValve.setEnabled(false);
            textViewValve.setBackgroundColor(ContextCompat.getColor(this, R.color.colorValueBackgroud));
        }

    }

    // *******************************************************************************
    public void loadConfig() {
        // Reads every stored setting into the model; values kept as strings are parsed, and a
        // parse failure only logs and leaves the model's value, except temperature and requested
        // flow, which fall back to 20 and 0.0.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        if (sharedPref == null)
            return;

        String s = sharedPref.getString("manufacturer", getString(R.string.default_manufacturer));
        String defaultValve = getString(R.string.default_valve);
        // Any '@' in the default valve resource becomes a space before use.
        defaultValve = defaultValve.replace('@', ' ');

        String valveFile = sharedPref.getString("valve", defaultValve);
        radioT650.setManufacturerAndValve(s, valveFile);

        int in = sharedPref.getInt("connection_type", Valve.CONNECTION_TYPE_DEFAULT);
        radioT650.setConnectionType(in);

        s = sharedPref.getString("group", getString(R.string.default_group));
        radioT650.setGroup(s);

        float pres = sharedPref.getFloat("presetting", Valve.PRESETTING_DEFAULT);
        radioT650.setPresettingValue(pres);

        boolean val = sharedPref.getBoolean("is_direct_kv", false);
        radioT650.setIsDirectKv(val);

        float kv = sharedPref.getFloat("direct_kv", Valve.DIRECT_KV_DEFAULT);
        radioT650.setDirectKv(kv);

        // Unit choices are stored as strings, hence the parse; the defaults "2", "5" and "0" apply
        // when a key is absent.
        try { // for using default setting of pressures
            in = Integer.parseInt(sharedPref.getString("pressure_unit", "2"));
            radioT650.setPressureUnit(in);
        } catch (Exception e) {
            Log.d("loadConfig", e.toString());
        }
        try { // for using default setting of Flow
            in = Integer.parseInt(sharedPref.getString("flow_unit", "5"));
            radioT650.setFlowUnit(in);
        } catch (Exception e) {
            Log.d("loadConfig", e.toString());
        }
        try { // for using default setting of Temperature
            in = Integer.parseInt(sharedPref.getString("temperature_unit", "0"));
            radioT650.setTemperatureUnit(in);
        } catch (Exception e) {
            Log.d("loadConfig", e.toString());
        }
        try { // for using default setting of medium
            in = Integer.parseInt(sharedPref.getString("T650_medium", "0"));
            radioT650.setMediumIndex(in);
        } catch (Exception e) {
            Log.d("loadConfig", e.toString());
        }
        try { // for using default setting of concentration
            float f = Float.parseFloat(sharedPref.getString("T650_concentration", "25"));
            radioT650.setConcentrationValue(f);
        } catch (Exception e) {
            Log.d("loadConfig", e.toString());
        }
        try { // for using default setting of temperature
            float f = Float.parseFloat(sharedPref.getString("T650_temperature", "20"));
            radioT650.setTemperatureValue(f);
        } catch (Exception e) {
            radioT650.setTemperatureValue(20);
        }
        try { // for using default setting of requested flow
            float f = Float.parseFloat(sharedPref.getString("T650_requested_flow", "0.0"));
            radioT650.setRequestedFlowValue(f);
        } catch (Exception e) {
            radioT650.setRequestedFlowValue(0.0);
        }

        try { // for using default setting of sound
            // Sound defaults to off; isSound is only read in readReply52.
            isSound = sharedPref.getBoolean(SOUND, false);
        } catch (Exception e) {
            Log.d("loadConfig", e.toString());
        }

        try { // for using default setting of battery type
            in = Integer.parseInt(sharedPref.getString("battery_type", "0"));
            radioT650.setBatteryType(in);
        } catch (Exception e) {
            Log.d("loadConfig", e.toString());
        }

        // Units, sound, battery type and flow coefficient are read here, but saveConfig does not
        // write them.
        try { // for using default setting of flow coefficient
            in = Integer.parseInt(sharedPref.getString("flow_coefficient", "0"));
            radioT650.setFlowCoefficient(in);
        } catch (Exception e) {
            Log.d("loadConfig", e.toString());
        }
    }

    // *******************************************************************************

    public void saveConfig() {
        // Writes the model back under the keys loadConfig reads; medium, concentration,
        // temperature and requested flow go in as strings so loadConfig's parsing matches.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();

        if (editor == null)
            return;

        editor.putString("manufacturer", radioT650.manufacturerStr());
        editor.putString("valve", radioT650.valveFileStr());
        editor.putInt("connection_type", radioT650.connectionType());
        editor.putString("group", radioT650.group());

        // Presetting and direct Kv are narrowed from double to float for storage.
        editor.putFloat("presetting", (float) radioT650.presettingValue());

        editor.putBoolean("is_direct_kv", radioT650.isDirectKv());
        editor.putFloat("direct_kv", (float) radioT650.directKv());

        editor.putString("T650_medium", Integer.toString(radioT650.mediumIndex()));
        editor.putString("T650_concentration", Double.toString(radioT650.concentrationValue()));
        editor.putString("T650_temperature", Double.toString(radioT650.temperatureValue()));
        editor.putString("T650_requested_flow", Double.toString(radioT650.requestedFlowValue()));

        // commit writes before returning, so the values are stored by the time onPause ends.
        editor.commit();
    }
    // *******************************************************************************

    // click on connect
    public void clickOnConnect(View view) {
        // Opens the device list; the chosen address starts a new connection in onActivityResult.
        BTConnect();
    }

    // SelectValveAct function
    public void cmSelectValve(View view) {
        // Sends the current selection so the chooser can start from it; the answer comes back
        // under MESSAGE_GO_SELECT_VALVE and is read with the same keys.
        Bundle bundle = new Bundle();
        Intent valveIntent = new Intent(this, SelectValveAct.class);

        bundle.putString("manufacturer", radioT650.manufacturerStr());
        bundle.putString("valve_name", radioT650.valveName());
        bundle.putString("valve_file_str", radioT650.valveFileStr());
        bundle.putInt("connection_type", radioT650.connectionType());
        bundle.putString("group", radioT650.group());

        valveIntent.putExtras(bundle);
        startActivityForResult(valveIntent, MESSAGE_GO_SELECT_VALVE);
    }

    // ChangePresettingAct function
    public void cmChangePresetting(View view) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, ChangePresettingAct.class);

        // Passes the current value with its min and max bounds; the chosen value comes back as
        // "presetting".
        bundle.putDouble("presetting", radioT650.presettingValue());
        bundle.putDouble("min_presetting", radioT650.minPresettingValue());
        bundle.putDouble("max_presetting", radioT650.maxPresettingValue());
        bundle.putString("manufacturer", radioT650.manufacturerStr());
        bundle.putString("valve", radioT650.valveName());

        intent.putExtras(bundle);
        startActivityForResult(intent, MESSAGE_GO_CHANGE_PRESETTING);
    }

    // SelectMediumAct function
    public void cmSelectMedium(View view) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, SelectMediumAct.class);
        // Only the index, concentration and temperature are sent; onActivityResult reads the index
        // back as "index".
        bundle.putDouble("concentration", radioT650.concentrationValue());
        bundle.putInt("medium_index", radioT650.mediumIndex());
        bundle.putDouble("temperature", radioT650.temperatureValue());

        intent.putExtras(bundle);
        startActivityForResult(intent, MESSAGE_GO_SELECT_MEDIUM);
    }

    // SetDirectKvAct function
    public void cmSetDirectKv(View view) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, SetDirectKvAct.class);
        // The dialog title and field label come from the model; the answer returns as "kvcv".
        bundle.putDouble("kvcv", radioT650.directKvCv());
        bundle.putString("title", radioT650.directAssignmentStr());
        bundle.putString("name", radioT650.kvcvStr());

        intent.putExtras(bundle);
        startActivityForResult(intent, MESSAGE_GO_SET_DIRECT_KVCV);
    }

    // SetTemperatureAct function
    public void cmSetTemperature(View view) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, SetTemperatureAct.class);
        bundle.putDouble("temperature", radioT650.temperatureValue());
        // The unit and medium indexes go along with the temperature; only "temperature" is read
        // back.
        bundle.putInt("temperature_index", radioT650.temperatureUnit());
        bundle.putInt("medium_index", radioT650.mediumIndex());

        intent.putExtras(bundle);
        startActivityForResult(intent, MESSAGE_GO_SET_TEMPERATURE);
    }

    // SetRequestedFlowAct function
    public void cmSetRequestedFlow(View view) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, SetRequestedFlowAct.class);
        bundle.putDouble("flow", radioT650.requestedFlowValue());
        // The index key is spelled "flow_Index", unlike the lowercase keys used elsewhere here.
        bundle.putInt("flow_Index", radioT650.flowUnit());

        intent.putExtras(bundle);
        startActivityForResult(intent, MESSAGE_GO_SET_REQUESTED_FLOW);
    }

    // ****************************************** Button Ok ******************************************
    public void cmOk(View v) {
        // Returns the current selection and last reading to the caller and closes; manufacturer
        // and valve_file are the same keys setupFirst accepts as extras.
        Intent data = new Intent();
        data.putExtra("manufacturer", radioT650.manufacturerStr());
        data.putExtra("valve_file", radioT650.valveFileStr());

        data.putExtra("presetting", radioT650.presettingValue());
        data.putExtra("pressure", radioT650.pressureValue());
        data.putExtra("flow", radioT650.flowValue());
        data.putExtra("temperature", radioT650.temperatureValue());

        setResult(RESULT_OK, data);
        finish();
    }

    // ****************************************** Button Info ******************************************
    public void cmInfo(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // valveFlowMessage yields a string resource id, resolved here with getString.
        builder.setMessage(getString(radioT650.valveFlowMessage()));
        builder.setTitle(getString(R.string.info));
        builder.setCancelable(true);
        builder.setIcon(R.drawable.info);
        builder.setPositiveButton(getString(R.string.ok), null);
        builder.create().show();
    }

    // ************************************** Click On quick record menu *************************************
    public void cmQuickRecord(View v) {
        // startActivityForResult returns at once, so the button is re-enabled within this same
        // call; the disable covers only the steps in between.
        buttonQuickRecord.setEnabled(false);
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, QuickRecordAct.class);

        // The values passed are the last decoded pressure and flow together with the valve
        // settings behind them.
        bundle.putDouble("pressure", radioT650.pressureValue());
        bundle.putDouble("flow", radioT650.flowValue());
        bundle.putString("manufacturer", radioT650.manufacturerStr());
        bundle.putString("valve", radioT650.valveFileStr());
        bundle.putInt("connection_type", radioT650.connectionType());

        bundle.putDouble("presetting", radioT650.presettingValue());
        bundle.putBoolean("is_direct_kv", radioT650.isDirectKv());
        bundle.putDouble("direct_kv", radioT650.directKv());

        intent.putExtras(bundle);
        startActivityForResult(intent, MESSAGE_GO_QUICK_RECORD);

        refreshTexts();
        buttonQuickRecord.setEnabled(true);
    }

    /** Click on Sensor Zero order */

    public void cmSenzorZeroSetting(final View v) {
        // OK only switches the state; the next timer tick then sends the zero request, repeating
        // each tick until readReply12 sees the echo, while cancel leaves measuring untouched.
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.sensor_zero_setting1));
        builder.setTitle(getString(R.string.sensor_zero_setting));
        builder.setCancelable(true);
        builder.setIcon(R.drawable.t650close64);
        builder.setPositiveButton(getString(R.string.ok), (dialog, id) -> state = STATE_ZERO);

        builder.create().show();
    }

    /** Click on Sensor Zero second */

    private void cmSenzorZeroSettingNext() {
        // The state goes back to measuring first, so polling resumes while this second dialog is
        // still open.
        state = STATE_MEASURE;
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.sensor_zero_setting2));
        builder.setTitle(getString(R.string.sensor_zero_setting));
        builder.setCancelable(true);
        builder.setIcon(R.drawable.t650open64);
        builder.setPositiveButton(getString(R.string.ok), (dialog, id) -> cmSenzorZeroSettingFinal());
        builder.create().show();
    }

    // No implementation yet
    private void cmSenzorZeroSettingFinal() {
    }

    /** Seek bar changes the presetting */

    private class SeekBarPresettingListener implements SeekBar.OnSeekBarChangeListener {

        /**
         * Only user drags change the model: progress 0–100 is applied as a presetting percent,
         * flow is recomputed and just the presetting and flow texts update. An exception is logged
         * and leaves both texts at their previous values.
         */
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                try {
                    radioT650.setPresettingPercent(progress);
                    radioT650.calculateFlow();
                    textViewPresetting.setText(radioT650.presettingStr());
                    textViewFlow.setText(radioT650.flowValueStrExt());
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                }
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }

    }

}
