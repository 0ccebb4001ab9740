/*
 * Lets the user pick a nearby Bluetooth LE device for the caller. onCreate starts a scan whose
 * callback adds each new device to the list. A tap stops the scan and finishes with that device's
 * address, and onDestroy stops any scan still running.
 */
package cz.peltetix.android.T650;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for Bluetooth LE devices and lists them by name and address; a tap returns the chosen
 * address under EXTRA_DEVICE_ADDRESS. Back returns no result.
 */
public class DeviceListActivity extends Activity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    /**
     * Addresses are kept in the order their rows were added, so a row's position indexes its
     * address here.
     */
    private final List<String> addresses = new ArrayList<>();
    private ArrayAdapter<String> devicesAdapter;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // A device can be reported many times during a scan; only its first result adds a row.
            if (addresses.contains(device.getAddress()))
                return;
            addresses.add(device.getAddress());
            String name = device.getName();
            // A device with no name is listed under a placeholder text, with its address on a
            // second line.
            devicesAdapter.add((name == null ? getString(R.string.unknown_device) : name) + "\n" + device.getAddress());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        devicesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listDevices = findViewById(R.id.listDevices);
        listDevices.setAdapter(devicesAdapter);
        listDevices.setOnItemClickListener((parent, view, position, id) -> {
            stopScan();
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
            setResult(RESULT_OK, intent);
            finish();
        });

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, or with Bluetooth switched off, no scan starts and the list stays
        // empty.
        if (adapter != null && adapter.isEnabled())
            scanner = adapter.getBluetoothLeScanner();
        if (scanner != null)
            scanner.startScan(scanCallback);
    }

    private void stopScan() {
        if (scanner != null)
            scanner.stopScan(scanCallback);
        // Clearing scanner makes a second stopScan do nothing, such as the one in onDestroy after
        // a tap.
        scanner = null;
    }

    @Override
    public void onDestroy() {
        stopScan();
        super.onDestroy();
    }
}
