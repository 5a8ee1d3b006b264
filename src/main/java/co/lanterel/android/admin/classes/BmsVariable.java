/*
 * Builds one editable row of a BMS configuration table for a single variable: its name, its
 * original value in a greyed column and an input field, each taking a third of the row. A text
 * watcher on the field copies each edit into Value and compares it to initialValue. It keeps the
 * fragment's shared changeNumber counter and its textViewChanges label in step, and flagChange
 * makes each variable count only once. Colors come from theme attributes resolved against the
 * fragment's context, so the fragment must be attached when the object is built.
 */
package co.lanterel.android.admin.classes;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import co.lanterel.android.admin.R;
import co.lanterel.android.admin.fragments.ConfBmsFragment;

public class BmsVariable {

    public int Id = -1;
    public String Name = "";
    public String Value = "";
    /**
     * Value as received at construction; Value is compared against it after every edit, so typing
     * the original text back clears the change.
     */
    public String initialValue = "";
    public int Type = 0;
    public String Category = "";
    public TableRow tableRow;
    public TextView textViewTitle;
    public TextView textViewInitialValue;
    public EditText editTextValue;
    /**
     * True while this variable is counted in the fragment's changeNumber; it keeps increments and
     * decrements paired.
     */
    public boolean flagChange = false;
    public ConfBmsFragment ConfBmsFragment;
    public LinearLayout linearLayout;

    public BmsVariable(ConfBmsFragment fragmentConf, int id, String name, int type, String value, String cat) {
        Id = id;
        Name = name;
        Value = value;
        initialValue = value;
        Type = type;
        Category = cat;
        ConfBmsFragment = fragmentConf;

        tableRow = new TableRow(ConfBmsFragment.getContext());
        // With a weight sum of 3 and each of the three children at weight 1 and width 0, every
        // column gets one third of the row width.
        tableRow.setWeightSum(3f);
        TableRow.LayoutParams param = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);

        textViewTitle = new TextView(ConfBmsFragment.getContext());
        textViewTitle.setText(Name);
        textViewTitle.setTextSize(16);
        textViewTitle.setTextColor(getColorFromRessource(R.attr.colorIconDashboardTextColorPrimary));
        textViewTitle.setLayoutParams(param);
        textViewTitle.setWidth(0);

        textViewInitialValue = new TextView(ConfBmsFragment.getContext());
        textViewInitialValue.setText(value);
        textViewInitialValue.setTextSize(16);
        textViewInitialValue.setTextColor(getColorFromRessource(R.attr.colorFontGreyed));
        textViewInitialValue.setLayoutParams(param);
        textViewInitialValue.setWidth(0);

        editTextValue = new EditText(ConfBmsFragment.getContext());
        editTextValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editTextValue.setText(value);
        editTextValue.setLayoutParams(param);
        editTextValue.setWidth(0);
        editTextValue.setTextColor(getColorFromRessource(R.attr.colorIconDashboardTextColorPrimary));

        tableRow.setPadding(40, 0, 40, 0);
        tableRow.addView(textViewTitle);
        tableRow.addView(textViewInitialValue);
        tableRow.addView(editTextValue);

        // The type code picks the keyboard; codes 2 and 3 both get a plain number keyboard, and
        // codes outside 0 to 4 keep the EditText default.
        if (Type == 0) { // 0 boolean
            editTextValue.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Type 0 also gets an InputFilterMinMax built with the bounds "0" and "1".
            editTextValue.setFilters(new InputFilter[]{new InputFilterMinMax("0", "1")});
        } else if (Type == 1) { // 1 text
            editTextValue.setInputType(InputType.TYPE_CLASS_TEXT);
        } else if (Type == 2) { // 2 whole number
            editTextValue.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (Type == 3) {
            editTextValue.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (Type == 4) { // 4 float
            editTextValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }

        editTextValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, so Value always mirrors the field; e.g. editing "10" to
                // "105" and back to "10" counts up once at "105" and down once at "10", leaving
                // changeNumber as it was.
                Value = editTextValue.getText().toString();
                if (!Value.equals(initialValue)) {
                    editTextValue.setTextColor(getColorFromRessource(R.attr.colorFontConfChangedValue));
                    if (!flagChange) {
                        ConfBmsFragment.changeNumber++;
                        flagChange = true;
                    }
                } else {
                    editTextValue.setTextColor(getColorFromRessource(R.attr.colorIconDashboardTextColorPrimary));
                    if (flagChange) {
                        ConfBmsFragment.changeNumber--;
                        flagChange = false;
                    }
                }

                // The label is singular for 0 or 1 ("1 change") and plural from 2 on ("2
                // changes"), and it takes the changed color whenever any variable differs from its
                // initial value.
                if (ConfBmsFragment.changeNumber > 1)
                    ConfBmsFragment.textViewChanges.setText(ConfBmsFragment.changeNumber + " changes");
                else
                    ConfBmsFragment.textViewChanges.setText(ConfBmsFragment.changeNumber + " change");

                if (ConfBmsFragment.changeNumber > 0)
                    ConfBmsFragment.textViewChanges.setTextColor(getColorFromRessource(R.attr.colorFontConfChangedValue));
                else
                    ConfBmsFragment.textViewChanges.setTextColor(getColorFromRessource(R.attr.colorIconDashboardTextColorPrimary));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * Resolves a theme attribute through the fragment's context, following references, and returns
     * typedValue.data, which holds the color int when the attribute resolves to a color.
     */
    public int getColorFromRessource(int ressource) {
        TypedValue typedValue = new TypedValue();
        ConfBmsFragment.getContext().getTheme().resolveAttribute(ressource, typedValue, true);
        int color = typedValue.data;
        return color;
    }
}
