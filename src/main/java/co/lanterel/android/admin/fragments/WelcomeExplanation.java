/*
 * Last welcome wizard page: its start button marks the first launch as done and hands over to
 * MainActivity.
 */
package co.lanterel.android.admin.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.lanterel.android.admin.MainActivity;
import co.lanterel.android.admin.R;

public class WelcomeExplanation extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_explanation, container, false);

        // Ends the wizard: LaunchActivity opens MainActivity from now on
        view.findViewById(R.id.buttonStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("FirstTimeApplicationLaunched", 0).apply();
                startActivity(new Intent(getActivity(), MainActivity.class));
                // Finishing the wizard's activity removes it from the back stack, so Back in
                // MainActivity does not return to this page.
                getActivity().finish();
            }
        });
        return view;
    }
}
