/*
 * Fills one bar row per battery cell, showing its title, its voltage as text and a progress bar
 * tinted green while the cell is balancing and blue otherwise. Rows are reused through
 * convertView, so every call sets the text, the tint and the progress again.
 */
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
import co.lanterel.android.lib.data.model.Cell;

import java.util.ArrayList;

public class CellAdapter extends ArrayAdapter<Cell> {
    public CellAdapter(Context context, ArrayList<Cell> cells) {
        super(context, 0, cells);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Cell cell = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_bar_layout, parent, false);
        }

        TextView tvCellTitle = (TextView) convertView.findViewById(R.id.textViewCellTitle);
        TextView tvCellValue = (TextView) convertView.findViewById(R.id.textViewCellValue);
        ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.progressBar);

        // Layer 1 of the bar's LayerDrawable is the fill that is tinted below; the cast requires
        // the layout's bar to use a layer list.
        LayerDrawable progressDrawable = (LayerDrawable) progress.getProgressDrawable();
        Drawable progressfillDrawable = progressDrawable.getDrawable(1);

        tvCellTitle.setText(cell.title);

        if (cell.isBalancing)
            progressfillDrawable.setColorFilter(Color.rgb(0, 128, 0), PorterDuff.Mode.SRC_OVER);
        else
            progressfillDrawable.setColorFilter(Color.rgb(0, 158, 223), PorterDuff.Mode.SRC_OVER);

        tvCellValue.setText("" + cell.voltage);

        // Bar starts at 2500 mV
        progress.setProgress(cell.voltage - 2500);
        return convertView;
    }
}
