/*
 * Activity that connects over Bluetooth to a measuring device, polls it every 2 s and shows the
 * decoded flow, pressure and temperature. onCreate checks the adapter and calls setupFirst, which
 * builds radioT650 and fix12, loads saved settings and applies the caller's intent extras.
 * setupBluetooth then creates the service and opens the device picker, and its result connects the
 * device. The state field decides whether each timer tick sends a measurement or a zero-setting
 * request, and mHandler sends replies to readReply12 or readReply129. Settings changed in the
 * sub-activities come back through onActivityResult and are saved to the "preferences" file on
 * every pause.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Callers can set this activity up with the MANUFACTURER, VALVE_FILE, PRESETTING, CAPTION,
 * CAPTION2, BUTTON_TEXT and MEASURE extras, and cmOk returns the last readings to them.
 */
public class MeasureBleAct extends Activity {

	// Message types sent from the BluetoothT650 Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * For MESSAGE_READ, arg1 holds the reply's command number (12 or 129) and obj holds the byte
	 * buffer; mHandler ignores any other command number.
	 */
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	/**
	 * The text for MESSAGE_TOAST travels in the message's data Bundle under the TOAST key.
	 */
	public static final int MESSAGE_TOAST = 5;

	// Key names received from the BluetoothT650 Handler
	public static final String DEVICE_NAME = "devname";
	public static final String TOAST = "toast";

	/**
	 * These request codes share the onActivityResult switch with REQUEST_CONNECT_DEVICE (1) and
	 * REQUEST_ENABLE_BT (2), so their values must stay different from those two.
	 */
	public static final int MESSAGE_GO_SELECT_VALVE = 100;
	public static final int MESSAGE_GO_CHANGE_PRESETTING = 101;
	public static final int MESSAGE_GO_SELECT_MEDIUM = 102;
	public static final int MESSAGE_GO_SET_DIRECT_KV = 103;
	public static final int MESSAGE_GO_SET_TEMPERATURE = 104;

	/**
	 * sendWriteMem never sends more than this many bytes in one command.
	 */
	private static final int EXTRA_MEM_SIZE = 4;
	private static final int ADR_ROUTERS = 66560;
	private static final int LENGTH_ROUTERS = 18;

	// bluetooth service
	BluetoothT650 bluetoothT650 = null;

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;

	// Name of the connected device
	private String connectedDeviceName = null;

	// Local Bluetooth adapter
	private BluetoothAdapter bluetoothAdapter = null;
	private BluetoothManager bluetoothManager = null;

	// Button's texts fields
	private TextView textViewStatus;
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

	// radio object
	RadioT650 radioT650 = null;

	/**
	 * sendWriteMem reads writeMemAddr and writeMemLen.
	 */
	public int writeMemAddr = 0;
	public int writeMemSource = 0;
	public int writeMemLen = 0;

	public int sekundy = 100;

	private static final int STATE_MEASURE = 0;
	private static final int STATE_ZERO = 1;
	/**
	 * Selects the command that each timer tick sends. OK in the first zero-setting dialog sets it
	 * to STATE_ZERO. A reply 12 whose byte 3 is 0x14 sets it back to STATE_MEASURE through
	 * cmSenzorZeroSettingNext.
	 */
	private int state;

	/**
	 * onPrepareOptionsMenu reads these menu flags. setupFirst sets all of them to true and then
	 * narrows them according to the MEASURE extra.
	 */
	private boolean isSelectValveEnabled = true;
	private boolean isChangePresettingEnabled = true;
	private boolean isSelectMediumEnabled = true;
	private boolean isSetDirectKvEnabled = true;
	private boolean isSetTemperatureEnabled = true;
	/**
	 * MEASURE is an intent extra key, and FLOW and PRESSURE are its recognised values. cmOk also
	 * uses PRESSURE and FLOW as result keys.
	 */
	public static final String MEASURE = "measure";
	public static final String FLOW = "flow";
	public static final String PRESSURE = "pressure";

	public static final String CAPTION = "caption";
	public static final String CAPTION2 = "caption2";
	public static final String BUTTON_TEXT = "button_text";

	public static final String MANUFACTURER = "manufacturer";
	public static final String VALVE_FILE = "valve_file";
	public static final String PRESETTING = "presetting";

