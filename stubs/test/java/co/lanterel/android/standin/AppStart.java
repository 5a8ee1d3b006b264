/*
 * Starts the app as its host does, under Robolectric, and prints what its screens show: first
 * LaunchActivity on a fresh install, through to the first-launch wizard and its password dialog;
 * then, behind the password, MainActivity opened directly with the BMS name set to the BMS
 * stand-in's, connected to it for some seconds, its pages, a Get of the BMS configuration, and the
 * disconnect.
 * Not a test: run it with the README's start command.
 */
package co.lanterel.android.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import co.lanterel.android.admin.FirstLaunchActivity;
import co.lanterel.android.admin.LaunchActivity;
import co.lanterel.android.admin.MainActivity;
import co.lanterel.android.lib.IonBluetoothLeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** A plain example battery: 8 cells, 2 temperature groups, one error entering. */
    public static BmsStandIn exampleBms() {
        BmsStandIn bms = new BmsStandIn("BMS-DEMO", "00:1E:C0:12:34:56");
        bms.cellVoltages = new int[]{3712, 3698, 3705, 3721, 3690, 3709, 3715, 3702};
        bms.balancing = new boolean[]{false, false, false, true, false, false, true, false};
        bms.current = 12.5f;
        bms.soc = 78;
        bms.soh = 96;
        bms.sop = 88;
        bms.temperatures = new int[]{231, 245, 302, 226, 298};
        bms.temperatureMasks = new int[]{2, 1};
        bms.errors[2] = 1;
        bms.discharge = true;
        bms.charge = true;
        bms.d1c = 100;
        bms.maxCurrent = 150;
        bms.maxVoltage = 4200;
        bms.minVoltage = 2800;
        bms.maxTemp = 55;
        bms.minTemp = -10;
        bms.eqCycle = 42.5f;
        bms.revision = "2.3";
        bms.conf.put(1, new String[]{"0", "1"});
        bms.conf.put(2, new String[]{"2", "150"});
        bms.conf.put(3, new String[]{"4", "3.65"});
        bms.conf.put(4, new String[]{"1", "Pack A"});
        return bms;
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BmsStandIn.host(app);

        System.out.println("== LaunchActivity, fresh install");
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("opens " + next.getComponent().getShortClassName());
        ActivityController<FirstLaunchActivity> wizard = Robolectric.buildActivity(FirstLaunchActivity.class, next).setup();
        for (Fragment page : wizard.get().fragmentsList) {
            System.out.println("page " + page.getClass().getSimpleName() + ": " + texts(page.getView()));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("dialog shown: " + dialog.isShowing() + ": " + texts(dialog.getWindow().getDecorView()));
        wizard.pause().stop().destroy();

        BmsStandIn bms = exampleBms();
        ActivityController<MainActivity> main = openMain(app, bms.name);
        System.out.println("== MainActivity, as after the wizard, BMS name " + PreferenceManager.getDefaultSharedPreferences(app).getString(MainActivity.BLUETOOTH_NAME_PREFERENCE, ""));
        BmsStandIn.run(6000);
        System.out.println("connected: " + main.get().isConnected);
        for (Fragment page : main.get().fragmentsList) {
            System.out.println("-- " + page.getClass().getSimpleName() + ": " + texts(page.getView()));
        }
        View dashboard = main.get().fragmentsList.get(0).getView();
        for (int id : new int[]{co.lanterel.android.admin.R.id.textViewPrecharge, co.lanterel.android.admin.R.id.textViewDischarge, co.lanterel.android.admin.R.id.textViewCharge}) {
            TextView relay = dashboard.findViewById(id);
            System.out.println(relay.getText() + " relay shown " + (relay.getCurrentTextColor() == main.get().getResources().getColor(co.lanterel.android.admin.R.color.icon_active) ? "on" : "off"));
        }
        System.out.println("warning shown: " + (dashboard.findViewById(co.lanterel.android.admin.R.id.imageViewWarning).getVisibility() == View.VISIBLE));

        main.get().mViewPager.setCurrentItem(2);
        main.get().confBmsFragment.buttonGet.performClick();
        BmsStandIn.run(2000);
        System.out.println("-- ConfBmsFragment after Get: " + texts(main.get().confBmsFragment.getView()));

        IonBluetoothLeManager.getInstance().disconnect();
        BmsStandIn.run(1000);
        System.out.println("after disconnect, connected: " + main.get().isConnected);
        main.pause().stop().destroy();
    }

    /** Opens MainActivity as after the first-launch wizard, with that BMS name. */
    public static ActivityController<MainActivity> openMain(Application app, String name) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(MainActivity.BLUETOOTH_NAME_PREFERENCE, name)
                .putString("default_connection_type", "Bluetooth").putInt("FirstTimeApplicationLaunched", 0).apply();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The texts a view tree shows, in order; a list shows each of its rows. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(" | ");
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                out.append("\n   ").append(texts(list.getAdapter().getView(i, null, list)));
            }
            out.append("\n   ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
