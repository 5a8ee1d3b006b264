/*
 * Welcome wizard page holding one text field for the BMS Bluetooth name, saved to the shared
 * preference that MainActivity later connects with.
 */
package co.lanterel.android.admin.fragments;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import co.lanterel.android.admin.MainActivity;
import co.lanterel.android.admin.R;

public class WelcomeConfiguration2Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_configuration2, container, false);
        EditText editTextBluetoothName = (EditText) view.findViewById(R.id.editTextBluetoothName);

        // The name is saved as it is typed, in the preference MainActivity connects with
        editTextBluetoothName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change writes the whole field with apply(), which returns before the write
                // reaches disk; clearing the field stores an empty string rather than removing the
                // key, and MainActivity then connects with that empty name.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(MainActivity.BLUETOOTH_NAME_PREFERENCE, s.toString()).apply();
            }
        });
        return view;
    }
}
