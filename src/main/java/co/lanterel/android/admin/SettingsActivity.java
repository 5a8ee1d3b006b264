package co.lanterel.android.admin;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the BMS Bluetooth name, power_unit (A or W) and temperature_unit (°C or °F),
 * read by MainActivity and DashboardFragment from the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
