package co.lanterel.android.lib.ble;

/**
 * A Bluetooth LE device seen by a scan.
 */
public class BleDevice {

    private final String address;
    private final String name;

    public BleDevice(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }
}
