/*
 * Manages one Bluetooth Low Energy link to a battery management system and turns its text frames
 * into the fields of a shared Battery object. startService binds MldpBluetoothService and
 * registers bleServiceReceiver. connect then runs a background thread that waits for the binding,
 * scans, matches a device by exact name, connects and schedules the first request.
 * bleServiceReceiver appends incoming data to bluetoothStream until a frame containing "??"
 * arrives, parses it with bluetoothTreatRegularMessage and writes the next command at once, while
 * the sendMessage runnable re-sends the regular command if no data arrives for a second. Results
 * go out as local broadcasts on BROADCAST_RECEIVER_ION_BLE_FILTER, keyed by the EXTRA_BLE_*
 * constants.
 */
package co.lanterel.android.lib;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import co.lanterel.android.lib.ble.BleDevice;
import co.lanterel.android.lib.ble.MldpBluetoothService;
import co.lanterel.android.lib.data.model.Battery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Singleton reached through getInstance, with state shared by the caller's thread, the connection,
 * stop and disconnect threads, the handlers' looper and the broadcast receiver. init must run
 * before startService or connect, because context and connectedBattery stay null until then.
 */
public class IonBluetoothLeManager {

    private static final String TAG = "IonBluetoothLeManager";

    // List of all io actions
    public static final String EXTRA_BLE_CONNECTING = "co.lanterel.android.lib.EXTRA_BLE_CONNECTING";
    /**
     * Each of these strings is the extra key of an intent sent by sendMessageToBroadcastReceiver,
     * so listeners tell events apart by which key is present. The key's value carries a text
     * detail, which is empty for most events, and for EXTRA_BLE_CONF_RECEIVED it is the whole
     * received stream.
     */
    public static final String EXTRA_BLE_CONNECTED = "co.lanterel.android.lib.EXTRA_BLE_CONNECTED";
    public static final String EXTRA_BLE_CONNECTION_FAILED = "co.lanterel.android.lib.EXTRA_BLE_CONNECTION_FAILED";
    public static final String EXTRA_BLE_DEVICE_NOT_FOUND = "co.lanterel.android.lib.EXTRA_BLE_DEVICE_NOT_FOUND";
    public static final String EXTRA_BLE_DISCONNECTED = "co.lanterel.android.lib.EXTRA_BLE_DISCONNECTED";
    public static final String EXTRA_BLE_NOT_ENABLED = "co.lanterel.android.lib.EXTRA_BLE_NOT_ENABLED";
    public static final String EXTRA_BLE_NO_MODULE = "co.lanterel.android.lib.EXTRA_BLE_NO_MODULE";
    public static final String EXTRA_BLE_BATTERY_UPDATED = "co.lanterel.android.lib.EXTRA_BLE_BATTERY_UPDATED";
    public static final String EXTRA_BLE_CHUNK_RECEIVED = "co.lanterel.android.lib.EXTRA_BLE_CHUNK_RECEIVED";
    public static final String EXTRA_BLE_CONF_RECEIVED = "co.lanterel.android.lib.EXTRA_BLE_CONF_RECEIVED";

    /**
     * Values for bmsCommunicationMode and bmsActualCommunicationMode, which decide which command
     * is written after each complete frame.
     */
    public static final int COMMUNICATION_REGULAR = 0;
    public static final int COMMUNICATION_GET_CONF = 1;
    public static final int COMMUNICATION_SET_CONF = 2;

    /**
     * Command prefixes written with writeMLDP. The set-conf command is followed directly by
     * confFileToSet, and the regular command is also the one the sendMessage runnable repeats.
     */
    public static final String GET_CONF_COMMAND = "gcf+";
    public static final String SET_CONF_COMMAND = "scf+";
    public static final String REGULAR_MESSAGE_COMMAND = "z+";

    /**
     * Intent action of every local broadcast this class sends, so one IntentFilter on this action
     * receives all EXTRA_BLE_* events.
     */
    public static final String BROADCAST_RECEIVER_ION_BLE_FILTER = "co.lanterel.android.lib.BROADCAST_RECEIVER_ION_BLE_FILTER";

    /**
     * Scan length in milliseconds, after which stopScan ends the scan that scanStart began.
     */
    public static final long SCAN_TIME = 1000;

    /**
     * Number of 500 ms waits the connection thread allows for the service binding, so 5 gives 2.5
     * s. It is not final, so callers can change it before connect.
     */
    public static int CONNECTION_TIMEOUT_LIMIT = 5;
    /**
     * Milliseconds connectWithAddress allows before abortConnection drops an attempt that is still
     * CONNECTING.
     */
    public static final long CONNECT_TIME = 10000;
    private Context context;
    /**
     * Bound service instance, set in onServiceConnected and cleared in onServiceDisconnected, so
     * it is null before binding completes.
     */
    private MldpBluetoothService bleService;
    /**
     * True from scanStart until scanStop. The connection thread polls it to know when the scan
     * result list is complete.
     */
    private boolean isScanning;
    /**
     * Both handlers are created in startService on the calling thread's looper, so stopScan,
     * sendMessage and abortConnection all run on that thread.
     */
    private Handler scanStopHandler;
    private Handler connectTimeoutHandler;
    /**
     * Counts binding waits in the connection thread. It is also forced to CONNECTION_TIMEOUT_LIMIT
     * when a device is not found or cannot be connected.
     */
    private int connectionTimeoutCounter;

