package co.lanterel.android.admin.classes;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * InputFilterMinMax.java:
 *
 * Refuses an edit whose result is not a number between min and max (both included).
 */

public class InputFilterMinMax implements InputFilter {

  private final float min;
  private final float max;

  public InputFilterMinMax(String min, String max) {
    this.min = Float.parseFloat(min);
    this.max = Float.parseFloat(max);
  }

  @Override
  public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
    String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
    try {
      float value = Float.parseFloat(result);
      if (value >= min && value <= max) {
        return null;
      }
    } catch (NumberFormatException ignored) {
      // Not a number: refused below
    }
    return "";
  }
}
