/*
 * Unit tests of Battery's arithmetic, run without an Android activity. They cover where cell
 * voltages land from an offset, the voltage error flag and the lowest voltage, total and mean
 * voltage and power, the 50-slot current window with its time estimates, SoC clamping, temperature
 * titles from group masks, max power, current bytes, and what resetBat keeps.
 */
package co.lanterel.android.lib.data.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BatteryTest {

    @Test
    public void voltagesSetCellsFromTheOffsetFlagErrorsAndKeepTheLowest() {
        Battery battery = new Battery();
        battery.initializeCells(6);
        battery.maxVoltage = 4200;

        // The values go to cells from the offset on, so 4250 lands on cell 4 and cell 2 keeps -1
        // until an update reaches it. Because 4250 exceeds maxVoltage 4200, the flag is set and
        // cellError is 4.
        battery.UpdateVoltages(new String[]{"3700", "4250", "3650"}, 3);
        assertEquals(-1, battery.getCellByName(2).voltage);
        assertEquals(4250, battery.getCellByName(4).voltage);
        assertTrue(battery.voltageErrorFlag);
        assertEquals(4, battery.cellError);
        assertEquals("3650", battery.lowestCellVoltage);

        battery.UpdateVoltages(new String[]{"3700", "3710", "3720"}, 0);
        assertFalse(battery.voltageErrorFlag);
        // The lowest is "3700" even though cell 5 still holds 3650, so the lowest voltage comes
        // from the latest update only.
        assertEquals("3700", battery.lowestCellVoltage);

        battery.UpdateMeanVoltage();
        assertEquals(3700 + 3710 + 3720 + 3700 + 4250 + 3650, battery.totalVoltage);
        // 22730 / 6 is integer division, which gives 3788.
        assertEquals(22730 / 6, battery.meanCellVoltage, 0);

        battery.current = 10;
        battery.UpdatePower();
        // 22730 mV × 10 A / 1000 = 227.3.
        assertEquals(227.3f, battery.power, 0.001);
    }

    @Test
    public void meanCurrentAveragesAWindowOfFiftyAbsoluteSamples() {
        Battery battery = new Battery();
        battery.d1c = 100;
        battery.soc = 0.5f;
        battery.current = -10;
        for (int i = 0; i < 50; i++) {
            battery.UpdateMeanCurrent();
        }
        // 500 is 50 × |−10|, the window's sum of absolute values.
        assertEquals(500, battery.meanWindowedAmps, 0);
        // Both estimates give 5, consistent with d1c 100 × 0.5 / 10 A. With soc at 0.5, charge and
        // discharge come out the same.
        assertEquals(5, battery.timeToGo, 0.0001);
        assertEquals(5, battery.timeToCharge, 0.0001);

        // the 51st call stores nothing and restarts at slot 0
        battery.current = 20;
        battery.UpdateMeanCurrent();
        assertEquals(0, battery.meanAmpsCounter);
        battery.UpdateMeanCurrent();
        // 510 = 500 − 10 + 20, because slot 0's 10 was replaced by 20.
        assertEquals(510, battery.meanWindowedAmps, 0);
    }

    @Test
    public void socIsClampedBetweenZeroAndOne() {
        Battery battery = new Battery();
        battery.meanCellVoltage = 3050;
        battery.Soc();
        assertEquals(0.5, battery.soc, 0.001);
        battery.meanCellVoltage = 4500;
        battery.Soc();
        // 4500 would exceed 1 and 2000 would drop below 0, so both are clamped.
        assertEquals(1, battery.soc, 0);
        battery.meanCellVoltage = 2000;
        battery.Soc();
        assertEquals(0, battery.soc, 0);
    }

    @Test
    public void temperaturesAreTitledByPositionThenByMask() {
        Battery battery = new Battery();
        battery.initializeTemperatures(7);
        // Before any mask, index 5 is titled "Internal BMS 1" and index 0 is active while index 1
        // is not.
        assertEquals("Internal BMS 1", battery.temperatures.get(5).title);
        assertTrue(battery.temperatures.get(0).active);
        assertFalse(battery.temperatures.get(1).active);

        // Masks {2, 3} mean two external sensors and then an internal one (index 2), followed by
        // three external sensors (indices 3 to 5) and then an internal one (index 6). Titles count
        // from 1.
        battery.organizeTemperatures(new String[]{"2", "3"});
        assertEquals("Sensor 3 - BMS Internal", battery.temperatures.get(2).title);
        assertEquals("Sensor 6", battery.temperatures.get(5).title);
        assertEquals("Sensor 7 - BMS Internal", battery.temperatures.get(6).title);
    }

    @Test
    public void maxPowerCurrentBytesAndReset() {
        Battery battery = new Battery();
        battery.maxCurrent = 150;
        battery.maxVoltage = 4200;
        battery.UpdateMaxPower();
        // 630 = 150 × 4200 / 1000.
        assertEquals(630, battery.maxPower, 0);

        battery.UpdateCurrent(new byte[]{1, 2});
        // Each byte is read as a digit with its sign dropped, so {1, 2} gives 12, {−3} gives 3 and
        // {1, −3} gives 13.
        assertEquals(12, battery.current, 0);
        battery.UpdateCurrent(new byte[]{-3});
        assertEquals(3, battery.current, 0);
        battery.UpdateCurrent(new byte[]{1, -3});
        assertEquals(13, battery.current, 0);

        battery.initializeCells(2);
        battery.name = "BMS";
        battery.valuesReceived[3] = true;
        // resetBat must clear the name, the cells and the received flags but keep maxCurrent.
        battery.resetBat();
        assertEquals("", battery.name);
        assertEquals(0, battery.cells.size());
        assertFalse(battery.valuesReceived[3]);
        assertEquals(150, battery.maxCurrent);
    }
}
