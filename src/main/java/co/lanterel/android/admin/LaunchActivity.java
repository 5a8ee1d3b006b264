/*
 * Shows a splash screen that routes the user: after a short pause it reads a stored launch flag
 * and opens either the first-launch flow or the main screen, then closes itself.
 */
package co.lanterel.android.admin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

public class LaunchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // A default of 1 means a missing key counts as a first launch.
        int firstLaunch = sharedPref.getInt("FirstTimeApplicationLaunched", 1);

        Intent myIntent = firstLaunch == 1 ? new Intent(this, FirstLaunchActivity.class) : new Intent(this, MainActivity.class);
        startActivity(myIntent);
        // Finishing removes this screen from the back stack, so pressing Back will not return to
        // it.
        finish();
    }
}
