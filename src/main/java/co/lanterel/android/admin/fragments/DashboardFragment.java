/*
 * Shows live readings of the battery held by the IonBluetoothLeManager singleton on four gauges,
 * text labels and indicator icons. onCreateView binds the views and sets the first icon colours.
 * onResume calls DataSync, which starts a background thread; on each pass it posts one Runnable to
 * the UI thread that re-reads preferences and theme colours and copies the connectedBattery fields
 * into the views, then sleeps 100 ms. A thread ends when the fragment has no activity, when
 * GlobalBattery reports the app not visible, or when a later DataSync call has raised
 * syncGeneration. changeGaugeValue, getColorFromRessource and round are the helpers that the UI
 * pass calls.
 */
package co.lanterel.android.admin.fragments;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import co.lanterel.android.admin.MainActivity;
import co.lanterel.android.admin.R;
import co.lanterel.android.admin.classes.GlobalBattery;
import co.lanterel.android.lib.IonBluetoothLeManager;
import co.lanterel.android.lib.data.model.Cell;

import pl.pawelkleczkowski.customgauge.CustomGauge;

public class DashboardFragment extends Fragment
{
    /**
     * Request code that onActivityResult compares against; a match only writes a verbose log line.
     */
    static final int PREFERENCE_REQUEST = 1;  // The request code
    /**
     * Each DataSync call increments this, and its thread keeps the value it was started with. A
     * thread exits once the two differ. For example, a second onResume makes this 2, so the thread
     * holding 1 returns on its next pass. It is volatile so the background threads see the new
     * value.
     */
    private volatile int syncGeneration = 0;  // DataSync's latest loop; older ones end
    private CustomGauge gaugeSoc;
    private CustomGauge gaugePower;
    private CustomGauge gaugeHealth;
    private CustomGauge gaugeBoost;

    private TextView textViewSoc;
    private TextView textViewUnitSoc;
    private TextView textViewPower;
    private TextView textViewUnitPower;
    private TextView textViewHealth;
    private TextView textViewUnitHealth;
    private TextView textViewBoost;
    private TextView textViewUnitBoost;
    private TextView textViewTemp;
    private TextView textViewUnitTemp;
    private TextView textViewVolt;
    private TextView textViewDischarge;
    private TextView textViewCharge;
    private TextView textViewPrecharge;
    private TextView textViewDemo;
    private ImageView imageViewWarning;
    private ImageView imageViewIndicatorHealth;
    private ImageView imageViewIndicatorAc;
    private ImageView imageViewIndicatorBalance;
    private ImageView imageViewIndicatorBoost;

    public boolean InDemo = false;

    int i;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        gaugeSoc = (CustomGauge) rootView.findViewById(R.id.gaugeSoc);
        gaugeBoost = (CustomGauge) rootView.findViewById(R.id.gaugeBoost);
        gaugeHealth = (CustomGauge) rootView.findViewById(R.id.gaugeHealth);
        gaugePower = (CustomGauge) rootView.findViewById(R.id.gaugePower);

        textViewSoc = (TextView) rootView.findViewById(R.id.textViewSoc);
        textViewUnitSoc = (TextView) rootView.findViewById(R.id.textViewUnitSoc);
        textViewPower = (TextView) rootView.findViewById(R.id.textViewPower);
        textViewUnitPower = (TextView) rootView.findViewById(R.id.textViewUnitPower);
        textViewBoost = (TextView) rootView.findViewById(R.id.textViewBoost);
        textViewUnitBoost = (TextView) rootView.findViewById(R.id.textViewUnitBoost);
        textViewHealth = (TextView) rootView.findViewById(R.id.textViewHealth);
        textViewUnitHealth = (TextView) rootView.findViewById(R.id.textViewUnitHealth);
        textViewTemp = (TextView) rootView.findViewById(R.id.textViewTemp);
        textViewUnitTemp = (TextView) rootView.findViewById(R.id.textViewUnitTemp);
        textViewVolt = (TextView) rootView.findViewById(R.id.textViewVolt);
        textViewDischarge = (TextView) rootView.findViewById(R.id.textViewDischarge);
        textViewCharge  = (TextView) rootView.findViewById(R.id.textViewCharge);
        textViewPrecharge  = (TextView) rootView.findViewById(R.id.textViewPrecharge);
        textViewDemo = (TextView) rootView.findViewById(R.id.textViewDemo);