	/**
	 * Played on each reply 129 when isSound is set.
	 */
	private MediaPlayer mMediaPlayer; // Beep

	public Ubyte ubyte = new Ubyte();
	Fix12 fix12 = null;

	/**
	 * Each sendCommand adds one and each received reply resets it to 0. In zero-setting mode the
	 * status line shows it, so the user sees how many requests have gone unanswered.
	 */
	private int countSendings = 0;

	public static final String SOUND = "sound";
	public static final String SOUND_DEFAULT = "1";
	/**
	 * loadConfig reads this from the SOUND preference, default true.
	 */
	private boolean isSound = true;

	// =========================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.measureold); // measureold
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // Portrait

		Log.d(this.toString(), "on create");

		initUI();

		// These are hidden by default, and setupFirst shows them again only when the CAPTION2 or
		// BUTTON_TEXT extra is present.
		textViewCaption2.setVisibility(View.GONE);
		buttonOk.setVisibility(View.GONE);
		buttonInfo.setVisibility(View.GONE);

		// sound
		mMediaPlayer = MediaPlayer.create(this, R.raw.beep);
		// Without looping, each start() in readReply129 plays the beep once.
		mMediaPlayer.setLooping(false);

		// Get local Bluetooth adapter
		bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// If getSystemService returns null, bluetoothAdapter stays null and the check below closes
		// the activity.
		if (bluetoothManager != null) {
			bluetoothAdapter = bluetoothManager.getAdapter();
		}

		// If the adapter is null, then Bluetooth is not supported
		if (bluetoothAdapter == null) {
			Toast.makeText(this, R.string.device_does_not_have_bluetooth,
					Toast.LENGTH_LONG).show();
			// Returning here skips setupFirst, so radioT650 and fix12 are never created on a
			// device without Bluetooth.
			finish();
			return;
		}

