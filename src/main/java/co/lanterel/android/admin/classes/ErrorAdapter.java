/*
 * Shows one row per error flag: the row's position picks the error name and the item value picks
 * its state. getView tints the bar by state, labels the row through getErrorName and
 * getErrorValue, and fills the bar with a short animation. The list order must match the position
 * codes in getErrorName, since the item itself carries only the state.
 */
package co.lanterel.android.admin.classes;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.lanterel.android.admin.R;

import java.util.ArrayList;

public class ErrorAdapter extends ArrayAdapter<Integer> {
    public ErrorAdapter(Context context, ArrayList<Integer> errors) {
        super(context, 0, errors);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // The item is the state code 0 to 3 for the error at this position; unboxing in the
        // comparisons below requires it to be non-null.
        Integer error = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.errors_bar_layout, parent, false);
        }

        TextView tvErrorTitle = (TextView) convertView.findViewById(R.id.textViewErrorTitle);
        TextView tvErrorValue = (TextView) convertView.findViewById(R.id.textViewErrorValue);
        ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.progressBar);

        LayerDrawable progressDrawable = (LayerDrawable) progress.getProgressDrawable();
        Drawable progressfillDrawable = progressDrawable.getDrawable(1);

        // State 0 tints green, 1 and 2 red and 3 yellow; any other value sets no filter, so a
        // recycled row keeps the tint it had before.
        if(error == 0)
            progressfillDrawable.setColorFilter(Color.rgb(0, 128, 0), PorterDuff.Mode.SRC_OVER);
        else if(error == 1)
            progressfillDrawable.setColorFilter(Color.rgb(255, 57, 57), PorterDuff.Mode.SRC_OVER);
        else if(error == 2)
            progressfillDrawable.setColorFilter(Color.rgb(255, 57, 57), PorterDuff.Mode.SRC_OVER);
        else if(error == 3)
            progressfillDrawable.setColorFilter(Color.rgb(255, 222, 0), PorterDuff.Mode.SRC_OVER);

        // The name comes from the position and the text from the item value, e.g. item 2 at
        // position 4 reads "Overload" with "Error".
        tvErrorTitle.setText(getErrorName(position));
        tvErrorValue.setText(getErrorValue(error));

        // Progress is set to 1000 first, and the animator then runs the "progress" property to
        // 1000 over 500 ms, easing out.
        progress.setProgress(1000);
        ObjectAnimator animation = ObjectAnimator.ofInt(progress, "progress", 1000);
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();

        return convertView;
    }

    /**
     * Maps a position code 0 to 13 to an error name; any other code returns an empty string.
     */
    String getErrorName(int value) {
        String errorValue = "";

        switch (value) {
            case 0:
                errorValue = "Over Voltage";
                break;
            case 1:
                errorValue = "Under Voltage";
                break;
            case 2:
                errorValue = "Over Temperature";
                break;
            case 3:
                errorValue = "Under Temperature";
                break;
            case 4:
                errorValue = "Overload";
                break;
            case 5:
                errorValue = "Current Short Circuit";
                break;
            case 6:
                errorValue = "BMS Data Outdated";
                break;
            case 7:
                errorValue = "Board Values Outdated";
                break;
            case 8:
                errorValue = "Current Outdated";
                break;
            case 9:
                errorValue = "SwitchBox Error";
                break;
            case 10:
                errorValue = "Open Connection";
                break;
            case 11:
                errorValue = "PDU Failure";
                break;
            case 12:
                errorValue = "PDU Over Temperature";
                break;
            case 13:
                errorValue = "Encryption";
                break;
        }

        return errorValue;
    }

    /**
     * Maps a state code 0 to 3 to its label; other codes give an empty string and match no tint
     * above.
     */
    String getErrorValue(int value) {
        String errorValue = "";

        switch (value) {
            case 0:
                errorValue = "Clear";
                break;
            case 1:
                errorValue = "Entering Error";
                break;
            case 2:
                errorValue = "Error";
                break;
            case 3:
                errorValue = "Leaving Error";
                break;
        }

        return errorValue;
    }

}