        imageViewWarning = (ImageView) rootView.findViewById(R.id.imageViewWarning);
        imageViewIndicatorHealth = (ImageView) rootView.findViewById(R.id.imageViewIndicatorHealth);
        imageViewIndicatorBoost = (ImageView) rootView.findViewById(R.id.imageViewIndicatorBoost);
        imageViewIndicatorBalance = (ImageView) rootView.findViewById(R.id.imageViewIndicatorBalance);
        imageViewIndicatorAc = (ImageView) rootView.findViewById(R.id.imageViewIndicatorAc);

        // Must run after the image views above are bound, because it sets colour filters on them.
        SetIndicatorsColorFilter();

        // Tapping the warning icon moves MainActivity's view pager to page index 1. The cast
        // assumes the host activity is MainActivity.
        imageViewWarning.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((MainActivity) getActivity()).mViewPager.setCurrentItem(1);
            }
        });

        // The icon stays hidden until a DataSync pass finds error 1, 2 or 3. Those passes use GONE
        // rather than INVISIBLE to hide it again.
        imageViewWarning.setVisibility(View.INVISIBLE);
        return rootView;
    }

    /**
     * Sets the starting tints. Boost and health always take the dashboard font colour. Balance and
     * AC start in the disabled colour, and the DataSync passes later switch them.
     */
    void SetIndicatorsColorFilter()
    {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getActivity().getTheme();
        // One TypedValue is reused, so each data value is copied out before the next
        // resolveAttribute call overwrites it.
        theme.resolveAttribute(R.attr.colorFontDashboard, typedValue, true);
        int colorFontDashFilter = typedValue.data;
        theme.resolveAttribute(R.attr.colorIconDashboardDisable, typedValue, true);
        int colorNormalDashFilter = typedValue.data;
        imageViewIndicatorBoost.setColorFilter(colorFontDashFilter);
        imageViewIndicatorHealth.setColorFilter(colorFontDashFilter);
        imageViewIndicatorBalance.setColorFilter(colorNormalDashFilter);
        imageViewIndicatorAc.setColorFilter(colorNormalDashFilter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code is checked; the result code and data are ignored.
        if (requestCode == PREFERENCE_REQUEST) {
            Log.v("MyActivity", "index");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Starting a new sync here also retires any thread left from an earlier resume, through
        // syncGeneration.
        DataSync();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Shows the saved units straight away; in power mode the UI pass replaces the power unit
        // with W or kW.
        textViewUnitPower.setText(prefs.getString("power_unit", "A"));
        textViewUnitTemp.setText(prefs.getString("temperature_unit", "°C"));
    }

    /**
     * synchronized keeps concurrent callers from losing an increment, because ++ on a volatile
     * field is not atomic.
     */
    synchronized void DataSync()
    {
        final int generation = ++syncGeneration;
        new Thread()
        {
            public void run()
            {
                // The loop leaves only through the returns below; an interrupt does not end it.
                while(true)
                {
                    final FragmentActivity activity = getActivity();
                    // getActivity is null once the fragment is detached, and a stale generation
                    // means a newer thread has taken over.
                    if (activity == null || generation != syncGeneration)
                        return;
                    final GlobalBattery globalBattery = (GlobalBattery) activity.getApplication();
                    // The visibility flag lives on the Application object, so it covers the whole
                    // app, not just this fragment.
                    if (!globalBattery.isActivityVisible())
                        return;

                    try
                    {
                        // The check here reads getActivity again, but the calls that follow still
                        // use the activity captured above.
                        if (getActivity() != null)
                        {
                            final GlobalBattery globalVariable = (GlobalBattery) activity.getApplication();
                            if (globalVariable.isActivityVisible())
                            {
                                // View changes must happen on the UI thread. The Runnable is only
                                // queued, so it can run after the fragment has detached, which is
                                // why it checks getActivity again.
                                activity.runOnUiThread(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {

                                                if (getActivity() != null)
                                                {


                                                    // Preferences and theme colours are read again on
                                                    // every pass, so changed settings show up without a
                                                    // restart.
                                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                                    String powerUnit = prefs.getString("power_unit", "A");
                                                    String tempUnit = prefs.getString("temperature_unit", "°C");
                                                    String defaultConnectionUnit = prefs.getString("default_connection_type", "Wifi");

                                                    TypedValue typedValue = new TypedValue();
                                                    Resources.Theme theme = getActivity().getTheme();
                                                    theme.resolveAttribute(R.attr.colorFontDashboard, typedValue, true);
                                                    int colorFontDashFilter = typedValue.data;
                                                    theme.resolveAttribute(R.attr.colorIconDashboardDisable, typedValue, true);
                                                    int colorNormalDashFilter = typedValue.data;

                                                    // The "Demo" label appears only when the
                                                    // default_connection_type preference is exactly
                                                    // "Demo".
                                                    if (defaultConnectionUnit.equals("Demo"))
                                                        textViewDemo.setText("Demo");
                                                    else
                                                        textViewDemo.setText("");

                                                    // The text shows soc rounded to a whole number, and
                                                    // the gauge gets soc times 10. For example, soc 45.6
                                                    // gives "46" and a gauge value of 456. Because 100
                                                    // is passed as steps, a gauge value of exactly 100
                                                    // is set without animation.
                                                    textViewSoc.setText("" + Math.round(IonBluetoothLeManager.getInstance().connectedBattery.soc));
                                                    changeGaugeValue(gaugeSoc, Math.round(IonBluetoothLeManager.getInstance().connectedBattery.soc * 10), 100);

                                                    // Each relay label, and the AC icon below it, takes
                                                    // the font colour when its flag is set and the
                                                    // disabled colour when it is not.
                                                    if (IonBluetoothLeManager.getInstance().connectedBattery.isDischargeRelayActive)
                                                        textViewDischarge.setTextColor(getColorFromRessource(R.attr.colorFontDashboard));
                                                    else
                                                        textViewDischarge.setTextColor(getColorFromRessource(R.attr.colorIconDashboardDisable));
                                                    if (IonBluetoothLeManager.getInstance().connectedBattery.isChargeRelayActive)
                                                        textViewCharge.setTextColor(getColorFromRessource(R.attr.colorFontDashboard));
                                                    else
                                                        textViewCharge.setTextColor(getColorFromRessource(R.attr.colorIconDashboardDisable));
                                                    if (IonBluetoothLeManager.getInstance().connectedBattery.isPrechargeRelayActive)
                                                        textViewPrecharge.setTextColor(getColorFromRessource(R.attr.colorFontDashboard));
                                                    else
                                                        textViewPrecharge.setTextColor(getColorFromRessource(R.attr.colorIconDashboardDisable));
                                                    if (IonBluetoothLeManager.getInstance().connectedBattery.isFanActive)
                                                        imageViewIndicatorAc.setColorFilter(colorFontDashFilter);
                                                    else
                                                        imageViewIndicatorAc.setColorFilter(colorNormalDashFilter);

                                                    // Positive current colours the reading with the
                                                    // primary colour; zero or negative uses the theme's
                                                    // dashboard text colour. The value itself is shown
                                                    // without its sign, so this colour is the only sign
                                                    // cue.
                                                    if (IonBluetoothLeManager.getInstance().connectedBattery.current > 0)
                                                        textViewPower.setTextColor(getResources().getColor(R.color.colorPrimary));
                                                    else
                                                        textViewPower.setTextColor(getColorFromRessource(R.attr.colorIconDashboardTextColorPrimary));

                                                    // Any power_unit value containing "A" selects the
                                                    // current display; every other value selects the
                                                    // power display.
                                                    if (powerUnit.contains("A"))
                                                    {
                                                        String currentString;

                                                        // The number of decimals depends on magnitude: 3.456
                                                        // shows "3.46", 45.67 shows "45.7" and 123.4 shows
                                                        // "123".
                                                        if (Math.abs(IonBluetoothLeManager.getInstance().connectedBattery.current) < 10)
                                                            currentString = String.format("%.2f", Math.abs(IonBluetoothLeManager.getInstance().connectedBattery.current));
                                                        else if (Math.abs(IonBluetoothLeManager.getInstance().connectedBattery.current) < 100)
                                                            currentString = String.format("%.1f", Math.abs(IonBluetoothLeManager.getInstance().connectedBattery.current));
                                                        else // A >= 100
                                                            currentString = String.format("%.0f", Math.abs(IonBluetoothLeManager.getInstance().connectedBattery.current));

                                                        textViewPower.setText(currentString);
                                                        // The gauge gets |current| divided by maxCurrent,
                                                        // times 1000. For example, current -25 with
                                                        // maxCurrent 100 gives 250. Passing -9999 as steps
                                                        // means a real reading always takes the animated
                                                        // path.
                                                        changeGaugeValue(gaugePower, Math.abs(Math.round(IonBluetoothLeManager.getInstance().connectedBattery.current / IonBluetoothLeManager.getInstance().connectedBattery.maxCurrent * 1000)), -9999);
                                                    }
                                                    else
                                                    {
                                                        // Power unit
                                                        String powerString;

                                                        // At 1000 or more the display switches to kW with
                                                        // the same decimal rule: 2345 gives "2.35", 23456
                                                        // gives "23.5" and 123456 gives "123".
                                                        if (Math.abs(IonBluetoothLeManager.getInstance().connectedBattery.power) >= 1000)
                                                        {
                                                            textViewUnitPower.setText("kW");
                                                            if (Math.abs(IonBluetoothLeManager.getInstance().connectedBattery.power) < 10000) // 1000 <= P < 10000
                                                                powerString = String.format("%.2f", Math.abs(IonBluetoothLeManager.getInstance().connectedBattery.power / 1000.0));
                                                            else if (Math.abs(IonBluetoothLeManager.getInstance().connectedBattery.power) < 100000)
                                                                powerString = String.format("%.1f", Math.abs(IonBluetoothLeManager.getInstance().connectedBattery.power / 1000.0));
                                                            else // P >= 100000
                                                                powerString = String.format("%.0f", Math.abs(IonBluetoothLeManager.getInstance().connectedBattery.power / 1000.0));
                                                        }
                                                        else
                                                        {
                                                            // Below 1000 the display stays in W: 7.5 gives
                                                            // "7.50" and 250 gives "250".
                                                            textViewUnitPower.setText("W");
                                                            if (Math.abs(IonBluetoothLeManager.getInstance().connectedBattery.power) < 10) // P < 10
                                                                powerString = String.format("%.2f", Math.abs(IonBluetoothLeManager.getInstance().connectedBattery.power));
                                                            else if (Math.abs(IonBluetoothLeManager.getInstance().connectedBattery.power) < 100)
                                                                powerString = String.format("%.1f", Math.abs(IonBluetoothLeManager.getInstance().connectedBattery.power));
                                                            else // P >= 100
                                                                powerString = String.format("%.0f", Math.abs(IonBluetoothLeManager.getInstance().connectedBattery.power));
                                                        }

                                                        textViewPower.setText(powerString);
                                                        // The gauge gets |power| divided by maxCurrent ×
                                                        // cellNumber × (maxVoltage / 1000), with that ratio
                                                        // times 1000 and rounded. Like the current gauge, it
                                                        // always animates.
                                                        changeGaugeValue(gaugePower, Math.abs(Math.round(IonBluetoothLeManager.getInstance().connectedBattery.power / ((IonBluetoothLeManager.getInstance().connectedBattery.maxCurrent * IonBluetoothLeManager.getInstance().connectedBattery.cellNumber * (IonBluetoothLeManager.getInstance().connectedBattery.maxVoltage / 1000)) * 1000))), -9999);
                                                    }

                                                    // Health and boost show their rounded values as text
                                                    // and pass the same numbers to their gauges, with
                                                    // 100 as steps.
                                                    textViewHealth.setText("" + Math.round(IonBluetoothLeManager.getInstance().connectedBattery.soh));
                                                    changeGaugeValue(gaugeHealth, Math.round(IonBluetoothLeManager.getInstance().connectedBattery.soh), 100);

                                                    textViewBoost.setText("" + Math.round(IonBluetoothLeManager.getInstance().connectedBattery.sop));
                                                    changeGaugeValue(gaugeBoost, Math.round(IonBluetoothLeManager.getInstance().connectedBattery.sop), 100);

                                                    // totalVoltage divided by 1000.0 and rounded to one
                                                    // decimal. For example, 48260 gives 48.26, which
                                                    // round turns into 48.3, shown as "48.3 V".
                                                    double Totalvoltage = round(IonBluetoothLeManager.getInstance().connectedBattery.totalVoltage / 1000.0, 1);
                                                    textViewVolt.setText(Totalvoltage + " V");
                                                    textViewUnitTemp.setText(prefs.getString("temperature_unit", "°C"));

                                                    // When the temperature list is empty, the label
                                                    // keeps whatever text it had before.
                                                    if (IonBluetoothLeManager.getInstance().connectedBattery.temperatures.size() > 0)
                                                    {
                                                        int index = 0;

                                                        // Finds the first sensor marked active; if none is
                                                        // active, index stays 0 and the first sensor is
                                                        // shown.
                                                        for (int i = 0; i < IonBluetoothLeManager.getInstance().connectedBattery.temperatures.size(); i++)
                                                        {
                                                            if (IonBluetoothLeManager.getInstance().connectedBattery.temperatures.get(i).active)
                                                            {
                                                               index = i;
                                                                break;
                                                            }
                                                        }
                                                        double temperatureToDisplay = round(IonBluetoothLeManager.getInstance().connectedBattery.temperatures.get(index).temperature, 1);
                                                        // The Celsius branch shows the value rounded to one
                                                        // decimal. The other branch converts the unrounded
                                                        // reading and shows a whole number: 25.0 gives 77.
                                                        if (tempUnit.contains("C"))
                                                            textViewTemp.setText(temperatureToDisplay + "");
                                                        else // °F
                                                            textViewTemp.setText(Math.round((IonBluetoothLeManager.getInstance().connectedBattery.temperatures.get(index).temperature * 1.8 + 32)) + "");
                                                    }

                                                    // A single balancing cell is enough to light the
                                                    // balance indicator.
                                                    boolean isBalancing = false;

                                                    for (Cell myCell : IonBluetoothLeManager.getInstance().connectedBattery.cells)
                                                    {
                                                        if (myCell.isBalancing)
                                                        {
                                                            isBalancing = true;
                                                            break;
                                                        }
                                                    }

                                                    if (isBalancing)
                                                        imageViewIndicatorBalance.setColorFilter(colorFontDashFilter);
                                                    else
                                                        imageViewIndicatorBalance.setColorFilter(colorNormalDashFilter);

                                                    // The warning icon appears when the error list holds
                                                    // 1, 2 or 3; any other codes alone leave it hidden.
                                                    if (IonBluetoothLeManager.getInstance().connectedBattery.errors.contains(1) || IonBluetoothLeManager.getInstance().connectedBattery.errors.contains(2) || IonBluetoothLeManager.getInstance().connectedBattery.errors.contains(3))
                                                        imageViewWarning.setVisibility(View.VISIBLE);
                                                    else
                                                        imageViewWarning.setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                // Sleeps after queuing the Runnable, without waiting for it to
                                // run. The sleep happens only when the visibility checks above
                                // passed.
                                Thread.sleep(100);

                            }
                        }
                    }
                    catch (InterruptedException e)
                    {
                        // The interrupt is only printed; the loop goes on and stops only through
                        // its checks at the top.
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * On API 18 and up, a newValue of -9999 always animates. Any other value animates unless it
     * equals steps, in which case it is set directly. Below API 18 the value is always set
     * directly. For example, newValue 100 with steps 100 jumps straight to 100.
     */
    public void changeGaugeValue(CustomGauge gauge, int newValue, int steps)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            if (newValue != -9999)
            {
                if (newValue != steps)
                {
                    // ofInt with a single target animates from the gauge's current "value", found
                    // through its getter, to newValue over 500 ms, slowing toward the end.
                    ObjectAnimator animation = ObjectAnimator.ofInt(gauge, "value", newValue);
                    animation.setDuration(500);
                    animation.setInterpolator(new DecelerateInterpolator());
                    animation.start();
                }
                else
                    gauge.setValue(newValue);
            }
            else
            {
                ObjectAnimator animation = ObjectAnimator.ofInt(gauge, "value", newValue);
                animation.setDuration(500);
                animation.setInterpolator(new DecelerateInterpolator());
                animation.start();
            }
        }
        else { gauge.setValue(newValue); }
    }

    /**
     * Resolves a theme attribute to its data value, which callers here use as a colour. It needs
     * an attached activity; the UI pass calls it only inside its getActivity check.
     */
    public int getColorFromRessource(int ressource)
    {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getActivity().getTheme();
        theme.resolveAttribute(ressource, typedValue, true);
        int colorFilter = typedValue.data;
        return colorFilter;
    }

    /**
     * Scales up, rounds, then divides back. With precision 1 the scale is 10, so 48.26 becomes
     * 482.6, then 483, then 48.3. Callers here pass only 1; a precision whose power of ten exceeds
     * the int range would be clamped by the cast.
     */
    private static double round(double value, int precision)
    {
        int scale = (int) Math.pow(10, precision);
        return (double) Math.round(value * scale) / scale;
    }
}