    /**
     * Mode of the command last written to the device, which decides how the next "??" frame is
     * handled. bmsCommunicationMode below is the mode callers request for the next command.
     */
    private int bmsActualCommunicationMode = COMMUNICATION_REGULAR;
    public int bmsCommunicationMode = COMMUNICATION_REGULAR;
    /**
     * Configuration text sent after the set-conf prefix when bmsCommunicationMode is
     * COMMUNICATION_SET_CONF.
     */
    public String confFileToSet = "";

    /**
     * Set only by bleServiceConnection. The connection thread, sendMessage and the end-of-frame
     * branch check it before using bleService.
     */
    private boolean isBluetoothServiceConnected = false;

    /**
     * Current link state, written from several threads and read by the receiver, the runnables and
     * connect to choose what to do next.
     */
    private BluetoothState bluetoothState = BluetoothState.STARTING;
    /**
     * Loop guard for every wait in the connection thread. stopService and disconnect clear it so
     * the thread leaves its waits early.
     */
    private boolean runConnectionThread = false;
    /**
     * Volatile because stopService's background thread clears it while startService spins on it
     * from another thread.
     */
    private volatile boolean stoppingServiceFlag = false;

    /**
     * Filled by the scan-result branch of bleServiceReceiver and cleared by the connection thread
     * just before each scan, then searched by containsName.
     */
    private List<BleDevice> btDevices = new ArrayList<>();

    /**
     * Accumulates text chunks from the service until a frame marker "??" is present. It is then
     * parsed and reset to empty.
     */
    public String bluetoothStream = "";
    /**
     * True after a follow-up command is written and false once a frame ends. stopService and
     * disconnect wait on it for at most 20 × 50 ms = 1 s so a frame in progress can finish.
     */
    private Boolean bluetoothStreamChecker = false;
    /**
     * Number of consecutive regular commands sent by sendMessage without any reply. Each received
     * chunk resets it to 0, and at 5 the link is dropped.
     */
    private int bluetoothFailedPacketCounter = 0;

    /**
     * Battery model updated in place by the frame parser. connect resets it and stores the target
     * name and MAC address.
     */
    public Battery connectedBattery;


    /**
     * Static and only read here: the connection thread waits for it to become true before
     * scheduling the first message.
     */
    public static Boolean mldpCharacteristicsFound = false;
    private Boolean isCommunicating = true;

    private Thread connectionThread;

    private static IonBluetoothLeManager instance = null;

    private IonBluetoothLeManager() {
    }

    /**
     * Creates the instance on first call and returns the same one afterwards.
     */
    public static IonBluetoothLeManager getInstance() {
        if (instance == null) {
            instance = new IonBluetoothLeManager();
        }

        return instance;
    }

    public void init(Context c) {
        // Keeps the application context, so binding, receiver registration and local broadcasts
        // are not tied to the caller's component lifetime.
        context = c.getApplicationContext();

        connectedBattery = new Battery();
    }

