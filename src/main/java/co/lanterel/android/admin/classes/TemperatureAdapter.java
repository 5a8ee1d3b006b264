package co.lanterel.android.admin.classes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.lanterel.android.admin.R;
import co.lanterel.android.lib.data.model.Temperature;

import java.util.ArrayList;

public class TemperatureAdapter extends ArrayAdapter<Temperature> {

  public TemperatureAdapter(Context context, ArrayList<Temperature> temperatures) {
    super(context, 0, temperatures);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Get the data item for this position
    Temperature temp = getItem(position);

    // Check if an existing view is being reused, otherwise inflate the view
    if (convertView == null) {
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.temperature_bar_layout, parent, false);
    }

    // Lookup view for data population
    TextView tvCellTitle = (TextView) convertView.findViewById(R.id.textViewCellTitle);
    TextView tvCellValue = (TextView) convertView.findViewById(R.id.textViewCellValue);

    // Temperature progress
    ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.progressBar);
    LayerDrawable progressDrawable = (LayerDrawable) progress.getProgressDrawable();
    Drawable backgroundDrawable = progressDrawable.getDrawable(0);
    Drawable secondaryColor = progressDrawable.getDrawable(1);

    // If the temperature is active give a special color
    if (temp.active) {
      // Populate the data into the template view using the data object
      secondaryColor.setColorFilter(getContext().getResources().getColor(R.color.md_blue_800), PorterDuff.Mode.SRC_OVER);
      tvCellTitle.setText("  >  " + temp.title);
    } else {
      // Populate the data into the template view using the data object
      secondaryColor.setColorFilter(Color.rgb(0,158,223), PorterDuff.Mode.SRC_OVER);
      tvCellTitle.setText(temp.title);
    }

    tvCellValue.setText(temp.temperature + "");
    progress.setProgress(Math.round(temp.temperature));

    // Return the completed view to render on screen
    return convertView;
  }
}
