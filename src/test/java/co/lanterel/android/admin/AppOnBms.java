/*
 * Base of the Robolectric tests that drive MainActivity against a BmsStandIn. Before each test it
 * hosts BmsStandIn in the application, takes the example BMS and records every uncaught exception.
 * After each test it closes any started activity, waits until no service stays bound, and fails if
 * anything crashed. until is the shared wait: it advances BmsStandIn time in steps instead of
 * sleeping.
 */
package co.lanterel.android.admin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import co.lanterel.android.lib.IonBluetoothLeManager;
import co.lanterel.android.lib.data.model.Battery;
import co.lanterel.android.standin.AppStart;
import co.lanterel.android.standin.BmsStandIn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** MainActivity as the app starts it, with the BMS stand-in's example battery near. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppOnBms {

    Application app;
    BmsStandIn bms;
    ActivityController<MainActivity> main;
    /**
     * A copy-on-write list, since the handler may add from other threads while the test reads it.
     */
    final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    @Before
    public void host() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BmsStandIn.host(app);
        bms = AppStart.exampleBms();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @After
    public void close() throws Exception {
        if (main != null) {
            main.pause().stop().destroy();
            main = null;
            // Waiting for the unbind keeps one test's service from reaching the next test.
            until(() -> shadowOf(app).getBoundServiceConnections().isEmpty());
            BmsStandIn.run(500);
        }
        // no thread of the app died while it ran or closed
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    MainActivity start(String name) {
        main = AppStart.openMain(app, name);
        return main.get();
    }

    /** Starts the app with the BMS's name and waits for its first battery update. */
    MainActivity connect() throws Exception {
        start(bms.name);
        // Being connected is not enough; the wait also needs index 9 of valuesReceived.
        until(() -> main.get().isConnected && battery().valuesReceived[9]);
        return main.get();
    }

    static Battery battery() {
        return IonBluetoothLeManager.getInstance().connectedBattery;
    }

    static void until(BooleanSupplier condition) throws Exception {
        // At most 300 rounds of BmsStandIn.run(50), stopping as soon as the condition holds; the
        // check after the loop lets a condition met in the last round pass.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            BmsStandIn.run(50);
        }
        if (!condition.getAsBoolean()) {
            // The latest toast goes into the message because connect failures surface as toasts.
            throw new AssertionError("not reached in time; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
    }
}
