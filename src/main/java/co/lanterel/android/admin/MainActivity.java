/*
 * Main screen of the app: it pages a dashboard, an infos page and a BMS configuration page, and
 * ties them to the Bluetooth link run by IonBluetoothLeManager. onCreate builds the pages and
 * stores the device's Android id and snapshot folder in static fields. It asks for GPS fixes when
 * location permission is granted, then registers bleReceiver before starting the manager's service
 * and connecting with the saved Bluetooth name. bleReceiver turns each manager broadcast into a
 * change of isConnected, a snapshot write, an update of confBmsFragment or a toast, and onDestroy
 * undoes the service, receiver and location steps.
 */
package co.lanterel.android.admin;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import co.lanterel.android.admin.classes.GlobalBattery;
import co.lanterel.android.admin.classes.SnapshotManager;
import co.lanterel.android.admin.fragments.ConfBmsFragment;
import co.lanterel.android.admin.fragments.DashboardFragment;
import co.lanterel.android.admin.fragments.InfosFragment;
import co.lanterel.android.lib.IonBluetoothLeManager;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    /**
     * Key in the default shared preferences for the BMS Bluetooth name that connect() passes to
     * the manager; the welcome wizard writes it.
     */
    public static final String BLUETOOTH_NAME_PREFERENCE = "bluetooth_name";

    // Seconds between two writes of the real time snapshot
    public static int SavedTimerFrequency = 10;
    /**
     * Latest GPS fix from locationListener; it stays null until the first fix, and stays null for
     * good when the location permission is not granted.
     */
    public static Location currentLocation;
    public static String DEVICE_ANDROID_ID = "";
    public static String SNAPSHOT_PATH_FILE = "";

    /**
     * Set only by bleReceiver: true after a connected event and false after a disconnected one.
     */
    public boolean isConnected = false;

    public ViewPager mViewPager;
    public SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * The order fixes the page positions: 0 dashboard, 1 infos, 2 configuration.
     */
    public ArrayList<Fragment> fragmentsList = new ArrayList<>();
    /**
     * Kept in a field because bleReceiver drives its progress bar, buttons and displayed
     * configuration directly.
     */
    public ConfBmsFragment confBmsFragment = new ConfBmsFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fragmentsList.add(new DashboardFragment());
        fragmentsList.add(new InfosFragment());
        fragmentsList.add(confBmsFragment);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), fragmentsList);
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // With three pages, a limit of 2 keeps every page's fragment alive from any position, so
        // confBmsFragment's views stay reachable while another page shows.
        mViewPager.setOffscreenPageLimit(2);

        DEVICE_ANDROID_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        SNAPSHOT_PATH_FILE = getExternalFilesDir("snapshots").getPath();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // At most one update per 60000 ms (one minute), with a minimum distance of 0, so any
            // move qualifies.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0, locationListener);
        }

        // Registered before the manager starts and connects, so the receiver is already listening
        // for whatever that connect broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(bleReceiver, new IntentFilter(IonBluetoothLeManager.BROADCAST_RECEIVER_ION_BLE_FILTER));
        IonBluetoothLeManager.getInstance().init(this);
        IonBluetoothLeManager.getInstance().startService();
        connect();
    }

    @Override
    protected void onResume() {
        // The cast holds only if the manifest's application class is GlobalBattery.
        super.onResume();
        ((GlobalBattery) getApplication()).activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((GlobalBattery) getApplication()).activityPaused();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IonBluetoothLeManager.getInstance().stopService();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bleReceiver);
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Connect rereads the saved name, so a name changed in settings applies at once;
        // disconnect leaves isConnected to the receiver's disconnected event.
        switch (item.getItemId()) {
            case R.id.action_connect:
                connect();
                return true;
            case R.id.action_disconnect:
                IonBluetoothLeManager.getInstance().disconnect();
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void connect() {
        // An unset preference yields an empty name, which still goes to the manager.
        String name = PreferenceManager.getDefaultSharedPreferences(this).getString(BLUETOOTH_NAME_PREFERENCE, "");
        IonBluetoothLeManager.getInstance().connect(name);
    }

    /**
     * Shows the manager's own text when the extra holds some, else plainMessage; for example, an
     * empty extra for a missing device gives "No device found.".
     */
    private void showMessage(Intent intent, String extra, String plainMessage) {
        String message = intent.getStringExtra(extra);
        Toast.makeText(this, message.isEmpty() ? plainMessage : message, Toast.LENGTH_LONG).show();
    }

    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extras are checked in a fixed order and only the first present one is handled; any
            // exception is printed and dropped, so that event is lost but the receiver keeps
            // working.
            try {
                if (intent.hasExtra(IonBluetoothLeManager.EXTRA_BLE_CONNECTED)) {
                    isConnected = true;
                } else if (intent.hasExtra(IonBluetoothLeManager.EXTRA_BLE_DISCONNECTED)) {
                    isConnected = false;
                    // The end snapshot records the battery as it was last received.
                    SnapshotManager.WriteEndSnapshot(context, IonBluetoothLeManager.getInstance().connectedBattery);
                } else if (intent.hasExtra(IonBluetoothLeManager.EXTRA_BLE_BATTERY_UPDATED)) {
                    SnapshotManager.UpdateSnapshotsData(context, IonBluetoothLeManager.getInstance().connectedBattery);
                } else if (intent.hasExtra(IonBluetoothLeManager.EXTRA_BLE_CHUNK_RECEIVED)) {
                    // Each received chunk advances the progress bar by one, but only while
                    // ConfBmsFragment.getSetConf is non-zero.
                    if (ConfBmsFragment.getSetConf != 0)
                        confBmsFragment.progressBarLoading.incrementProgressBy(1);
                } else if (intent.hasExtra(IonBluetoothLeManager.EXTRA_BLE_CONF_RECEIVED)) {
                    if (ConfBmsFragment.getSetConf == ConfBmsFragment.SET_CONF) {
                        // The BMS took the conf: get it again to show the values it now holds
                        confBmsFragment.buttonGet.performClick();
                    } else {
                        // In any other case, such as a plain get, the raw configuration text is
                        // stored before it is displayed.
                        confBmsFragment.rawConf = intent.getStringExtra(IonBluetoothLeManager.EXTRA_BLE_CONF_RECEIVED);
                        confBmsFragment.displayConfBluetooth();
                    }
                } else if (intent.hasExtra(IonBluetoothLeManager.EXTRA_BLE_CONNECTION_FAILED)) {
                    showMessage(intent, IonBluetoothLeManager.EXTRA_BLE_CONNECTION_FAILED, "Connection failed.");
                } else if (intent.hasExtra(IonBluetoothLeManager.EXTRA_BLE_DEVICE_NOT_FOUND)) {
                    showMessage(intent, IonBluetoothLeManager.EXTRA_BLE_DEVICE_NOT_FOUND, "No device found.");
                } else if (intent.hasExtra(IonBluetoothLeManager.EXTRA_BLE_NOT_ENABLED)) {
                    showMessage(intent, IonBluetoothLeManager.EXTRA_BLE_NOT_ENABLED, "Bluetooth is not enabled.");
                } else if (intent.hasExtra(IonBluetoothLeManager.EXTRA_BLE_NO_MODULE)) {
                    showMessage(intent, IonBluetoothLeManager.EXTRA_BLE_NO_MODULE, "This device has no Bluetooth.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Only the fix is kept; the provider and status callbacks do nothing.
            currentLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };
}