		// First, we must ensure that BT is enabled.
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The user's answer arrives in onActivityResult as REQUEST_ENABLE_BT, which calls
			// setupBluetooth when the answer is yes.
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}

		// Runs even while the enable request is pending, so radioT650 and fix12 exist before
		// onActivityResult, onPrepareOptionsMenu or setupBluetooth use them.
		setupFirst();
	} // onCreate

	/**
	 * Must run before setupFirst, which writes captions and visibility into these views.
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
		textViewPresettingCapt = findViewById(R.id.textViewPresettingCaption);
		textViewMedium = findViewById(R.id.textViewMedium);
		textViewMediumCapt = findViewById(R.id.textViewMediumCaption);
		buttonOk = findViewById(R.id.buttonOk);
		buttonInfo = findViewById(R.id.buttonInfo);
		textViewStatus = findViewById(R.id.textViewStatus);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(this.toString(), "on start");
		
		// Refresh measurement after 100 ms
		mHandler1s.removeCallbacks(mUpdateTimeTask);
		// Removing any pending task first keeps only one timer chain alive when onStart runs
		// again. The first tick comes after 100 ms, and run() then re-posts itself every 2000 ms.
		mHandler1s.postDelayed(mUpdateTimeTask, 100);

		// If BT is not on, request that it be enabled
		// setupBluetooth() will then be called during onActivityResult
		if (bluetoothAdapter.isEnabled()) { 
			// Creates the service only once. When Bluetooth was off, setupBluetooth is instead
			// called from onActivityResult.
			if (bluetoothT650 == null) {
				setupBluetooth();
			}
		}
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		Log.d(this.toString(), "on resume");
		// Performing this check in onResume() covers the case in which BT was
		// not enabled during onStart(), so we were paused to enable it...
		// onResume() will be called when ACTION_REQUEST_ENABLE activity
		// returns.
		if (bluetoothT650 != null) {
			// Only start the service when it is idle
			if (bluetoothT650.getState() == BluetoothT650.STATE_NONE) {
				// Starts the service only when it is idle, so a connection that already exists is
				// left alone.
				bluetoothT650.start();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(this.toString(), "on destroy");
		// Stop the Bluetooth services
		if (bluetoothT650 != null)
			bluetoothT650.stop(); // sluzby se zastavi
		// The player is released and set to null, and readReply129 checks for null before it
		// plays.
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
		// Saving on every pause keeps choices made in the sub-activities, and loadConfig reads
		// them back in the next setupFirst.
		saveConfig(); // save medium type and parameters
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(this.toString(), "on stop");
		// Stops polling while the activity is not visible; onStart posts the timer again.
		mHandler1s.removeCallbacks(mUpdateTimeTask);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_measure, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Non-short-circuit &, so isDirectKv() and valveHasPresetting() are both always called.
		// radioT650 must already exist, which setupFirst ensures.
		boolean isPresettingEnabled = !radioT650.isDirectKv()
				& isChangePresettingEnabled & radioT650.valveHasPresetting();
		// For example, after a direct Kv is set (isDirectKv true) this item is greyed out, and
		// choosing a presetting switches direct Kv off and enables it again.
		menu.findItem(R.id.itemChangePresetting)
				.setEnabled(isPresettingEnabled);

		// The presetting item's visibility follows isSelectValveEnabled, so the FLOW and PRESSURE
		// modes hide it together with valve selection.
		menu.findItem(R.id.itemChangePresetting).setVisible(
				isSelectValveEnabled);
		menu.findItem(R.id.itemSelectValve).setVisible(isSelectValveEnabled);
		menu.findItem(R.id.itemSelectMedium).setVisible(isSelectMediumEnabled);
		menu.findItem(R.id.itemSetDirectKv).setVisible(isSetDirectKvEnabled);
		menu.findItem(R.id.itemSetTemperature).setVisible(
				isSetTemperatureEnabled);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.button_scan:
			startActivityForResult(new Intent(this, DeviceListActivity.class),
					REQUEST_CONNECT_DEVICE);
			return true;

		case R.id.itemSelectValve: {
			// getCurrentFocus may return null, and none of the cm methods read their View
			// argument.
			cmSelectValve(this.getCurrentFocus());
			return true;
		}

		case R.id.itemChangePresetting: {
			cmChangePresetting(this.getCurrentFocus());
			return true;
		}

		case R.id.itemSelectMedium: {
			cmSelectMedium(this.getCurrentFocus());
			return true;
		}

		case R.id.itemSetTemperature: {
			cmSetTemperature(this.getCurrentFocus());
			return true;
		}

		case R.id.itemSetDirectKv: {
			cmSetDirectKv(this.getCurrentFocus());
			return true;
		}

		case R.id.itemSensorZeroSetting: {
			cmSenzorZeroSetting(this.getCurrentFocus());
			return true;
		}

		default:
			// Returning false lets the system handle items this switch does not cover.
			return false;
		}
	}

	// =============================

	// send requests: measurement and zero setting
	void sendCommand() {
		// The count goes up before the state check, and only the timer calls this method, and only
		// while the service is connected.
		countSendings++;
		switch (state) {
		case (STATE_MEASURE): {
			// The " *" marks a request as outstanding. readReply12 puts the plain savedCaption
			// back, and readReply129 does not.
			textViewCaption.setText(savedCaption);
			textViewCaption.append(" *");
			sendMeasure();
			break;
		}
		case (STATE_ZERO): {
			// For example, after three ticks with no reply the status line reads the zero-setting
			// title followed by ": 3x".
			message(getString(R.string.sensor_zero_setting) + ": "
					+ Integer.toString(countSendings) + "x");
			sendSensorZeroSetting();
			break;
		}

		}
	}

	void message(String s) {
		textViewStatus.setText(s);
	}

	// append write mem
	boolean sendWriteMem() {
		// Caps the length at EXTRA_MEM_SIZE: a writeMemLen of 10 sends 4, and a writeMemLen of 3
		// sends 3.
		int len = writeMemLen;
		if (writeMemLen >= EXTRA_MEM_SIZE)
			len = EXTRA_MEM_SIZE;

		byte len_adr = ubyte.set(len);
		ubyte.set(writeMemAddr);
		// The length sits in the low four bits, and ubyte.hilo() of the address is shifted into
		// the upper four.
		byte len_hi_adr = (byte) (len_adr + (ubyte.hilo() << 4));
		ubyte.set(writeMemAddr);

		// Opcode 8 is followed by the length/high byte, then the low and high bytes of the
		// address, with fix12.buffer128 as the payload.
		fix12.command((byte) 8, len_hi_adr, ubyte.lo(), ubyte.hi(), fix12.buffer128);

		return true;
	}

	// send measurement request
	boolean sendMeasure() {
		Log.d(this.toString(), "sendMeasure");

		// Check that we're actually connected before trying anything
		if (bluetoothT650.getState() != BluetoothT650.STATE_CONNECTED) {
			// Sends nothing and reports false while not connected.
			return false;
		}

		// send
		fix12.command((byte) 0x21, (byte) 0, (byte) 0, (byte) 0, null);
		Log.d(this.toString(), "sendMeasure - > Write");
		return true;
	}

	// send zero setting request
	boolean sendSensorZeroSetting() {
		Log.d(this.toString(), "sendZero");

		// Check that we're actually connected before trying anything
		if (bluetoothT650.getState() != BluetoothT650.STATE_CONNECTED) {
			return false;
		}

		// send
		fix12.command((byte) 0x14, (byte) 0, (byte) 0, (byte) 0, null);
		// readReply12 recognises the device's answer to this 0x14 command by the same value in
		// byte 3 of the reply.
		Log.d(this.toString(), "sendZero - > Write");
		return true;

	}

	private void BTConnect() {
		// The chosen device comes back to onActivityResult as REQUEST_CONNECT_DEVICE, which
		// connects to it.
		Intent serverIntent = new Intent(this, DeviceListActivity.class);
		startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	}

	// read reply on command 12
	void readReply12(byte[] buffer) {
		// Clears the " *" that sendCommand appended.
		textViewCaption.setText(savedCaption);

		// The zero-setting step is checked only when fix12.response accepts the buffer as a reply
		// to command 12.
		if (fix12.response(buffer, 12)) {

			// zero setting -2
			if (state == STATE_ZERO) {
				// Byte 3 equal to 0x14 means the device answered the zero-setting request, so the
				// sequence moves on to its second dialog.
				if (buffer[3] == 0x14) { // response
					cmSenzorZeroSettingNext();
				}
			} // zero setting

		}
	}

	// read reply on command 129
	void readReply129(byte[] buffer) {

		if (mMediaPlayer != null && isSound)
			mMediaPlayer.start();
		// Decoding must come first, because deviceInfoStr, calculateFlow and the value strings
		// below all read the decoded data.
		radioT650.decodeBuffer(buffer);

		textViewStatus.setText(radioT650.deviceInfoStr());

		radioT650.calculateFlow(); // pokud je to treba

		// ukazuj nebo neukazuj tlacitko
		if (radioT650.valveFlowHasMessage())
			buttonInfo.setVisibility(View.VISIBLE);
		else
			buttonInfo.setVisibility(View.GONE);

		// zobraz obsah textovych poli
		textViewFlow.setText(radioT650.flowValueStr());
		textViewPressure.setText(radioT650.pressureValueStr());
		textViewTemperature.setText(radioT650.temperatureValueStr());
		textViewTemperatureCapt.setText(radioT650.temperatureCaptionStr());

		// When BUTTON_TEXT was given, setupFirst shows the OK button disabled, and it becomes
		// usable only after the first measurement reply.
		buttonOk.setEnabled(true);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// Get the BLuetoothDevice object
				BluetoothDevice device = bluetoothAdapter
						.getRemoteDevice(address);
				// Attempt to connect to the device
				bluetoothT650.connect(device);
			} else {
				// No device was selected
				Toast.makeText(this,
						getString(R.string.device_does_not_have_bluetooth_enabled),
						Toast.LENGTH_LONG).show();
				// Any result other than OK, including a cancelled picker, closes the activity.
				finish();
			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a Bluetooth session
				setupBluetooth();
			} else {
				// User did not enable Bluetooth or an error occurred
				Toast.makeText(this, R.string.bt_not_enabled_leaving,
						Toast.LENGTH_SHORT).show();
				finish();
			}
			break;

		case MESSAGE_GO_SELECT_VALVE:
			// The valve changes only when both the manufacturer and the file name come back
			// non-empty; otherwise the current valve stays.
			if (resultCode == RESULT_OK && data != null) {
				String mfg = data.getStringExtra("manufacturer");
				String fil = data.getStringExtra("valve_file_str");
				if (mfg != null && fil != null && !mfg.isEmpty() && !fil.isEmpty()) {
					radioT650.setManufacturerAndValve(mfg, fil);
					refreshTexts();
				}
			}
			break;

		case MESSAGE_GO_CHANGE_PRESETTING:
			if (resultCode == RESULT_OK && data != null) {
				// A missing extra keeps the current presetting. Choosing a presetting also leaves
				// direct Kv mode.
				double presetting = data.getDoubleExtra("presetting",
						radioT650.presettingValue());
				radioT650.setPresettingValue(presetting);
				radioT650.setIsDirectKv(false);
				refreshTexts();
			}
			break;

		case MESSAGE_GO_SELECT_MEDIUM:
			if (resultCode == RESULT_OK && data != null) {
				// SelectMediumAct receives the index under "medium_index" and returns it under
				// "index"; a missing extra keeps the current value.
				int mediumIndex = data.getIntExtra("index",
						radioT650.mediumIndex());
				double concent = data.getDoubleExtra("concentration",
						radioT650.concentrationValue());
				radioT650.setConcentrationValue(concent);
				radioT650.setMediumIndex(mediumIndex);
				refreshTexts();
			}
			break;

		case (MESSAGE_GO_SET_DIRECT_KV):
			if (resultCode == RESULT_OK && data != null) {
				double kv = data.getDoubleExtra("kv", radioT650.directKv());
				radioT650.setDirectKv(kv);
				// Turning on direct Kv mode disables the presetting menu item in
				// onPrepareOptionsMenu.
				radioT650.setIsDirectKv(true);
				refreshTexts();
			}
			break;

		case (MESSAGE_GO_SET_TEMPERATURE):
			if (resultCode == RESULT_OK && data != null) {
				double value = data.getDoubleExtra("temperature",
						radioT650.temperatureValue());
				radioT650.setTemperatureValue(value);
				refreshTexts();
			}
			break;

		}
	}

	// bluetooth setup
	private void setupBluetooth() {
		// Initialize the BluetoothT650 to perform bluetooth connections
		if (bluetoothT650 == null)
			bluetoothT650 = new BluetoothT650(this, mHandler);

		// Gives fix12 the service; sendMeasure and sendSensorZeroSetting send through
		// fix12.command.
		if (fix12 != null)
			fix12.setBluetooth(bluetoothT650);

		// Opens the device picker straight away, so a connection is requested whenever the service
		// is set up.
		BTConnect();
	}

	// first setup
	private void setupFirst() {
		// radioT650 must exist before loadConfig, which writes every saved setting into it.
		radioT650 = new RadioT650(this);
		fix12 = new Fix12();

		loadConfig(); // load manufacturer, valve type ...
		// Loads the valve only after loadConfig has set the manufacturer and valve file.
		radioT650.loadValve();

		isSelectValveEnabled = true;
		isChangePresettingEnabled = true;
		isSelectMediumEnabled = true;
		isSetDirectKvEnabled = true;
		isSetTemperatureEnabled = true;

		// Extras from the caller override the saved settings. Both keys must be present for the
		// valve to change.
		if (getIntent().hasExtra(MANUFACTURER)
				&& getIntent().hasExtra(VALVE_FILE)) {
			String manufacturer = getIntent().getStringExtra(MANUFACTURER);
			String valvefile = getIntent().getStringExtra(VALVE_FILE);
			radioT650.setManufacturerAndValve(manufacturer, valvefile);
		}

		if (getIntent().hasExtra(PRESETTING)) {
			double presetting = getIntent().getDoubleExtra(PRESETTING,
					radioT650.presettingValue());
			radioT650.setPresettingValue(presetting);
		}

		// sendCommand and readReply12 rewrite the caption from savedCaption. Without CAPTION the
		// view is first set on the first timer tick.
		savedCaption = getString(R.string.measure); // default caption
		if (getIntent().hasExtra(CAPTION)) {
			savedCaption = getIntent().getStringExtra(CAPTION);
			textViewCaption.setText(savedCaption);
		}

		// parameter caption2 = second caption message
		if (getIntent().hasExtra(CAPTION2)) {
			String s = getIntent().getStringExtra(CAPTION2);
			textViewCaption2.setText(s);
			textViewCaption2.setVisibility(View.VISIBLE);
		}

		// caption on the button
		if (getIntent().hasExtra(BUTTON_TEXT)) {
			String s = getIntent().getStringExtra(BUTTON_TEXT);
			buttonOk.setText(s);
			buttonOk.setVisibility(View.VISIBLE);
			buttonOk.setEnabled(false);
		}

		// FLOW hides pressure and most menu items, and PRESSURE hides flow, temperature and all
		// menu items. Any other value keeps the full view with every item enabled.
		if (getIntent().hasExtra(MEASURE)) {
			String s = getIntent().getStringExtra(MEASURE);
			// flow only
			if (s.equals(FLOW)) {
				textViewPressure.setVisibility(View.GONE);
				textViewPressureCapt.setVisibility(View.GONE);
				isSelectValveEnabled = false;
				isChangePresettingEnabled = false;
				isSelectMediumEnabled = true;
				isSetDirectKvEnabled = false;
				isSetTemperatureEnabled = true;
			}

			if (s.equals(PRESSURE)) {
				textViewFlow.setVisibility(View.GONE);
				textViewFlowCapt.setVisibility(View.GONE);
				textViewTemperature.setVisibility(View.GONE);
				textViewTemperatureCapt.setVisibility(View.GONE);
				isSelectValveEnabled = false;
				isChangePresettingEnabled = false;
				isSelectMediumEnabled = false;
				isSetDirectKvEnabled = false;
				isSetTemperatureEnabled = false;
			}

		}

		// refresh all values and refresh text fields with them
		refreshTexts();
	}

	// refresh captions according to radio data
	public void refreshTexts()
	{
		// Called after each settings change, so the views always show radioT650's current values.
		textViewFlow.setText(radioT650.flowValueStr());
		textViewFlowCapt.setText(radioT650.flowCaptionStr());
		textViewPressure.setText(radioT650.pressureValueStr());
		textViewPressureCapt.setText(radioT650.pressureCaptionStr());
		textViewTemperature.setText(radioT650.temperatureValueStr());
		textViewTemperatureCapt.setText(radioT650.temperatureCaptionStr());
		textViewValve.setText(radioT650.valveDescriptionStr());
		textViewPresetting.setText(radioT650.presettingStr());
		textViewMedium.setText(radioT650.mediumStr());
	}

	// load configuration actual manufacturer, valve...
	public void loadConfig() 
	{
		SharedPreferences sp;
		// saveConfig writes to the same "preferences" file.
		sp = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		if (sp == null)
			return;

		String s;
		// manufacturer
		s = sp.getString("manufacturer",
				getString(R.string.default_manufacturer));
		// replace @ by space in the default valve
		String valveFile = sp.getString("valve",
				getString(R.string.default_valve).replace('@', ' '));
		// Without a saved valve, the default valve's '@' characters become spaces before use.
		radioT650.setManufacturerAndValve(s, valveFile);

		// load presetting
		float presetting = sp.getFloat("presetting", Valve.PRESETTING_DEFAULT);
		radioT650.setPresettingValue(presetting);

		// is direct Kv ?
		boolean isDirectKv = sp.getBoolean("is_direct_kv", false);
		radioT650.setIsDirectKv(isDirectKv);

		// direct Kv
		float directKv = sp.getFloat("direct_kv", Valve.DIRECT_KV_DEFAULT);
		radioT650.setDirectKv(directKv);

		// load pressure unit
		try {
			// Units are stored as strings. A value that does not parse throws, and the empty catch
			// keeps the unit radioT650 already has.
			s = sp.getString("pressure_unit", "2");
			int index = Integer.valueOf(s);
			radioT650.setPressureUnit(index);
		} catch (Exception e) {
		}

		// load flow unit
		try {
			s = sp.getString("flow_unit", "5");
			int index = Integer.valueOf(s);
			radioT650.setFlowUnit(index);
		} catch (Exception e) {
		}

		// load temperature unit
		try {
			s = sp.getString("temperature_unit", "0");
			int index = Integer.valueOf(s);
			radioT650.setTemperatureUnit(index);
		} catch (Exception e) {
		}

		// load selected medium
		try {
			s = sp.getString("medium", "0");
			int index = Integer.valueOf(s);
			radioT650.setMediumIndex(index);
		} catch (Exception e) {
		}

		// load concentration
		try {
			// saveConfig writes concentration and temperature with Double.toString, and
			// Float.valueOf reads them back, so "25.0" becomes 25.0f.
			s = sp.getString("concentration", "25");
			float conc = Float.valueOf(s);
			radioT650.setConcentrationValue(conc);
		} catch (Exception e) {
		}

		// load temperature
		try {
			s = sp.getString("temperature", "20");
			float temp = Float.valueOf(s);
			radioT650.setTemperatureValue(temp);
		} catch (Exception e) {
		}

		// load sound
		try {
			// saveConfig writes none of the unit keys and not SOUND, so this method only reads
			// them.
			isSound = sp.getBoolean(SOUND, true);
		} catch (Exception e) {
		}

	}

	// save configuration (manufacturer, valve...)
	public void saveConfig() 
	{
		SharedPreferences sp;
		SharedPreferences.Editor editor;

		sp = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		editor = sp.edit();
		if (editor == null)
			return;

		// manufacturer and valve
		editor.putString("manufacturer", radioT650.manufacturerStr());
		editor.putString("valve", radioT650.valveFileStr());
		// The presetting is narrowed to float here and read back with getFloat in loadConfig.
		editor.putFloat("presetting", (float) radioT650.presettingValue());
		editor.putBoolean("is_direct_kv", radioT650.isDirectKv());
		editor.putFloat("direct_kv", (float) radioT650.directKv());
		// The medium index is stored as a string, matching the Integer.valueOf parse in
		// loadConfig.
		editor.putString("medium", Integer.toString(radioT650.mediumIndex()));
		editor.putString("concentration",
				Double.toString(radioT650.concentrationValue()));
		editor.putString("temperature",
				Double.toString(radioT650.temperatureValue()));

		// commit() writes the preferences synchronously before onPause returns.
		editor.commit();
	}

	// ======================= button click ==============

	// button BT
	public void clickOnConnect(View view) {
		BTConnect();
	}

	// button select valve
	public void cmSelectValve(View view) {

		Bundle bundle = new Bundle();
		Intent callSelectValveIntent = new Intent(this, SelectValveAct.class);

		bundle.putString("manufacturer", radioT650.manufacturerStr());
		bundle.putString("valve_name", radioT650.valveName());
		bundle.putString("valve_file_str", radioT650.valveFileStr());

		callSelectValveIntent.putExtras(bundle);

		// The selected valve comes back in onActivityResult as MESSAGE_GO_SELECT_VALVE, under
		// "manufacturer" and "valve_file_str".
		startActivityForResult(callSelectValveIntent, MESSAGE_GO_SELECT_VALVE);

	}

	// button change presetting
	public void cmChangePresetting(View view) {

		Bundle bundle = new Bundle();
		Intent callIntent = new Intent(this, ChangePresettingAct.class);

		// Sends the current value and the valve's allowed range; the result is read under
		// "presetting".
		bundle.putDouble("presetting", radioT650.presettingValue());
		bundle.putDouble("min_presetting", radioT650.minPresettingValue());
		bundle.putDouble("max_presetting", radioT650.maxPresettingValue());
		bundle.putString("manufacturer", radioT650.manufacturerStr());
		bundle.putString("valve", radioT650.valveName());

		callIntent.putExtras(bundle);

		startActivityForResult(callIntent, MESSAGE_GO_CHANGE_PRESETTING);

	}

	// button select medium and medium properties
	public void cmSelectMedium(View view) {

		Bundle bundle = new Bundle();
		Intent callIntent = new Intent(this, SelectMediumAct.class);
		bundle.putDouble("concentration", radioT650.concentrationValue());
		bundle.putInt("medium_index", radioT650.mediumIndex());
		callIntent.putExtras(bundle);

		startActivityForResult(callIntent, MESSAGE_GO_SELECT_MEDIUM);

	}

	// button operation with direct Kv setting
	public void cmSetDirectKv(View view) {

		Bundle bundle = new Bundle();
		Intent callIntent = new Intent(this, SetDirectKvAct.class);

		// The new value is read back under "kv", and the current value is kept if that extra is
		// missing.
		bundle.putDouble("kv", radioT650.directKv());

		callIntent.putExtras(bundle); // put data into intent

		startActivityForResult(callIntent, MESSAGE_GO_SET_DIRECT_KV);

	}

	// button operation with temperature setting
	public void cmSetTemperature(View view) {

		Bundle bundle = new Bundle();
		Intent callIntent = new Intent(this, SetTemperatureAct.class);

		bundle.putDouble("temperature", radioT650.temperatureValue());
		// The unit index goes out under "temperature_Index", and only "temperature" is read back.
		bundle.putInt("temperature_Index", radioT650.temperatureUnit());

		callIntent.putExtras(bundle); // put data into intent

		startActivityForResult(callIntent, MESSAGE_GO_SET_TEMPERATURE);
	}

	// button OK
	public void cmOk(View view) {
		// The caller receives the valve choice and the last values held by radioT650 under the
		// MANUFACTURER, VALVE_FILE, PRESETTING, PRESSURE and FLOW keys, plus "temperature".
		Intent sendIntent = new Intent();
		sendIntent.putExtra(MANUFACTURER, radioT650.manufacturerStr());
		sendIntent.putExtra(VALVE_FILE, radioT650.valveFileStr());
		sendIntent.putExtra(PRESETTING, radioT650.presettingValue());
		sendIntent.putExtra(PRESSURE, radioT650.pressureValue());
		sendIntent.putExtra(FLOW, radioT650.flowValue());

		sendIntent.putExtra("temperature", radioT650.temperatureValue());

		// The result must be set before finish() for the caller to receive it.
		setResult(RESULT_OK, sendIntent);
		finish();
	}

	public void cmInfo(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// valveFlowMessage returns a string resource id, which getString resolves.
		builder.setMessage(getString(radioT650.valveFlowMessage()));
		builder.setTitle(getString(R.string.info));
		builder.setCancelable(true);
		builder.setIcon(R.drawable.info);
		builder.setPositiveButton(getString(R.string.ok), null);
		AlertDialog alert = builder.create();
		alert.show();

	}

	public void cmSenzorZeroSetting(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.sensor_zero_setting1));
		builder.setTitle(getString(R.string.sensor_zero_setting));
		builder.setCancelable(true);
		builder.setIcon(R.drawable.knoflik_a64); // icon
		// From OK on, every timer tick sends 0x14 until a matching reply 12 arrives. Cancelling
		// leaves the state unchanged.
		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// the timer sends the zero setting command from now on
						state = STATE_ZERO;
					}
				});

		AlertDialog alert = builder.create();
		alert.show();

	}

	// zero set -2
	private void cmSenzorZeroSettingNext() {
		// Measuring resumes on the next tick before the second dialog is shown.
		state = STATE_MEASURE;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.sensor_zero_setting2));
		builder.setTitle(getString(R.string.sensor_zero_setting));
		builder.setCancelable(true);
		builder.setIcon(R.drawable.knoflik_b64); // icon
		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						cmSenzorZeroSettingFinal();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();

	}

	private void cmSenzorZeroSettingFinal() {
		// zero set -3
	}

	// ========================= timer =====================

	public String savedCaption = "";

	// timer - sends a command every 2 s
	private Handler mHandler1s = new Handler();

	/**
	 * Re-posts itself every 2000 ms whether or not a device is connected, so only onStop ends the
	 * chain.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			if (bluetoothT650 != null)
				if (bluetoothT650.getState() == BluetoothT650.STATE_CONNECTED) { // connected
					sendCommand(); // refresh
				}

			mHandler1s.postDelayed(mUpdateTimeTask, 2000);

		}
	};

	// ======================== handler ==================

	// The Handler that gets information back from the BluetoothT650
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the thread that created the handler, so the view updates below happen there.
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				switch (msg.arg1) {
				// sendMeasure, sendSensorZeroSetting and the timer all test for STATE_CONNECTED.
				case BluetoothT650.STATE_CONNECTED:
					textViewStatus.setText(R.string.title_connected_to);
					// connectedDeviceName is filled in by MESSAGE_DEVICE_NAME, and stays null if
					// that message has not arrived yet.
					textViewStatus.append("\n" + connectedDeviceName);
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
			case MESSAGE_READ: {
				byte[] buffer = (byte[]) msg.obj;
				// Replies with other command numbers still reset countSendings below, but are not
				// decoded.
				int cmd = msg.arg1;
				if (cmd == 12)
					readReply12(buffer);
				if (cmd == 129)
					readReply129(buffer);
				// validni reply, reset countera zkouseni
				countSendings = 0;
				break;
			}
			case MESSAGE_DEVICE_NAME:
				// save the connected device's name
				connectedDeviceName = msg.getData().getString(DEVICE_NAME);
				break;
			case MESSAGE_TOAST:
				// Uses the application context.
				Toast.makeText(getApplicationContext(),
						msg.getData().getString(TOAST), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

}
