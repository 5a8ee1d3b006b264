/*
 * Stand-in for the BMS, a device that can't be had here: a battery management system with a
 * Microchip MLDP Bluetooth LE module, played on Robolectric's Bluetooth shadows. It holds a battery
 * state and a configuration that its user sets, advertises itself under its name to each scan the
 * app starts, serves the MLDP service and data characteristic on connectGatt, and answers what the
 * app writes, as a device would, later and in notifications of at most 20 bytes: "z+" with a
 * regular frame built from its state, "gcf+" with its configuration as a conf frame, and
 * "scf+<conf XML>" by taking each variable's value, then acknowledging. It stops answering once
 * disconnected, and can go away or be absent.
 *
 * host() does the host's part that Robolectric doesn't do by itself; run() lets time pass on the
 * main looper while the app's own threads run.
 */
package co.lanterel.android.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;

import co.lanterel.android.admin.classes.SnapshotManager;
import co.lanterel.android.admin.fragments.ConfBmsFragment;
import co.lanterel.android.lib.IonBluetoothLeManager;
import co.lanterel.android.lib.ble.MldpBluetoothService;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.Robolectric;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BmsStandIn {

    private static final UUID MLDP_SERVICE = UUID.fromString("00035b03-58e6-07dd-021a-08123a000300");
    private static final UUID MLDP_DATA = UUID.fromString("00035b03-58e6-07dd-021a-08123a000301");
    private static final UUID NOTIFICATION_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PACKET_SIZE = 20;
    private static final long PACKET_DELAY_MS = 10;

    // The battery state
    public String name;
    public String address;
    public int[] cellVoltages = {};         // mV
    public boolean[] balancing = {};
    public float current, soc, soh, sop;
    public int[] temperatures = {};         // tenths of a degree
    public int[] temperatureMasks = {};     // external sensors of each group, each followed by one internal
    public int[] errors = new int[14];      // 0 clear, 1 entering, 2 error, 3 leaving
    public boolean precharge, discharge, charge, fan;
    public int d1c, maxCurrent, maxVoltage, minVoltage, maxTemp, minTemp;
    public float eqCycle;
    public String revision = "";
    // The configuration: id -> {type, value}
    public final Map<Integer, String[]> conf = new LinkedHashMap<>();

    public boolean present = true;
    public final List<String> commands = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic data;
    private boolean connected;
    private String received = "";
    private long lastPacketDue;

    public BmsStandIn(String name, String address) {
        this.name = name;
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::serve);
        advertise.run();
    }

    /** The host's part: Bluetooth on, permissions granted, the BLE service created and bound, a fresh process's statics, animations off. */
    public static void host(Application app) throws ReflectiveOperationException {
        ValueAnimator.setDurationScale(0f);
        Field instance = IonBluetoothLeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        IonBluetoothLeManager.mldpCharacteristicsFound = false;
        SnapshotManager.lastRtDate = 0;
        ConfBmsFragment.getSetConf = 0;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        MldpBluetoothService service = Robolectric.buildService(MldpBluetoothService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MldpBluetoothService.class), service.onBind(null));
    }

    /** Lets ms milliseconds pass, on the main looper and for the app's threads alike. */
    public static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The BMS goes away: the link drops and it advertises no more. */
    public void goAway() {
        present = false;
        if (connected) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (present && adapter != null) {
                for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
                    callback.onLeScan(device, -60, new byte[0]);
                }
            }
            handler.postDelayed(this, 100);
        }
    };

    private void serve(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(MLDP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = new BluetoothGattCharacteristic(MLDP_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        data.addDescriptor(new BluetoothGattDescriptor(NOTIFICATION_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        service.addCharacteristic(data);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(data);
        appCallback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                connected = newState == BluetoothProfile.STATE_CONNECTED;
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                appCallback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                receive(new String(characteristic.getValue(), StandardCharsets.ISO_8859_1));
                appCallback.onCharacteristicWrite(g, characteristic, status);
            }
        });
        if (present) {
            handler.postDelayed(() -> shadowOf(gatt).notifyConnection(address), 50);
        }
    }

    private void receive(String packet) {
        received += packet;
        while (!received.isEmpty()) {
            if (received.startsWith("z+")) {
                take(2);
                send(regularFrame());
            } else if (received.startsWith("gcf+")) {
                take(4);
                send(confFrame());
            } else if (received.startsWith("scf+") && received.contains("</BMSparam>")) {
                int end = received.indexOf("</BMSparam>") + "</BMSparam>".length();
                String xml = received.substring(4, end);
                take(end);
                send(setConf(xml) + "??");
            } else if (received.startsWith("scf+")) {
                return; // the rest of the conf file is still on its way
            } else {
                received = ""; // not a command this BMS knows
            }
        }
    }

    private void take(int length) {
        commands.add(received.substring(0, length));
        received = received.substring(length).trim();
    }

    private String setConf(String xml) {
        try {
            NodeList variables = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("variable");
            for (int i = 0; i < variables.getLength(); i++) {
                Element variable = (Element) variables.item(i);
                int id = Integer.parseInt(variable.getAttribute("id"));
                if (conf.containsKey(id)) {
                    conf.get(id)[1] = variable.getAttribute("value");
                }
            }
            return "OK";
        } catch (Exception e) {
            return "ERROR";
        }
    }

    private String regularFrame() {
        StringBuilder frame = new StringBuilder();
        block(frame, 9, d1c + " " + maxCurrent + " " + maxVoltage + " " + minVoltage + " " + maxTemp + " " + minTemp + " " + cellVoltages.length + " " + eqCycle + " " + revision);
        StringBuilder voltages = new StringBuilder("0");
        for (int v : cellVoltages) {
            voltages.append(' ').append(v);
        }
        block(frame, 1, voltages.toString());
        StringBuilder flags = new StringBuilder();
        for (boolean b : balancing) {
            flags.append(b ? '1' : '0');
        }
        block(frame, 2, flags.toString());
        block(frame, 3, String.valueOf(current));
        block(frame, 4, String.valueOf(soc));
        block(frame, 5, String.valueOf(soh));
        StringBuilder temps = new StringBuilder();
        for (int t : temperatures) {
            temps.append(temps.length() > 0 ? " " : "").append(t);
        }
        block(frame, 6, temps.toString());
        StringBuilder levels = new StringBuilder();
        for (int e : errors) {
            levels.append(e);
        }
        block(frame, 22, levels.toString());
        block(frame, 23, (precharge ? "1" : "0") + (discharge ? "1" : "0") + (charge ? "1" : "0") + (fan ? "1" : "0"));
        block(frame, 26, String.valueOf(sop));
        StringBuilder masks = new StringBuilder();
        for (int m : temperatureMasks) {
            masks.append(masks.length() > 0 ? ";" : "").append(m);
        }
        block(frame, 28, masks.toString());
        return frame + "??";
    }

    // A block: its payload, its id as one character, and three characters the app skips
    private static void block(StringBuilder frame, int id, String payload) {
        frame.append(frame.length() > 0 ? "?" : "").append(payload).append((char) id).append("000");
    }

    private String confFrame() {
        StringBuilder frame = new StringBuilder();
        for (Map.Entry<Integer, String[]> variable : conf.entrySet()) {
            frame.append(frame.length() > 0 ? "*" : "").append(variable.getKey()).append('#').append(variable.getValue()[0]).append('#').append(variable.getValue()[1]);
        }
        return frame + "??";
    }

    // Notifies the text in packets of at most 20 bytes, each a little later, while still connected
    private void send(String text) {
        long now = android.os.SystemClock.uptimeMillis();
        lastPacketDue = Math.max(lastPacketDue, now);
        for (int i = 0; i < text.length(); i += PACKET_SIZE) {
            byte[] packet = text.substring(i, Math.min(text.length(), i + PACKET_SIZE)).getBytes(StandardCharsets.ISO_8859_1);
            lastPacketDue += PACKET_DELAY_MS;
            handler.postAtTime(() -> {
                if (connected) {
                    data.setValue(packet);
                    appCallback.onCharacteristicChanged(gatt, data, packet);
                }
            }, lastPacketDue);
        }
    }
}
