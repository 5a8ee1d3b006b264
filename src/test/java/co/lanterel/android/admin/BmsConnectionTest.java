package co.lanterel.android.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.lanterel.android.lib.IonBluetoothLeManager;
import co.lanterel.android.lib.ble.MldpBluetoothService;
import co.lanterel.android.lib.data.model.Battery;
import co.lanterel.android.standin.BmsStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

public class BmsConnectionTest extends AppOnBms {

    @Test
    public void connectsToTheBmsByNameAndShowsItsData() throws Exception {
        MainActivity activity = connect();

        assertEquals("z+", bms.commands.get(0));
        assertEquals(bms.name, battery().name);
        assertEquals(bms.address, battery().bluetoothMacAddress);
        BmsStandIn.run(1500);
        assertEquals("78", ((TextView) activity.findViewById(R.id.textViewSoc)).getText().toString());
        assertEquals(bms.address, ((TextView) activity.findViewById(R.id.textViewSerialNumber)).getText().toString());

        bms.goAway();
        until(() -> !main.get().isConnected);
    }

    @Test
    public void connectErrorsAreShownAsTheManagerWordsThem() throws Exception {
        start("");
        until(() -> "Bluetooth name is empty.".equals(ShadowToast.getTextOfLatestToast()));

        bms.present = false;
        reopen();
        start(bms.name);
        until(() -> ("No device found matching " + bms.name).equals(ShadowToast.getTextOfLatestToast()));

        bms.present = true;
        reopen();
        start(bms.name);
        BmsStandIn.run(100);
        shadowOf(main.get()).clickMenuItem(R.id.action_connect);
        until(() -> "Cannot connect : already connecting to a device.".equals(ShadowToast.getTextOfLatestToast()));
        until(() -> main.get().isConnected);

        // the BLE service never binds
        reopen();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MldpBluetoothService.class));
        start(bms.name);
        until(() -> ("Cannot connect to " + bms.name).equals(ShadowToast.getTextOfLatestToast()));

        reopen();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start(bms.name);
        until(() -> "Bluetooth is not enabled.".equals(ShadowToast.getTextOfLatestToast()));

        reopen();
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start(bms.name);
        until(() -> "This device has no Bluetooth.".equals(ShadowToast.getTextOfLatestToast()));
    }

    // The app closed, to open again as a new process
    private void reopen() throws Exception {
        close();
        BmsStandIn.host(app);
    }

    @Test
    public void everyBlockOfAFrameLandsInTheBattery() throws Exception {
        connect();
        Battery battery = battery();

        assertEquals(100, battery.d1c);
        assertEquals(150, battery.maxCurrent);
        assertEquals(4200, battery.maxVoltage);
        assertEquals(2800, battery.minVoltage);
        assertEquals(55, battery.maxTemp);
        assertEquals(-10, battery.minTemp);
        assertEquals(42.5f, battery.eqCycle, 0);
        assertEquals("2.3", battery.bmsSoftwareRevision);
        assertEquals(8, battery.cells.size());
        assertEquals(3721, battery.getCellByName(3).voltage);
        assertEquals(29652, battery.totalVoltage);
        assertTrue(battery.getCellByName(3).isBalancing);
        assertFalse(battery.getCellByName(2).isBalancing);
        assertEquals(12.5f, battery.current, 0);
        assertEquals(12.5f * 29.652f, battery.power, 0.01);
        assertEquals(78, battery.soc, 0);
        assertEquals(96, battery.soh, 0);
        assertEquals(88, battery.sop, 0);
        assertEquals(5, battery.temperatures.size());
        assertEquals(30.2f, battery.temperatures.get(2).temperature, 0.001);
        assertEquals("Sensor 3 - BMS Internal", battery.temperatures.get(2).title);
        assertEquals("Sensor 4", battery.temperatures.get(3).title);
        assertEquals(14, battery.errors.size());
        assertEquals(1, (int) battery.errors.get(2));
        assertFalse(battery.isPrechargeRelayActive);
        assertTrue(battery.isDischargeRelayActive && battery.isChargeRelayActive);
        assertFalse(battery.isFanActive);

        // a new cell count rebuilds the cells; the next z+ brings it
        bms.cellVoltages = new int[]{3600, 3610, 3620};
        bms.balancing = new boolean[3];
        until(() -> battery().cells.size() == 3 && battery().totalVoltage == 10830);
    }

    @Test
    public void blocksThatDoNotFitTheCellCountAreLeftOut() throws Exception {
        IonBluetoothLeManager manager = IonBluetoothLeManager.getInstance();
        manager.init(app);
        manager.bluetoothTreatRegularMessage("0 0 0 0 0 0 2\t000?3 3700 3700\u0001000?101\u0002000??");
        assertEquals(2, manager.connectedBattery.cells.size());
        assertEquals(-1, manager.connectedBattery.getCellByName(0).voltage);
        assertFalse(manager.connectedBattery.valuesReceived[1]);
        assertFalse(manager.connectedBattery.valuesReceived[2]);
        assertFalse(manager.connectedBattery.getCellByName(0).isBalancing);
    }

    @Test
    public void dashboardShowsTheBatteryInTheChosenUnits() throws Exception {
        MainActivity activity = connect();
        BmsStandIn.run(1000);
        assertEquals("12.5", text(activity, R.id.textViewPower));
        assertEquals("A", text(activity, R.id.textViewUnitPower));
        assertEquals("96", text(activity, R.id.textViewHealth));
        assertEquals("88", text(activity, R.id.textViewBoost));
        assertEquals("29.7 V", text(activity, R.id.textViewVolt));
        assertEquals("23.1", text(activity, R.id.textViewTemp));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewWarning).getVisibility());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("power_unit", "W").putString("temperature_unit", "°F").apply();
        BmsStandIn.run(1000);
        assertEquals("371", text(activity, R.id.textViewPower));
        assertEquals("W", text(activity, R.id.textViewUnitPower));
        assertEquals("74", text(activity, R.id.textViewTemp));

        bms.errors[2] = 0;
        until(() -> activity.findViewById(R.id.imageViewWarning).getVisibility() == View.GONE);
    }

    @Test
    public void warningClickOpensTheInfosPage() throws Exception {
        MainActivity activity = connect();
        assertEquals(3, activity.mViewPager.getAdapter().getCount());
        BmsStandIn.run(500);
        activity.findViewById(R.id.imageViewWarning).performClick();
        assertEquals(1, activity.mViewPager.getCurrentItem());
    }

    @Test
    public void infosLongPressesSortCellsAndChooseTheActiveSensor() throws Exception {
        MainActivity activity = connect();
        ListView cells = activity.findViewById(R.id.listViewCells);
        ListView sensors = activity.findViewById(R.id.listViewTemperatures);

        String[] firstCells = {"Cell 5", "Cell 4", "Cell 1"}; // up, down, none
        for (String first : firstCells) {
            cells.getOnItemLongClickListener().onItemLongClick(cells, null, 0, 0);
            until(() -> battery().cells.get(0).title.equals(first));
        }

        sensors.getOnItemLongClickListener().onItemLongClick(sensors, null, 1, 1);
        assertFalse(battery().temperatures.get(0).active);
        assertTrue(battery().temperatures.get(1).active);
        until(() -> text(activity, R.id.textViewTemp).equals("24.5"));
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
