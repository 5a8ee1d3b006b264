/*
 * A client binds, takes the service from LocalBinder, checks the radio, scans, then connects by
 * address; results come back later through leScanCallback and gattCallback. Once connected,
 * service discovery looks for the MLDP data characteristic, turns on its notifications and sets
 * IonBluetoothLeManager.mldpCharacteristicsFound. Outgoing text is cut into packets kept in
 * writeQueue and sent one at a time, with each write callback releasing the next. writeQueue and
 * writing are shared between callers and Bluetooth callbacks and change only under the service's
 * monitor; a disconnect clears them along with mldpDataCharacteristic.
 */
package co.lanterel.android.lib.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import co.lanterel.android.lib.IonBluetoothLeManager;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * Bound service on Android's Bluetooth LE API for a Microchip MLDP module: it scans, connects and
 * exchanges text over the MLDP data characteristic. What it sees is sent with sendBroadcast as the
 * ACTION_BLE_* actions IonBluetoothLeManager registers for.
 */
public class MldpBluetoothService extends Service {

    public static final String ACTION_BLE_SCAN_RESULT = "com.microchip.mldpterminal3.ACTION_BLE_SCAN_RESULT";
    public static final String ACTION_BLE_REQ_ENABLE_BT = "com.microchip.mldpterminal3.ACTION_BLE_REQ_ENABLE_BT";
    public static final String ACTION_BLE_CONNECTED = "com.microchip.mldpterminal3.ACTION_BLE_CONNECTED";
    public static final String ACTION_BLE_DISCONNECTED = "com.microchip.mldpterminal3.ACTION_BLE_DISCONNECTED";
    public static final String ACTION_BLE_DATA_RECEIVED = "com.microchip.mldpterminal3.ACTION_BLE_DATA_RECEIVED";

    private static final UUID MLDP_PRIVATE_SERVICE = UUID.fromString("00035b03-58e6-07dd-021a-08123a000300");
    private static final UUID MLDP_DATA_PRIVATE_CHAR = UUID.fromString("00035b03-58e6-07dd-021a-08123a000301");
    /**
     * Descriptor written with ENABLE_NOTIFICATION_VALUE so that the module's changes reach
     * onCharacteristicChanged.
     */
    private static final UUID CHARACTERISTIC_NOTIFICATION_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // A BLE write carries at most 20 bytes; longer text is written in packets, one at a time
    private static final int MAX_PACKET_SIZE = 20;

    private final IBinder binder = new LocalBinder();
    /**
     * Null on a device without Bluetooth; isBluetoothRadioEnabled is the one method here that
     * checks for that, so it comes before scanStart, scanStop or connect.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    /**
     * Set once discovery finds the data characteristic and reset on disconnect; writeNext sends
     * nothing while it is null.
     */
    private BluetoothGattCharacteristic mldpDataCharacteristic;
    private final Queue<String> writeQueue = new LinkedList<>();
    /**
     * True while one packet waits for onCharacteristicWrite; while it is set, a new writeMLDP only
     * queues.
     */
    private boolean writing = false;

    public class LocalBinder extends Binder {
        public MldpBluetoothService getService() {
            return MldpBluetoothService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean isBluetoothRadioEnabled() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            return true;
        }
        // A false answer also broadcasts ACTION_BLE_REQ_ENABLE_BT, so listeners learn of it too.
        sendBroadcast(new Intent(ACTION_BLE_REQ_ENABLE_BT));
        return false;
    }

    public void scanStart() {
        bluetoothAdapter.startLeScan(leScanCallback);
    }

    public void scanStop() {
        bluetoothAdapter.stopLeScan(leScanCallback);
    }

    public boolean connect(String address) {
        // getRemoteDevice throws IllegalArgumentException on a malformed address; the connection's
        // outcome comes later through gattCallback, so true only means a GATT client was created.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        return bluetoothGatt != null;
    }

    public void disconnect() {
        if (bluetoothGatt != null) {
            // Only requests the disconnect; state is reset when gattCallback reports
            // STATE_DISCONNECTED.
            bluetoothGatt.disconnect();
        }
    }

    public synchronized void writeMLDP(String message) {
        // Split by char count: a 45-char message gives packets of 20, 20 and 5 (0-19, 20-39,
        // 40-44); an empty message adds nothing.
        for (int i = 0; i < message.length(); i += MAX_PACKET_SIZE) {
            writeQueue.add(message.substring(i, Math.min(message.length(), i + MAX_PACKET_SIZE)));
        }
        if (!writing) {
            writeNext();
        }
    }

    // The next packet goes once the previous one is written (onCharacteristicWrite)
    private synchronized void writeNext() {
        String packet = writeQueue.poll();
        // Writing ends when the queue is empty or no characteristic is known yet.
        writing = packet != null && mldpDataCharacteristic != null;
        if (writing) {
            mldpDataCharacteristic.setValue(packet);
            // A refused write brings no callback, so writing is cleared here; the packets left in
            // the queue go out with the next writeMLDP.
            if (!bluetoothGatt.writeCharacteristic(mldpDataCharacteristic)) {
                writing = false;
            }
        }
    }

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // One broadcast per advertisement seen, repeats included; the name may be null.
            Intent intent = new Intent(ACTION_BLE_SCAN_RESULT);
            intent.putExtra("BLE_SERVICE_DEVICE_ADDRESS", device.getAddress());
            intent.putExtra("BLE_SERVICE_DEVICE_NAME", device.getName());
            sendBroadcast(intent);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent(ACTION_BLE_CONNECTED));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                IonBluetoothLeManager.mldpCharacteristicsFound = false;
                // Cleared under the same monitor as writeMLDP and writeNext, so no write runs
                // against a half-reset state.
                synchronized (MldpBluetoothService.this) {
                    mldpDataCharacteristic = null;
                    writeQueue.clear();
                    writing = false;
                }
                gatt.close();
                // Broadcast after the reset, so a listener reacting to it sees no characteristic
                // and an empty queue.
                sendBroadcast(new Intent(ACTION_BLE_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(MLDP_PRIVATE_SERVICE);
            BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(MLDP_DATA_PRIVATE_CHAR);
            // Without the MLDP service or its data characteristic, nothing is enabled and
            // mldpCharacteristicsFound keeps its value.
            if (characteristic != null) {
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_NOTIFICATION_CONFIG);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
                mldpDataCharacteristic = characteristic;
                IonBluetoothLeManager.mldpCharacteristicsFound = true;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The status is not looked at: the next packet follows whether or not this one went
            // through.
            writeNext();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent(ACTION_BLE_DATA_RECEIVED);
            // The whole value from offset 0 is sent as a string, one broadcast per notification,
            // with no joining of pieces here.
            intent.putExtra("BLE_SERVICE_DATA", characteristic.getStringValue(0));
            sendBroadcast(intent);
        }
    };
}
