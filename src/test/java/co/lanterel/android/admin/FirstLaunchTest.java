/*
 * Exercises the app's first-launch flow under Robolectric, using the `app` context inherited from
 * AppOnBms and the default SharedPreferences that the app reads. LaunchActivity is expected to
 * open FirstLaunchActivity until "FirstTimeApplicationLaunched" holds 0, and MainActivity after
 * that. The wizard's password dialog is expected to come back on a wrong or empty entry while the
 * pager stays on its first page. The pages behind the password are expected to store the Bluetooth
 * name, clear the flag and hand over to MainActivity, and the settings screen is expected to list
 * the name and unit preferences.
 */
package co.lanterel.android.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import co.lanterel.android.admin.fragments.WelcomeConfiguration2Fragment;
import co.lanterel.android.admin.fragments.WelcomeExplanation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class FirstLaunchTest extends AppOnBms {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void launchOpensTheWizardFirstThenTheMainScreen() {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        // getNextStartedActivity takes the intent out of Robolectric's queue, so the later assert
        // sees only the intent started by the second launch. No key has been written yet, which
        // stands for a fresh install.
        assertEquals(FirstLaunchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Storing 0 marks the first launch as done, which is what should switch LaunchActivity
        // over to MainActivity.
        prefs.edit().putInt("FirstTimeApplicationLaunched", 0).apply();
        Robolectric.buildActivity(LaunchActivity.class).setup();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongOrEmptyPasswordAsksAgainAndKeepsTheFirstPage() {
        FirstLaunchActivity wizard = Robolectric.buildActivity(FirstLaunchActivity.class).setup().get();
        // Setup alone must build the three wizard pages and store "Bluetooth" as the default
        // connection type.
        assertEquals(3, wizard.mViewPager.getAdapter().getCount());
        assertEquals("Bluetooth", prefs.getString("default_connection_type", ""));

        // "wrong" is tried first and then the empty string. Each try must close the dialog and
        // show a new one, which is why the code checks assertNotSame and does not just check that
        // a dialog is open.
        for (String password : new String[]{"wrong", ""}) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            editText(dialog.getWindow().getDecorView()).setText(password);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The dismissal and the new dialog run on the main looper, so it is idled before the
            // asserts.
            shadowOf(Looper.getMainLooper()).idle();
            assertNotSame(dialog, ShadowDialog.getLatestDialog());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }

        // Without a correct password, a jump to page 2 must leave the pager on page 0, and the
        // first dot must still be drawn from circle_plain.
        wizard.mViewPager.setCurrentItem(2);
        assertEquals(0, wizard.mViewPager.getCurrentItem());
        assertEquals(R.drawable.circle_plain, shadowOf(((android.widget.ImageView) wizard.findViewById(R.id.imageViewDot1)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void wizardPagesStoreTheNameAndEndTheWizard() {
        // The pages behind the password, opened on the main screen
        MainActivity main = start("");
        WelcomeConfiguration2Fragment configuration = new WelcomeConfiguration2Fragment();
        WelcomeExplanation explanation = new WelcomeExplanation();
        // commitNow attaches both fragments at once, so their getView() is non-null on the next
        // line.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, configuration).add(android.R.id.content, explanation).commitNow();

        ((EditText) configuration.getView().findViewById(R.id.editTextBluetoothName)).setText("BMS-7");
        // Setting the text alone must write the name to preferences, with no button press.
        assertEquals("BMS-7", prefs.getString(MainActivity.BLUETOOTH_NAME_PREFERENCE, ""));

        explanation.getView().findViewById(R.id.buttonStart).performClick();
        // The default of 1 makes a missing key fail the assert, so only an explicit 0 passes.
        assertEquals(0, prefs.getInt("FirstTimeApplicationLaunched", 1));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsHoldTheNameAndUnits() {
        // The menu click only queues the intent. SettingsActivity is then built from that same
        // intent so it starts as the app would start it.
        shadowOf(start("")).clickMenuItem(R.id.action_settings);
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        for (String key : new String[]{MainActivity.BLUETOOTH_NAME_PREFERENCE, "power_unit", "temperature_unit"}) {
            // The key is passed as the failure message, so a missing preference is named.
            assertNotNull(key, settings.findPreference(key));
        }
    }

    /**
     * Searches depth-first in child order and returns the first EditText found, or null. A view
     * that is neither an EditText nor a ViewGroup yields null because the loop condition fails at
     * once.
     */
    private static EditText editText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
