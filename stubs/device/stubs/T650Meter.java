/*
 * Stand-in for the T650 differential-pressure meter, a Bluetooth LE device that cannot be had on
 * these machines. It is not the meter: it plays it on Robolectric's Bluetooth shadows so that the
 * app's own link (BluetoothT650, Fix12, RadioT650) runs against it. It advertises (a scan result
 * with its name and address to every running scan), accepts the GATT connection with the u-blox serial service and its
 * FIFO and credit characteristics, answers credits, and answers each command frame: command 33
 * with an acknowledgement and the data block built from the values its caller sets, command 20
 * (zero setting) and any other with an acknowledgement. Replies go out as notifications of at
 * most 20 bytes, posted to the main looper.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class T650Meter {
    public static final String NAME = "T650";
    public static final String ADDRESS = "D0:65:00:00:06:50";
    static final UUID SERVICE = UUID.fromString("2456E1B9-26E2-8F83-E744-F34F01E9D701");
    static final UUID FIFO = UUID.fromString("2456E1B9-26E2-8F83-E744-F34F01E9D703");
    public static final UUID CREDIT = UUID.fromString("2456E1B9-26E2-8F83-E744-F34F01E9D704");
    static final UUID NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int CHUNK = 20;
    static final long ADVERTISING_MS = 200;

    /** What the meter measures and reports; the caller sets them. */
    public double pressurePa = 10000;
    public double temperatureC = 20;
    public int batteryMv = 3000;
    public int status = 0;
    public long serial = 650001;
    /** The next data block goes out with a damaged CRC. */
    public boolean damageNextBlock = false;
    /** Codes of the well-formed commands received, oldest first. */
    public final List<Integer> commands = new ArrayList<>();

    public BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Switches the phone's Bluetooth on and makes the meter visible to a scan.
     */
    public static T650Meter install() {
        T650Meter meter = new T650Meter();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        meter.device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(meter.device).setName(NAME);
        shadowOf(meter.device).setGattConnectionInterceptor(meter::connected);
        meter.advertise(adapter.getBluetoothLeScanner(), new ScanResult(meter.device, null, -50, 0));
        return meter;
    }

    /**
     * Every ADVERTISING_MS each running scan hears the meter.
     */
    private void advertise(BluetoothLeScanner scanner, ScanResult result) {
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        handler.postDelayed(() -> advertise(scanner, result), ADVERTISING_MS);
    }

    static BluetoothGattCharacteristic characteristic(UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(NOTIFICATION_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    private void connected(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic fifo = characteristic(FIFO);
        BluetoothGattCharacteristic credit = characteristic(CREDIT);
        service.addCharacteristic(fifo);
        service.addCharacteristic(credit);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(fifo);
        shadow.allowCharacteristicNotification(credit);
        // The app's callback hears all; the meter hears what the app writes.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] data = c.getValue().clone();
                if (c.getUuid().equals(CREDIT)) {
                    // credits granted: answered with the meter's own, 0xFF
                    if (data.length > 0 && data[0] != (byte) 0xFF)
                        notify(g, credit, new byte[]{(byte) 0xFF});
                } else if (c.getUuid().equals(FIFO)) {
                    byte[] reply = answer(data);
                    for (int i = 0; i < reply.length; i += CHUNK)
                        notify(g, fifo, Arrays.copyOfRange(reply, i, Math.min(reply.length, i + CHUNK)));
                }
            }

            void notify(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
                handler.post(() -> {
                    c.setValue(value);
                    app.onCharacteristicChanged(g, c);
                });
            }
        });
    }

    /**
     * The meter's reply to one command frame; nothing to a damaged one.
     */
    public byte[] answer(byte[] frame) {
        if (frame.length != 12 || frame[0] != 0x54 || frame[1] != 12 || crc(frame, 10) != u16(frame, 10))
            return new byte[0];
        int code = frame[3] & 0xFF;
        commands.add(code);
        byte[] ack = Arrays.copyOf(frame, 12);
        Arrays.fill(ack, 4, 10, (byte) 0);
        put16(ack, 10, crc(ack, 10));
        if (code != 33)
            return ack;
        byte[] block = new byte[52];
        block[0] = 0x01;
        put32(block, 1, (int) Math.round(pressurePa * 10));
        put16(block, 5, (int) Math.round(temperatureC * 100));
        block[7] = (byte) status;
        put16(block, 8, batteryMv);
        put32(block, 10, (int) serial);
        block[14] = 1;
        block[15] = 0;
        put16(block, 50, crc(block, 50));
        if (damageNextBlock) {
            block[51] ^= 0x5A;
            damageNextBlock = false;
        }
        byte[] reply = Arrays.copyOf(ack, 64);
        System.arraycopy(block, 0, reply, 12, 52);
        return reply;
    }

    /** CRC-16 CCITT, start 0xFFFF, as the T650 sends it. */
    static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int b = 0; b < 8; b++)
                crc = (crc & 0x8000) != 0 ? (crc << 1 ^ 0x1021) & 0xFFFF : crc << 1 & 0xFFFF;
        }
        return crc;
    }

    static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    static void put16(byte[] b, int i, int v) {
        b[i] = (byte) v;
        b[i + 1] = (byte) (v >> 8);
    }

    static void put32(byte[] b, int i, int v) {
        put16(b, i, v);
        put16(b, i + 2, v >> 16);
    }
}