    /**
     * Binds the BLE service and registers the receiver. If stopService is still running, it first
     * blocks the caller in 50 ms steps until that stop finishes, so the unbind and unregister of
     * the old session cannot hit the new one.
     */
    public void startService() {

        // Flag service is asked to stop
        while (stoppingServiceFlag) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Resets the flag here as well, so the flag is also false when the loop exited on an
        // interrupt.
        stoppingServiceFlag = false;

        // Without an adapter nothing is bound or registered, and stopService and disconnect return
        // early on the same check.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            try {
                Intent bleServiceIntent = new Intent(context, MldpBluetoothService.class);
                // BIND_AUTO_CREATE starts the service if needed. onServiceConnected later sets
                // bleService, which connect waits for.
                context.bindService(bleServiceIntent, bleServiceConnection, Context.BIND_AUTO_CREATE);

                // Handler() attaches to the looper of the calling thread. If that thread has no
                // looper this throws, the catch below swallows it, and the receiver is then never
                // registered.
                scanStopHandler = new Handler();
                connectTimeoutHandler = new Handler();


                // These are the actions bleServiceReceiver dispatches on: scan results, a request
                // to enable Bluetooth, connect and disconnect events, and data chunks.
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.microchip.mldpterminal3.ACTION_BLE_SCAN_RESULT");
                filter.addAction("com.microchip.mldpterminal3.ACTION_BLE_REQ_ENABLE_BT");
                filter.addAction("com.microchip.mldpterminal3.ACTION_BLE_CONNECTED");
                filter.addAction("com.microchip.mldpterminal3.ACTION_BLE_DISCONNECTED");
                filter.addAction("com.microchip.mldpterminal3.ACTION_BLE_DATA_RECEIVED");

                context.registerReceiver(bleServiceReceiver, filter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tears down the session on a background thread. It leaves the link DISCONNECTED, clears the
     * stream state, unregisters the receiver and unbinds the service, then clears
     * stoppingServiceFlag so a pending startService can go on.
     */
    public void stopService() {
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            return; // startService started nothing
        }
        stoppingServiceFlag = true;

        // Running on its own thread keeps the waits and sleeps below off the caller's thread.
        Thread stopThread = new Thread() {
            public void run() {
                try {
                    // Disconnect bluetooth
                    bluetoothState = BluetoothState.DISCONNECTING;
                    // Removing both runnables first stops the periodic resend and the connect
                    // timeout from acting on a link that is being closed.
                    connectTimeoutHandler.removeCallbacks(sendMessage);
                    connectTimeoutHandler.removeCallbacks(abortConnection);

                    int timeout = 0;
                    // Waits until the current frame completes or 1 s passes, whichever comes
                    // first.
                    while (bluetoothStreamChecker && timeout < 20) {
                        Thread.sleep(50);
                        timeout++;
                    }
                    Thread.sleep(100);
                    if (bleService != null) {
                        bleService.disconnect();
                    }
                    bluetoothState = BluetoothState.DISCONNECTED;
                    bluetoothStream = "";
                    bluetoothFailedPacketCounter = 0;

                    // Unregistering and unbinding happen only after disconnect, so the disconnect
                    // itself is still reported through the receiver while it is registered.
                    context.unregisterReceiver(bleServiceReceiver);
                    context.unbindService(bleServiceConnection);

                    stoppingServiceFlag = false;
                    Log.i(TAG, "IonBluetoothLeManager service stopped");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        stopThread.start();

        // Set on the caller's thread right away, so a running connection thread drops out of its
        // loops even before the stop thread finishes.
        runConnectionThread = false;
    }

    /**
     * Starts a connection thread unless the state is CONNECTED, CONNECTING or COMMUNICATING. The
     * first two answer with EXTRA_BLE_CONNECTION_FAILED; a COMMUNICATING link gets no broadcast at
     * all.
     */
    public void connect(String name) {

        if(bluetoothState == BluetoothState.CONNECTED || bluetoothState == BluetoothState.CONNECTING || bluetoothState == BluetoothState.COMMUNICATING){
            if(bluetoothState == BluetoothState.CONNECTED){
                sendMessageToBroadcastReceiver(IonBluetoothLeManager.EXTRA_BLE_CONNECTION_FAILED, "Cannot connect : already connected to a device.");
            }
            else if(bluetoothState == BluetoothState.CONNECTING){
                sendMessageToBroadcastReceiver(IonBluetoothLeManager.EXTRA_BLE_CONNECTION_FAILED, "Cannot connect : already connecting to a device.");
            }
        }
        else {
            // Clears the previous battery's data so values from an earlier device do not show
            // under the new name.
            connectedBattery.resetBat();
            connectedBattery.name = name;

            runConnectionThread = true;
            // All waiting happens on this thread. State changes that end the waits come from
            // bleServiceReceiver and the handler runnables.
            connectionThread = new Thread() {
                @Override
                public void run() {
                    try {
                        bluetoothState = BluetoothState.CONNECTING;
                        sendMessageToBroadcastReceiver(IonBluetoothLeManager.EXTRA_BLE_CONNECTING, "");
                        Log.i(TAG, "START CONNECTION BT");
                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (mBluetoothAdapter != null) {
                            if (mBluetoothAdapter.isEnabled()) {

                                connectionTimeoutCounter = 0;
                                if (!name.equals("")) {
                                    // Waits up to CONNECTION_TIMEOUT_LIMIT × 500 ms for
                                    // onServiceConnected; with the default 5 that is 2.5 s.
                                    while (!isBluetoothServiceConnected && connectionTimeoutCounter < CONNECTION_TIMEOUT_LIMIT && runConnectionThread) {
                                        Thread.sleep(500);
                                        connectionTimeoutCounter++;
                                        Log.i(TAG, "BLE SERVICE NOT CONNECTED, TRY " + connectionTimeoutCounter);
                                    }
                                    // With the default limit of 5, a counter that reached 5 means
                                    // the binding never arrived, so the else branch reports
                                    // failure.
                                    if (connectionTimeoutCounter < CONNECTION_TIMEOUT_LIMIT) {
                                        // Clearing before scanStart keeps devices from an earlier
                                        // scan from matching this name.
                                        btDevices.clear();
                                        Log.i(TAG, "BLE SERVICE CONNECTED");

                                        scanStart();
                                        if (runConnectionThread) {
                                            // The 500 ms pause covers the case where isScanning is
                                            // still false, for example when the radio is off and
                                            // scanStart only broadcast EXTRA_BLE_NOT_ENABLED.
                                            Thread.sleep(500);
                                        }
                                        // Runs until stopScan clears isScanning after SCAN_TIME,
                                        // so about one second of results is collected.
                                        while (isScanning && runConnectionThread) {
                                            Thread.sleep(100);
                                        }

                                        // Takes the first scanned device whose name equals the
                                        // requested name exactly. isBluetoothServiceConnected is
                                        // checked again because the binding may have been lost
                                        // during the scan.
                                        BleDevice deviceBT = containsName(btDevices, name);
                                        if (deviceBT != null && isBluetoothServiceConnected) {
                                            Log.i(TAG, "DEVICE FOUND");


                                            connectedBattery.bluetoothMacAddress = deviceBT.getAddress();
                                            if (runConnectionThread) {
                                                Thread.sleep(300);
                                            }
                                            // Sets CONNECTING and arms the 10 s abortConnection
                                            // timeout. The loop below then waits for the
                                            // receiver's connected action or the timeout to change
                                            // the state.
                                            connectWithAddress(deviceBT.getAddress());

                                            while (bluetoothState == BluetoothState.CONNECTING && runConnectionThread) {
                                                Thread.sleep(100);
                                                Log.i(TAG, "TRYING TO CONNECT");
                                            }
                                            // Any state other than CONNECTED here, such as
                                            // DISCONNECTED after abortConnection, is reported as a
                                            // connection failure.
                                            if (bluetoothState == BluetoothState.CONNECTED) {
                                                Log.i(TAG, "CONNECTED");

                                                // The first command is scheduled only once the
                                                // characteristics flag is set. The 500 ms delay then
                                                // hands control to sendMessage, which keeps polling
                                                // until data arrives.
                                                while (!mldpCharacteristicsFound && runConnectionThread) {
                                                    Thread.sleep(100);
                                                    Log.i(TAG, "TRYING TO FOUND MLDP CHARACTERITICS");
                                                }
                                                connectTimeoutHandler.postDelayed(sendMessage, 500);
                                                Log.d(TAG, "SENDING FIRST MESSAGE IN 500 MILLIS");
                                            } else {
                                                Log.d(TAG, "CANNOT CONNECT");
                                                sendMessageToBroadcastReceiver(IonBluetoothLeManager.EXTRA_BLE_CONNECTION_FAILED, "Cannot connect to " + name);
                                                // Drops the half-open link. The 1 s pause that
                                                // follows gives the service time before another
                                                // connect can start.
                                                bleService.disconnect();
                                                connectionTimeoutCounter = CONNECTION_TIMEOUT_LIMIT;
                                                if (runConnectionThread) {
                                                    Thread.sleep(1000);
                                                }
                                            }
                                        } else {
                                            Log.d(TAG, "NO DEVICE FOUND");
                                            // No scanned name matched, so the state goes back to
                                            // DISCONNECTED and a new connect call is accepted.
                                            sendMessageToBroadcastReceiver(IonBluetoothLeManager.EXTRA_BLE_DEVICE_NOT_FOUND, "No device found matching " + name);
                                            bluetoothState = BluetoothState.DISCONNECTED;
                                            connectionTimeoutCounter = CONNECTION_TIMEOUT_LIMIT;
                                        }
                                    } else {
                                        // Reached when the service binding did not arrive within
                                        // the allowed waits.
                                        sendMessageToBroadcastReceiver(IonBluetoothLeManager.EXTRA_BLE_CONNECTION_FAILED, "Cannot connect to " + name);
                                        bluetoothState = BluetoothState.DISCONNECTED;
                                    }
                                } else {
                                    // An empty name skips scanning entirely and is reported as
                                    // device not found.
                                    Log.d(TAG, "NO BT NAME ENTERED IN SETTINGS");
                                    sendMessageToBroadcastReceiver(IonBluetoothLeManager.EXTRA_BLE_DEVICE_NOT_FOUND, "Bluetooth name is empty.");
                                    bluetoothState = BluetoothState.DISCONNECTED;
                                }
                            } else {
                                sendMessageToBroadcastReceiver(IonBluetoothLeManager.EXTRA_BLE_NOT_ENABLED, "");
                                bluetoothState = BluetoothState.DISCONNECTED;
                            }
                        } else {
                            sendMessageToBroadcastReceiver(IonBluetoothLeManager.EXTRA_BLE_NO_MODULE, "");
                            bluetoothState = BluetoothState.DISCONNECTED;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };

            connectionThread.start();
        }
    }

    /**
     * Closes the link but keeps the binding and the receiver registered, so connect can be called
     * again without startService. The state stays DISCONNECTING here until the receiver's
     * disconnected action sets DISCONNECTED.
     */
    public void disconnect() {
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            return; // startService started nothing
        }

        Thread disconnectThread = new Thread() {
            public void run() {
                bluetoothState = BluetoothState.DISCONNECTING;
                connectTimeoutHandler.removeCallbacks(sendMessage);
                connectTimeoutHandler.removeCallbacks(abortConnection);

                int timeout = 0;
                // Same bounded wait as stopService: at most 20 × 50 ms for a frame in progress to
                // finish.
                while (bluetoothStreamChecker && timeout < 20) {
                    try {
                        Thread.sleep(50);
                        timeout++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (bleService != null) {
                    bleService.disconnect();
                }


                bluetoothStream = "";
                bluetoothFailedPacketCounter = 0;
                Log.i("PAUSE", "pause5");
            }
        };
        disconnectThread.start();

        runConnectionThread = false;
    }

    /**
     * These three writers assume bleService is bound; they are called from the end-of-frame branch
     * and sendMessage after isBluetoothServiceConnected checks.
     */
    public void sendRegularCommand() {
        bleService.writeMLDP(REGULAR_MESSAGE_COMMAND);
    }

    public void sendGetConfFileCommand() {
        bleService.writeMLDP(GET_CONF_COMMAND);
    }

    public void sendSetConfFileCommand() {
        bleService.writeMLDP(SET_CONF_COMMAND + confFileToSet);
    }

    /**
     * Arms the timeout before calling connect, so a connect call that never reports back still
     * ends in abortConnection. The boolean result is ignored by the only caller.
     */
    private boolean connectWithAddress(String deviceAddress) {

        bluetoothState = BluetoothState.CONNECTING;
        connectTimeoutHandler.postDelayed(abortConnection, CONNECT_TIME);
        return bleService.connect(deviceAddress);
    }

    /**
     * Starts a scan only if none is running and the radio is on. Otherwise it broadcasts
     * EXTRA_BLE_NOT_ENABLED and leaves isScanning false.
     */
    private void scanStart() {
        if (!isScanning) {
            if (bleService.isBluetoothRadioEnabled()) {

                isScanning = true;
                bleService.scanStart();

                // Time out the scan after SCAN_TIME milliseconds.
                scanStopHandler.postDelayed(stopScan, SCAN_TIME);
            } else {
                sendMessageToBroadcastReceiver(IonBluetoothLeManager.EXTRA_BLE_NOT_ENABLED, "");
            }
        }
    }

    /**
     * Safe to call twice, because only the first call while scanning reaches the service.
     */
    private void scanStop() {
        if (isScanning) {
            bleService.scanStop();
            isScanning = false;
        }
    }

    /**
     * Returns the first device whose non-null name equals name exactly, case-sensitively, or null
     * when none matches or the list is empty.
     */
    public static BleDevice containsName(final List<BleDevice> list, final String name) {

        for (BleDevice object : list) {
            if (object.getName() != null && object.getName().equals(name)) {
                return object;
            }
        }
        return null;
    }

    /**
     * Parses one complete frame into connectedBattery. The last character is dropped, the rest is
     * split on "?", and each block longer than 4 characters holds its data followed by four
     * characters, the first of which is the block id.
     */
    public void bluetoothTreatRegularMessage(String messageReceived) {

        // Removing the final character and splitting turns "A?B??" into "A?B?", and split then
        // gives ["A", "B"] because trailing empty strings are discarded. An empty messageReceived
        // would throw here, outside the try.
        String p2 = messageReceived.substring(0, messageReceived.length() - 1);
        String morceaux[] = p2.split("\\?");

        // Any parse error, such as a missing field or a non-numeric value, jumps to the catch. The
        // remaining blocks are skipped and EXTRA_BLE_BATTERY_UPDATED is not sent for this frame.
        try {

            for (int m = 0; m < morceaux.length; m++) {

                String bloc = morceaux[m];

                // Blocks of 4 characters or fewer have no room for data plus the trailer and are
                // ignored.
                if (bloc.length() > 4) {
                    // The id is the numeric value of the fourth character from the end. For the
                    // block "12.5" followed by a character of code 3 and three more characters,
                    // the length is 8, the id is 3, and the data left after the next line is
                    // "12.5".
                    int id = (byte) bloc.charAt(bloc.length() - 4);
                    bloc = bloc.substring(0, bloc.length() - 4);

                    //parse messages
                    switch (id) {
                        case 1:

                            // Format is a count followed by the voltages, for example "4 3.61 3.70
                            // 3.65 3.68". That gives cellNumber 4 and four voltage strings, which
                            // are applied only if the battery's configured cellNumber is greater
                            // than 4.
                            String[] cells_voltage = bloc.split(" ");

                            int cellNumber = Integer.parseInt(cells_voltage[0]);
                            cells_voltage = Arrays.copyOfRange(cells_voltage, 1, cells_voltage.length);
                            if (connectedBattery.cellNumber > cellNumber) { // safe net against initialization error, or array size change
                                connectedBattery.UpdateVoltages(cells_voltage, cellNumber);

                                connectedBattery.UpdateMeanVoltage();
                                connectedBattery.valuesReceived[1] = true;
                            }
                            Log.w(TAG, "Treated : voltages");
                            break;

                        case 2:
                            // One character per cell: for "0100" with 4 configured cells only cell
                            // 1 is marked balancing. A length that differs from cellNumber leaves
                            // the flags unchanged.
                            int cellNumber_query = bloc.length(); // bloc #2 contains one char by cell, non-'0' while balancing
                            if (connectedBattery.cellNumber == cellNumber_query) { // safe net against initialization error, or array size change
                                for (int j = 0; j < bloc.length(); j++) {
                                    if (bloc.charAt(j) == '0') {
                                        connectedBattery.UpdateBalancingCell(j, false);
                                    } else {
                                        connectedBattery.UpdateBalancingCell(j, true);
                                    }
                                }
                                connectedBattery.valuesReceived[2] = true;
                            }
                            Log.w(TAG, "Treated : balancing");
                            break;

                        case 3:
                            // Current is parsed as a float, then the mean current and power are
                            // recomputed from it.
                            float Amps = Float.parseFloat(bloc);
                            connectedBattery.current = Amps;
                            connectedBattery.UpdateMeanCurrent();
                            connectedBattery.UpdatePower();
                            connectedBattery.valuesReceived[3] = true;
                            Log.w(TAG, "Treated : current");
                            break;

                        case 4:
                            float soc = Float.parseFloat(bloc);
                            // SOC and, in the next case, SOH are rounded to the nearest whole
                            // number, so 87.5 becomes 88.
                            connectedBattery.soc = Math.round(soc);
                            connectedBattery.valuesReceived[4] = true;
                            Log.w(TAG, "Treated : soc");
                            break;

                        case 5:
                            float soh = Float.parseFloat(bloc);
                            connectedBattery.soh = Math.round(soh);
                            connectedBattery.valuesReceived[5] = true;
                            Log.w(TAG, "Treated : soh");
                            break;

                        case 6:
                            // A change in sensor count re-creates the temperature list before
                            // indexing, so get(j) stays in range for every value in the block.
                            String[] temperatures = bloc.split(" ");
                            int temperatureSensorNumber = temperatures.length;
                            if (connectedBattery.temperatureNumber != temperatureSensorNumber) {
                                connectedBattery.initializeTemperatures(temperatureSensorNumber);
                            }

                            for (int j = 0; j < temperatures.length; j++) {
                                Float temp = Float.parseFloat(temperatures[j]); // divide by 10 for real T°
                                // Values arrive in tenths of a degree: "253" becomes 25.3.
                                connectedBattery.temperatures.get(j).temperature = temp / 10.0f;
                                if ((temp) > connectedBattery.maxTemp) {
                                    connectedBattery.temperatureErrorFlag = true;
                                }
                            }
                            connectedBattery.valuesReceived[6] = true;
                            Log.w(TAG, "Treated : temperatures");
                            break;

                        case 9:
                            // Space-separated parameters; the first seven are required and any
                            // missing one throws into the catch.
                            String[] parameters = bloc.split(" ");

                            connectedBattery.d1c = Integer.parseInt(parameters[0]);
                            connectedBattery.maxCurrent = Integer.parseInt(parameters[1]);
                            connectedBattery.maxVoltage = Integer.parseInt(parameters[2]);
                            connectedBattery.minVoltage = Integer.parseInt(parameters[3]);
                            connectedBattery.maxTemp = Integer.parseInt(parameters[4]);
                            connectedBattery.minTemp = Integer.parseInt(parameters[5]);

                            //handling cell number change -> if exists
                            int previousCellNumber = connectedBattery.cellNumber;
                            connectedBattery.cellNumber = Integer.parseInt(parameters[6]);
                            // Cell storage is rebuilt only when the reported count changes, so
                            // voltage and balancing blocks with the new count pass their size
                            // checks afterwards.
                            if (previousCellNumber != connectedBattery.cellNumber) {
                                connectedBattery.initializeCells(connectedBattery.cellNumber);
                            }

                            //implementing these ones if BMS is up to date, safe net for apk compatibility.
                            if(parameters.length > 7){
                                connectedBattery.eqCycle = Float.parseFloat(parameters[7]);
                            }
                            if(parameters.length > 8){
                                connectedBattery.bmsSoftwareRevision = parameters[8];
                            }
                            connectedBattery.valuesReceived[0] = true;
                            Log.w(TAG, "Treated : params");
                            break;

                        case 22:

                        /*
                            parse response
                            char # -> error level

                            0 : all good
                            1 : warning
                            2 : error
                            3 : lockout
                        */
                            if (bloc.length() != connectedBattery.errors.size()) {
                                // The errors list is resized to the block length and then filled
                                // from the characters. For "0123" the levels become [0, 1, 2, 3];
                                // any other character leaves the existing entry unchanged.
                                connectedBattery.errors.clear();
                                for (int j = 0; j < bloc.length(); j++) {
                                    connectedBattery.errors.add(0);
                                }
                            }
                            for (int j = 0; j < connectedBattery.errors.size(); j++) {
                                if (bloc.charAt(j) == '0') {
                                    connectedBattery.errors.set(j, 0);
                                } else if (bloc.charAt(j) == '1') {
                                    connectedBattery.errors.set(j, 1);
                                } else if (bloc.charAt(j) == '2') {
                                    connectedBattery.errors.set(j, 2);
                                } else if (bloc.charAt(j) == '3') {
                                    connectedBattery.errors.set(j, 3);
                                }


                            }
                            connectedBattery.valuesReceived[9] = true;
                            Log.w(TAG, "Treated : errors");
                            break;

                        case 23:
                            // The first four characters map to the precharge, discharge, charge
                            // and fan flags, where '0' means off. So "1010" gives precharge and
                            // charge on, and discharge and fan off.
                            connectedBattery.isPrechargeRelayActive = !(bloc.charAt(0) == '0');
                            connectedBattery.isDischargeRelayActive = !(bloc.charAt(1) == '0');
                            connectedBattery.isChargeRelayActive = !(bloc.charAt(2) == '0');
                            connectedBattery.isFanActive = !(bloc.charAt(3) == '0');
                            connectedBattery.valuesReceived[7] = true;
                            Log.w(TAG, "Treated : power output");

                            break;

                        case 26:
                            // SOP is rounded like SOC and SOH.
                            float sop = Float.parseFloat(bloc);
                            connectedBattery.sop = Math.round(sop);
                            connectedBattery.valuesReceived[8] = true;
                            Log.w(TAG, "Treated : sop");
                            break;

                        case 28:
                            // Each ";" field adds its value plus one to the sensor total, so "3;1"
                            // gives 4 + 2 = 6. The mask is applied only when that total equals the
                            // current temperature list size.
                            int real_total_temperature_sensor_number = 0;
                            String[] temperatures_mask = bloc.split(";");
                            for (int j = 0; j < temperatures_mask.length; j++) {
                                real_total_temperature_sensor_number += Integer.parseInt(temperatures_mask[j]) + 1;
                            }
                            if (connectedBattery.temperatures.size() == real_total_temperature_sensor_number) {
                                connectedBattery.organizeTemperatures(temperatures_mask);
                            }
                            Log.w(TAG, "Treated : temperature mask");
                            break;

                        case 32:
                            // The fields are labelled into a local string that this method only
                            // logs around and does not store on the battery.
                            String[] soc_data = bloc.split(";");
                            String toDisplay = "";
                            for (int i1 = 0; i1 < soc_data.length; i1++) {
                                if (i1 == 0) {
                                    toDisplay += "SOC_V_CellMin_h : " + soc_data[i1] + "\n";
                                } else if (i1 == 1) {
                                    toDisplay += "SOC_V_CellMin_l : " + soc_data[i1] + "\n";
                                } else if (i1 == 2) {
                                    toDisplay += "soc.value : " + soc_data[i1] + "\n";
                                } else if (i1 == 3) {
                                    toDisplay += "soc.userSOC : " + soc_data[i1] + "\n";
                                } else if (i1 == 4) {
                                    toDisplay += "voltageDynamiqueReal : " + soc_data[i1] + "\n";
                                } else if (i1 == 5) {
                                    toDisplay += "voltageMin : " + soc_data[i1] + "\n";
                                } else if (i1 == 6) {
                                    toDisplay += "voltageMax : " + soc_data[i1] + "\n";
                                }

                            }
                            Log.w(TAG, "Treated : debug algo soc");

                            break;

                        // Unknown ids are skipped so new block types from the device do not break
                        // parsing.
                        default:

                            //explicit default

                            break;

                    }
                }

            }

            // battery is up to date ! tells the user !
            sendMessageToBroadcastReceiver(IonBluetoothLeManager.EXTRA_BLE_BATTERY_UPDATED, "");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Code to manage Service lifecycle.
     */
    private final ServiceConnection bleServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Sets bleService before the flag, so code that sees isBluetoothServiceConnected true
            // also finds the service reference set.
            bleService = ((MldpBluetoothService.LocalBinder) service).getService();
            isBluetoothServiceConnected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the flag makes the connection thread and sendMessage stop using the
            // service.
            bleService = null;
            isBluetoothServiceConnected = false;
        }
    };

    /**
     * Receive messages from the BLE Service
     */
    private final BroadcastReceiver bleServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread for each action registered in startService and drives the
            // state machine from service events.
            final String action = intent.getAction();

            if ("com.microchip.mldpterminal3.ACTION_BLE_SCAN_RESULT".equals(action)) {
                Log.d(TAG, "Scan scan result received");
                // Each scan result is appended, so a device reported twice appears twice;
                // containsName still returns the first match.
                BleDevice d = new BleDevice(intent.getStringExtra("BLE_SERVICE_DEVICE_ADDRESS"), intent.getStringExtra("BLE_SERVICE_DEVICE_NAME"));
                btDevices.add(d);
            } else if ("com.microchip.mldpterminal3.ACTION_BLE_CONNECTED".equals(action)) {
                Log.d(TAG, "Received intent  ACTION_BLE_CONNECTED");
                // Cancels the 10 s connect timeout and moves to CONNECTED, which ends the
                // connection thread's wait.
                connectTimeoutHandler.removeCallbacks(abortConnection);
                bluetoothState = BluetoothState.CONNECTED;
                Log.d("DEBUG", "ACTION_BLE_CONNECTED");

            } else if ("com.microchip.mldpterminal3.ACTION_BLE_DISCONNECTED".equals(action)) {
                Log.d(TAG, "Received intent ACTION_BLE_DISCONNECTED");

                // Tells listeners first, then resets the stream state and cancels both runnables
                // so no resend or abort runs on the closed link.
                sendMessageToBroadcastReceiver(IonBluetoothLeManager.EXTRA_BLE_DISCONNECTED, "");

                bluetoothState = BluetoothState.DISCONNECTED;
                bluetoothFailedPacketCounter = 0;
                bluetoothStream = "";


                connectTimeoutHandler.removeCallbacks(sendMessage);
                connectTimeoutHandler.removeCallbacks(abortConnection);

            } else if ("com.microchip.mldpterminal3.ACTION_BLE_REQ_ENABLE_BT".equals(action)) {
                Log.d(TAG, "Received intent ACTION_BLE_REQ_ENABLE_BT");
                // Records that the service asked for Bluetooth to be enabled; this state also
                // blocks nothing in connect.
                bluetoothState = BluetoothState.ENABLING;
            } else if ("com.microchip.mldpterminal3.ACTION_BLE_DATA_RECEIVED".equals(action)) {

                Log.d(TAG, "Received intent ACTION_BLE_DATA_RECEIVED");
                // The first chunk after connecting moves the state to COMMUNICATING and sends
                // EXTRA_BLE_CONNECTED once. Later chunks, or chunks arriving while disconnecting,
                // leave the state as it is.
                if (bluetoothState == BluetoothState.COMMUNICATING || bluetoothState == BluetoothState.DISCONNECTING) { //nothing

                } else {
                    if (!(bluetoothState == BluetoothState.DISCONNECTING)) {
                        bluetoothState = BluetoothState.COMMUNICATING;

                        sendMessageToBroadcastReceiver(IonBluetoothLeManager.EXTRA_BLE_CONNECTED, "");
                    }
                }
                // Any reply resets the no-reply count, so sendMessage's limit of 5 counts only
                // consecutive silent intervals.
                bluetoothFailedPacketCounter = 0;
                isCommunicating = true;

                connectTimeoutHandler.removeCallbacks(sendMessage);
                // Re-arms the resend 1 s ahead, so the regular command is repeated only after a
                // full second without any chunk.
                connectTimeoutHandler.postDelayed(sendMessage, 1000);

                // Chunks are concatenated because one frame can arrive split across several data
                // intents.
                bluetoothStream += intent.getStringExtra("BLE_SERVICE_DATA");
                Log.w(TAG, bluetoothStream);

                sendMessageToBroadcastReceiver(IonBluetoothLeManager.EXTRA_BLE_CHUNK_RECEIVED, "");

                // In get-conf or set-conf mode the complete answer is forwarded as is and the
                // requested mode goes back to regular. The end-of-frame branch below then writes
                // the regular command.
                if (bmsActualCommunicationMode != COMMUNICATION_REGULAR && bluetoothStream.contains("??")) {
                    // the BMS's answer to gcf+ (its conf) or scf+ (its acknowledgement) is complete
                    sendMessageToBroadcastReceiver(IonBluetoothLeManager.EXTRA_BLE_CONF_RECEIVED, bluetoothStream);
                    bmsCommunicationMode = COMMUNICATION_REGULAR;
                }

                if (bluetoothStream != null) {

                    try {
                        // Encodes to Latin-1 and back, so p holds only Latin-1 characters. The
                        // charset name's UnsupportedEncodingException is the IOException caught
                        // below.
                        byte[] b = bluetoothStream.getBytes("ISO_8859_1");
                        String p = new String(b, "ISO_8859_1");

                        // "??" marks the end of a frame; until it appears the stream keeps growing
                        // across chunks.
                        if (p.contains("??")) {

                            Log.w(TAG, p);

                            // Configuration answers are not parsed as battery data; only frames
                            // received in regular mode are.
                            if (bmsActualCommunicationMode == COMMUNICATION_REGULAR) {
                                bluetoothTreatRegularMessage(p);
                            }
                            //reset flag to accept new one
                            bluetoothStream = "";
                            // The stream is reset before the next command is written, so the reply
                            // to that command starts a fresh frame.
                            bluetoothStreamChecker = false;

                            //fin de trame, on demande une nouvelle infos ou on enclenche le process du conf file
                            if (bluetoothState == BluetoothState.COMMUNICATING && isBluetoothServiceConnected) {
                                // Marks a command in flight, which stopService and disconnect wait
                                // on for up to one second.
                                bluetoothStreamChecker = true;
                                Log.i(TAG, "fin de trame détecté : SEND NEW BT MESSAGE");

                                // Exactly one command is written per frame end, chosen by the
                                // requested mode. The actual mode then records it so the next
                                // frame is handled to match.
                                if (bmsCommunicationMode == COMMUNICATION_REGULAR) {
                                    sendRegularCommand();
                                    bmsActualCommunicationMode = COMMUNICATION_REGULAR;
                                }

                                if (bmsCommunicationMode == COMMUNICATION_GET_CONF) {
                                    sendGetConfFileCommand();
                                    bmsActualCommunicationMode = COMMUNICATION_GET_CONF;
                                }

                                if (bmsCommunicationMode == COMMUNICATION_SET_CONF) {
                                    sendSetConfFileCommand();
                                    bmsActualCommunicationMode = COMMUNICATION_SET_CONF;
                                }

                            } else {
                                // Outside COMMUNICATING, or without a bound service, the polling
                                // is cancelled instead of continuing.
                                connectTimeoutHandler.removeCallbacks(sendMessage);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    };


    /**
     * Posted by scanStart SCAN_TIME after the scan begins; it ends the scan and clears isScanning
     * for the connection thread.
     */
    private Runnable stopScan = new Runnable() {

        @Override
        public void run() {
            scanStop();
        }
    };

    /**
     * Resend loop, first posted by the connection thread and re-armed by each data chunk. It
     * writes the regular command and reposts itself every second while CONNECTED or COMMUNICATING
     * with a bound service.
     */
    private Runnable sendMessage = new Runnable() {

        @Override
        public void run() {
            if (bluetoothState == BluetoothState.CONNECTED || bluetoothState == BluetoothState.COMMUNICATING) {
                if (isBluetoothServiceConnected) {
                    // Counts from 0 to 4 allow five sends with no reply; the run after the fifth,
                    // about 5 s later, cancels itself and disconnects.
                    if (bluetoothFailedPacketCounter < 5) {
                        Log.i(TAG, "SEND BT MESSAGE DELAYED");
                        sendRegularCommand();

                        // Posting again before incrementing keeps the loop going on its own.
                        // Received data replaces this post through removeCallbacks and
                        // postDelayed.
                        connectTimeoutHandler.postDelayed(sendMessage, 1000);
                        bluetoothFailedPacketCounter++;
                    } else {
                        connectTimeoutHandler.removeCallbacks(sendMessage);
                        bleService.disconnect();
                    }
                }
            }

        }

    };

    /**
     * Connect timeout posted by connectWithAddress. It acts only if the state is still CONNECTING
     * after CONNECT_TIME, which lets the connection thread's wait end with a failure.
     */
    private Runnable abortConnection = new Runnable() {

        @Override
        public void run() {
            if (bluetoothState == BluetoothState.CONNECTING) {
                bleService.disconnect();

                bluetoothState = BluetoothState.DISCONNECTED;
            }

        }

    };


    /**
     * Link states shared by the threads and callbacks above. STARTING holds only until the first
     * connect attempt changes it.
     */
    private enum BluetoothState {
        STARTING,
        ENABLING,
        CONNECTING,
        CONNECTED,
        COMMUNICATING,
        DISCONNECTED,
        DISCONNECTING
    }


    /**
     * Sends one event through LocalBroadcastManager, so only receivers in this app registered for
     * BROADCAST_RECEIVER_ION_BLE_FILTER get it.
     */
    private void sendMessageToBroadcastReceiver(String messageNature, String message) {
        Intent intent = new Intent(BROADCAST_RECEIVER_ION_BLE_FILTER);
        // The event type is the extra's key and message is its value, so one intent carries
        // exactly one event.
        intent.putExtra(messageNature, message);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
