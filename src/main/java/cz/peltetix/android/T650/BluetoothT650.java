/*
 * Manages a Bluetooth LE link to the device with one chosen address, over a GATT service that
 * carries a FIFO characteristic and a credit characteristic. go() clears the receive buffer and
 * scans for up to 25 s, and connectToDevice() opens GATT once a scan result's address matches. The
 * GATT callback then discovers services, enables credit notifications, enables FIFO notifications
 * 250 ms later, and after another 250 ms writes a credit byte. FIFO notifications are appended to
 * a 1024-byte buffer, and set byte totals (12, 64, 120, 132) post slices of it to the caller's
 * Handler. Credit notifications set the connection state, which is reported to that Handler only
 * when it changes.
 */
package cz.peltetix.android.T650;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BluetoothT650 {
    private static final String TAG = "BluetoothT650";

    private static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Service under which every FIFO and credit lookup here is done; it must have been discovered
     * before any write, read or notification setup.
     */
    private static final UUID SERVICE_UBLOX_SPP = UUID.fromString("2456E1B9-26E2-8F83-E744-F34F01E9D701");

    /**
     * Carries data both ways: write() sends to it, and its notifications are appended to
     * bufferResponseBle.
     */
    private static final UUID CHARACTERISTIC_UBLOX_FIFO =
            UUID.fromString("2456E1B9-26E2-8F83-E744-F34F01E9D703");

    /**
     * Receives CMD_CONNECT from start(), CMD_DISCONNECT from stop(), and one byte after setup and
     * after each FIFO packet; a notified value of 255 means connected.
     */
    private static final UUID CHARACTERISTIC_UBLOX_CREDIT =
            UUID.fromString("2456E1B9-26E2-8F83-E744-F34F01E9D704");

    private static final UUID SERVICE_GENERIC_ACCESS =
            UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");

    private static final UUID SERVICE_GENERIC_ATTRIBUTE =
            UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");

    private static final UUID SERVICE_IMMEDIATE_ALERT =
            UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");

    private static final UUID CHARACTERISTIC_DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_APPEARANCE = UUID.fromString("00002a01-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_PERIPHERAL_PRIVACY_FLAG = UUID.fromString("00002a02-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_PERIPHERAL_PREFERRED_CONNECTION_PARAMETERS = UUID.fromString("00002a04-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_SERVICE_CHANGED = UUID.fromString("00002a05-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_ALERT_LEVEL = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");

    /**
     * Assigned by connectToDevice() and again in onServicesDiscovered(), and cleared only by
     * close(); connectToDevice() connects only while this is null, so close() must run before a
     * new connection.
     */
    private BluetoothGatt mGatt = null;
    private static final long SCAN_PERIOD = 25 * 1000; //ms

    /**
     * Both Handlers are built without a Looper argument, so they bind to the constructing thread's
     * Looper; mHandlerRunDelayed paces the 250 ms setup chain and mHandler runs the scan timeout.
     */
    private final Handler mHandlerRunDelayed = new Handler();
    private final Handler mHandler = new Handler();

    /**
     * Empty until go(address) sets it, and no real device address equals it, so connectToDevice()
     * ignores every result until then.
     */
    private String bluetoothAddress = "";

    /**
     * Caller's Handler; it receives MESSAGE_STATE_CHANGE, MESSAGE_DEVICE_NAME, MESSAGE_READ,
     * MESSAGE_READ_EXTRA and MESSAGE_TOAST messages.
     */
    private Handler handler = null;
    private int state = STATE_NONE;

    /**
     * Position counts bytes received since the last clear; it is cleared by go(), by
     * resetBufferBle(), and by onCharacteristicChanged() once the total passes 141.
     */
    private ByteBuffer bufferResponseBle = ByteBuffer.allocate(1024);

    private boolean isScanning = false;
    private ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
    private List<ScanFilter> filters = new ArrayList<>();

    /**
     * One-byte commands written to the credit characteristic.
     */
    private final byte[] CMD_CONNECT = new byte[] {0x01};
    private final byte[] CMD_DISCONNECT = new byte[] {(byte) 0xFF};


    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0;
    /**
     * These values reach the Handler as arg1 of MESSAGE_STATE_CHANGE; DISCONNECTED is 4 and
     * CONNECTED is 3.
     */
    public static final int STATE_SCANNING = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_DISCONNECTED = 4;
    public static final int STATE_CONNECTED = 3;

    /**
     * Create a new instance of Bluetooth Connectivity lib
     *
     * @param context      used for permission checks and the GATT connection
     * @param handler      recipient of bundle with data received from T650
     */
    public BluetoothT650(final Context context, final Handler handler ) {
        // No Bluetooth work happens here; scanning starts only with go().
        state = STATE_NONE;
        this.handler = handler;
        this.context = context;
        discoveringGatt = false;
    }

    /**
     * Clears the buffer after a 70 ms pause, sets the target address, then starts a scan that
     * stops itself after SCAN_PERIOD.
     */
    void go(String bluetoothAddress) {
        flushBufferBle();
        this.bluetoothAddress = bluetoothAddress;
        doDiscovery();
    }

    /**
     * Reuses the address from an earlier go(address), or the empty default if none was given.
     */
    void go() {
        flushBufferBle();
        doDiscovery();
    }

    /**
     * Start device discover with the BluetoothAdapter
     */
    private void doDiscovery () {
        // The timeout is posted before the scan starts; if the scan has already stopped,
        // stopScan() finds isScanning false and does nothing.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan();
            }
        }, SCAN_PERIOD);

        startScan();
    }

    /**
     * Every result goes to connectToDevice(), which does the address match, stops the scan and
     * connects.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.i("callbackType", String.valueOf(callbackType));
            Log.i("result", result.toString());
            BluetoothDevice btDevice = result.getDevice();
            connectToDevice(btDevice);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results are only logged, so a connection is made only from onScanResult().
            for (ScanResult sr : results) {
                Log.i("ScanResult - Results", sr.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e("Scan Failed", "Error Code: " + errorCode);
        }
    };

    private void startScan() {
        // On API 31 and later without BLUETOOTH_SCAN, it returns silently, leaving isScanning and
        // the state unchanged.
        if (Build.VERSION.SDK_INT >= 31 && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Log.d(TAG, "startScan, isScanning = " + isScanning);

        // Stops a running scan first, so the same callback is not registered twice.
        if (isScanning) {
            mLEScanner.stopScan(mScanCallback);
        }

        ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
        filterBuilder.setDeviceAddress(bluetoothAddress);
        // The scan is started with an empty filter list, so every advertiser is reported and
        // matching the address is left to connectToDevice().
        filters.clear();
        // A fresh scanner is fetched on each start; stopScan() uses this field, so it only calls
        // the scanner after startScan() has set it.
        mLEScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        mLEScanner.startScan(filters, settings, mScanCallback);

        synchronized (BluetoothT650.this) {
            isScanning = true;
        }
    }

    private void stopScan() {
        if (Build.VERSION.SDK_INT >= 31 && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Log.d(TAG, "stopScan, isScanning = " + isScanning);

        // The check and the reset of the flag share one lock, so the timeout and connectToDevice()
        // calling this together stop the scanner only once.
        synchronized (BluetoothT650.this) {
            if (isScanning) {
                mLEScanner.stopScan(mScanCallback);
                isScanning = false;
            }
        }
    }

    /**
     * Writes CMD_CONNECT; the state becomes STATE_CONNECTED only when a credit notification of 255
     * comes back.
     */
    public void start() {
        Log.d(TAG, "START, STATE = " + state);
        writeCharacteristicCreditConnect();
    }

    /**
     * Blocks the calling thread for 250 ms after the disconnect command, then sets STATE_NONE,
     * which posts a state change if the state differed.
     */
    public void stop() {
        Log.d(TAG, "STOP, STATE = " + state);
        writeCharacteristicCreditDisconnect();
        SystemClock.sleep(250);
        setState(STATE_NONE);
    }

    /**
     * Keeps mGatt, so close() is still needed before a reconnect; resetting discoveringGatt lets
     * the next STATE_CONNECTED event start service discovery again.
     */
    public void disconnect () {
        if (Build.VERSION.SDK_INT >= 31 && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Log.d(TAG, "DISCONNECT, STATE = " + state);
        if (mGatt != null) {
            SystemClock.sleep(250);
            mGatt.disconnect();
            SystemClock.sleep(250);
        }
        discoveringGatt = false;
    }

    /**
     * Releasing and nulling mGatt lets connectToDevice() open a new connection.
     */
    public void close() {
        if (Build.VERSION.SDK_INT >= 31 && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Log.d(TAG, "CLOSE, STATE = " + state);
        if (mGatt != null) {
            SystemClock.sleep(100);
            mGatt.close();
            SystemClock.sleep(100);
            mGatt = null;
        }
    }

    /**
     * Sleeps 70 ms before clearing; when called from onCharacteristicChanged() the lock is already
     * held, which Java's reentrant monitors allow, and the sleep delays that callback thread.
     */
    public void flushBufferBle() {
        SystemClock.sleep(70);
        synchronized (BluetoothT650.this) {
            bufferResponseBle.clear();
        }
    }

    /**
     * Clears at once, without flushBufferBle()'s pause.
     */
    public synchronized void resetBufferBle() {
        bufferResponseBle.clear();
    }

    private BluetoothLeScanner mLEScanner;

    public boolean writeCharacteristicCredit(byte[] data) {
        return writeCharacteristic(mGatt, SERVICE_UBLOX_SPP, CHARACTERISTIC_UBLOX_CREDIT, data);
    }

    public void writeCharacteristicCreditConnect() {
        boolean status = writeCharacteristicCredit(CMD_CONNECT);
        Log.d(TAG, "WRITE CHARACTERISTIC CREDIT CONNECT = " + status);
    }

    public void writeCharacteristicCreditDisconnect() {
        boolean status = writeCharacteristicCredit(CMD_DISCONNECT);
        Log.d(TAG, "WRITE CHARACTERISTIC CREDIT DISCONNECT = " + status);
    }

    public void write(byte[] data) {
        boolean status = writeCharacteristic(mGatt, SERVICE_UBLOX_SPP, CHARACTERISTIC_UBLOX_FIFO, data);
        Log.d(TAG, "FIFO = " + bytesToHex(data));
        Log.d(TAG, "WRITE CHARACTERISTIC FIFO = " + status);
    }

    /**
     * Sends the first length bytes; if length exceeds data.length, Arrays.copyOf pads with zeros,
     * e.g. 3 bytes with length 5 sends the 3 bytes then two zero bytes.
     */
    public void write(byte[] data, int length) {
        boolean status = writeCharacteristic(mGatt, SERVICE_UBLOX_SPP, CHARACTERISTIC_UBLOX_FIFO, Arrays.copyOf(data, length));
        Log.d(TAG, "FIFO = " + bytesToHex(Arrays.copyOf(data, length)));
        Log.d(TAG, "WRITE CHARACTERISTIC FIFO = " + status);
    }

    /**
     * Returns false only when BLUETOOTH_CONNECT is missing; otherwise it returns
     * gatt.writeCharacteristic's result, which tells whether the write was queued, not whether it
     * finished. It needs a non-null gatt on which the service has been discovered.
     */
    private boolean writeCharacteristic (BluetoothGatt gatt, UUID serviceUUID, UUID characteristicUUID, byte[] data) {
        if (Build.VERSION.SDK_INT >= 31 && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        BluetoothGattCharacteristic gc = gatt.getService(serviceUUID).getCharacteristic(characteristicUUID);
        gc.setValue(data);
        return gatt.writeCharacteristic(gc);
    }

    public boolean readCharacteristic (BluetoothGatt gatt, UUID serviceUUID, UUID characteristicUUID) {
        if (Build.VERSION.SDK_INT >= 31 && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        BluetoothGattCharacteristic gc = gatt.getService(serviceUUID).getCharacteristic(characteristicUUID);
        // Logs the locally cached value from the last read or notification before asking for a new
        // read.
        Log.i(TAG, "value = " + (gc.getValue() == null ? "" : bytesToHex(gc.getValue())));
        return gatt.readCharacteristic(gc);
    }

    /**
     * Enables or disables notifications locally, then writes the descriptor (0x0000 when
     * disabling); the setup chain spaces these writes 250 ms apart, since Android GATT processes
     * one pending operation at a time.
     */
    public boolean setCharacteristicNotification (BluetoothGatt gatt, UUID serviceUUID, UUID characteristicUUID, boolean enabled) {
        if (Build.VERSION.SDK_INT >= 31 && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        BluetoothGattCharacteristic gc = gatt.getService(serviceUUID).getCharacteristic(characteristicUUID);

        gatt.setCharacteristicNotification(gc, enabled);
        BluetoothGattDescriptor descriptor = gc.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : new byte[] { 0x00, 0x00 });

        return gatt.writeDescriptor(descriptor);
    }

    final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                // Written to the credit characteristic after setup and after every FIFO packet.
                private final byte[] CMD_FIX12_TEST_LEN = {0x01};

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    // Locks the callback object itself, not the outer instance that guards the
                    // buffer and state.
                    synchronized (this) {
                        Log.i("onConnectionStateChange", "Status: " + status);
                        switch (newState) {
                            case BluetoothProfile.STATE_CONNECTED:
                                synchronized (this) {
                                    Log.i(TAG, "Gatt Callback: STATE_CONNECTED");
                                    // Discovery runs once per connection; repeated CONNECTED
                                    // events are ignored until disconnect() resets the flag.
                                    if (!discoveringGatt) {
                                        discoveringGatt = true;
                                        if (Build.VERSION.SDK_INT >= 31 && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                            // This break leaves the switch with discoveringGatt
                                            // already true, so discovery is skipped until
                                            // disconnect() resets it.
                                            break;
                                        }
                                        gatt.discoverServices();
                                    }
                                }
                                break;
                            case BluetoothProfile.STATE_DISCONNECTED:
                                Log.e(TAG, "Gatt Callback: STATE_DISCONNECTED");
                                break;
                            default:
                                Log.e(TAG, "Gatt Callback: STATE_OTHER");
                        }
                    }
                }

                void showToast(String text) {
                    Message msg = handler.obtainMessage(MeasureAct.MESSAGE_TOAST);
                    Bundle bundle = new Bundle();
                    bundle.putString(MeasureAct.TOAST, text);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {

                    mGatt = gatt;

                    // Starts the setup chain: credit notifications now, FIFO notifications after
                    // 250 ms, then a credit byte after another 250 ms.
                    setCharacteristicNotification(gatt, SERVICE_UBLOX_SPP, CHARACTERISTIC_UBLOX_CREDIT, true);

                    mHandlerRunDelayed.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setFIFONotification();
                        }
                    }, 250);
                }

                public void setFIFONotification() {
                    setCharacteristicNotification(mGatt, SERVICE_UBLOX_SPP, CHARACTERISTIC_UBLOX_FIFO, true);

                    mHandlerRunDelayed.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            writeCharacteristicCreditTest();
                        }
                    }, 250);
                }

                public void writeCharacteristicCreditTest() {
                    writeCharacteristicCredit(CMD_FIX12_TEST_LEN);
                }

                public boolean writeCharacteristicFIFO(byte[] data) {
                    boolean status = writeCharacteristic(mGatt, SERVICE_UBLOX_SPP, CHARACTERISTIC_UBLOX_FIFO, data);
                    Log.d(TAG, "WRITE CHARACTERISTIC FIFO = " + status);
                    Log.d(TAG, "FIFO = " + bytesToHex(data));
                    return status;
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    synchronized (BluetoothT650.this) {

                        if (characteristic.getUuid().equals(CHARACTERISTIC_UBLOX_FIFO)) {
                            byte[] data = characteristic.getValue();

                            // The buffer is not cleared after a dispatch, so later packets build
                            // on earlier ones.
                            bufferResponseBle.put(data);

                            // A credit byte goes back after every FIFO packet, before the reply is
                            // checked.
                            writeCharacteristicCreditTest();

                            // Replies are dispatched by the number of bytes received so far
                            if (bufferResponseBle.position() == 12) {
                                readReply12();
                            }

                            if (bufferResponseBle.position() == 64) {
                                readReply12();
                                readReply52();
                            }

                            if (bufferResponseBle.position() == 132) {
                                readReply12();
                                readReplyX();
                            }

                            // Once the total passes 141 the buffer is cleared, so the next packet
                            // starts again at position 0.
                            if (bufferResponseBle.position() > 141) {
                                flushBufferBle();
                            }

                            if (bufferResponseBle.position() == 120) {
                                readReplyXrest();
                            }

                        }

                        if (characteristic.getUuid().equals(CHARACTERISTIC_UBLOX_CREDIT)) {
                            // Reads the first byte as unsigned: 0xFF gives 255 and
                            // STATE_CONNECTED, while any other value, e.g. 0x01, gives
                            // STATE_DISCONNECTED.
                            int credit = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                            Log.d(TAG, "CREDIT = " + credit);
                            if (credit == 255) {
                                setState(STATE_CONNECTED);
                            } else {
                                setState(STATE_DISCONNECTED);
                            }
                        }
                    }
                }
            };

    private Context context;
    private boolean discoveringGatt;

    protected final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Turns each byte into two uppercase hex digits, high nibble first; masking with 0xFF stops
     * sign extension, so byte -1 gives v = 255, then 255 >>> 4 = 15 and 255 & 0x0F = 15, giving
     * "FF".
     */
    public String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    // Set the current state bluetooth connection
    private synchronized void setState(int state) {
        // Posts a message only on a real change, with the new state as arg1 and -1 as arg2; the
        // field is stored either way.
        if (this.state != state) {
            // Send the state to the handler
            handler.obtainMessage(MeasureAct.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
        }
        this.state = state;
    }

    //Return the current connection state
    public synchronized int getState() {
        return state;
    }

    public synchronized void connect(BluetoothDevice device) {

    }

    /**
     * Posts MESSAGE_DEVICE_NAME for every matching scan result, even when already connected; it
     * stops the scan and connects only while mGatt is null.
     */
    public void connectToDevice(BluetoothDevice device) {
        if (device == null) return;

        if (!device.getAddress().equals(bluetoothAddress)) return;

        if (Build.VERSION.SDK_INT >= 31 && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Message msg = handler.obtainMessage(MeasureAct.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(MeasureAct.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        handler.sendMessage(msg);

        // Connect to BT LE SPP device
        if (mGatt == null) {
            Log.d(TAG, device.getName() + " " + device.getAddress());
            stopScan();
            // autoConnect is false, which asks for a direct connection; gattCallback then drives
            // discovery and notification setup.
            mGatt = device.connectGatt(context, false, gattCallback);
            mGatt.connect();
        }
    }

    private void readReply12() {
        // These helpers read the backing array directly, whatever the position, and hand the
        // Handler a copy of the slice.
        byte[] data = Arrays.copyOf(bufferResponseBle.array(), 12);
        Message msg = handler.obtainMessage(MeasureAct.MESSAGE_READ, 12, -1, data);
        msg.sendToTarget();
    }

    private void readReply52() {
        // Bytes 12-63, the 52 that follow the 12-byte reply.
        byte[] data = Arrays.copyOfRange(bufferResponseBle.array(), 12, 64);
        Message msg = handler.obtainMessage(MeasureAct.MESSAGE_READ, 52, -1, data);
        msg.sendToTarget();
    }

    private void readReplyX() {
        // Bytes 12-131, sent with MESSAGE_READ_EXTRA from MainAct and not from MeasureAct.
        byte[] data = Arrays.copyOfRange(bufferResponseBle.array(), 12, 132);
        Message msg = handler.obtainMessage(MainAct.MESSAGE_READ_EXTRA, 120, -1, data);
        msg.sendToTarget();
    }

    private void readReplyXrest() {
        // The first 120 bytes, sent when the total is exactly 120.
        byte[] data = Arrays.copyOfRange(bufferResponseBle.array(), 0, 120);

        Message msg = handler.obtainMessage(MeasureAct.MESSAGE_READ, 120, -1, data);
        msg.sendToTarget();
    }

}
