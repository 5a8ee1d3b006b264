/*
 * Drives ConfBmsFragment against BmsStandIn: a get fills the table, edits are counted against the
 * loaded values, and a set reaches the BMS and is followed by a fresh get, after which the regular
 * z+ polling resumes. A second test checks that a failed get, and any get or set after a
 * disconnect, leave the page with no configuration.
 */
package co.lanterel.android.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import co.lanterel.android.admin.classes.BmsVariable;
import co.lanterel.android.admin.fragments.ConfBmsFragment;
import co.lanterel.android.standin.BmsStandIn;

import org.junit.Test;

public class ConfBmsTest extends AppOnBms {

    @Test
    public void getEditAndSetReachTheBms() throws Exception {
        bms.conf.put(5, new String[]{"1", ""});
        ConfBmsFragment conf = connect().confBmsFragment;
        // Position 2 is the configuration page, as MainActivity orders its fragments.
        main.get().mViewPager.setCurrentItem(2);

        conf.buttonGet.performClick();
        until(() -> conf.tableLayoutVariables.getChildCount() == 5);
        assertTrue(bms.commands.contains("gcf+"));
        assertEquals("0 change", conf.textViewChanges.getText().toString());
        assertTrue(conf.buttonGet.isEnabled() && conf.buttonSet.isEnabled());
        // Row index 1 holds variable id 2: rows and ids do not share one numbering.
        BmsVariable current = conf.BmsVariableList.get(1);
        assertEquals(2, current.Id);
        assertEquals("150", current.Value);

        current.editTextValue.setText("160");
        assertEquals("1 change", conf.textViewChanges.getText().toString());
        // Going back to the loaded value removes the change from the count.
        current.editTextValue.setText("150");
        assertEquals("0 change", conf.textViewChanges.getText().toString());

        // A boolean takes 0 or 1 only
        BmsVariable flag = conf.BmsVariableList.get(0);
        // Appending 5 would give 15, so the edit is refused and the text stays 1.
        flag.editTextValue.getText().append("5");
        assertEquals("1", flag.editTextValue.getText().toString());

        conf.BmsVariableList.get(1).editTextValue.setText("160");
        conf.buttonSet.performClick();
        until(() -> "160".equals(bms.conf.get(2)[1]));
        // After a set, MainActivity's receiver clicks Get again, so the table reloads and shows
        // 160 as its initial value.
        until(() -> conf.BmsVariableList.size() == 5 && conf.buttonSet.isEnabled());
        assertEquals("160", conf.BmsVariableList.get(1).textViewInitialValue.getText().toString());
        // back to the regular messages
        int commands = bms.commands.size();
        BmsStandIn.run(500);
        assertEquals("z+", bms.commands.get(bms.commands.size() - 1));
        assertTrue(bms.commands.size() > commands);
    }

    @Test
    public void getEndsWithNoConfigurationWhenNotConnectedOrUnreadable() throws Exception {
        // With a non-numeric first field in entry 5, the get ends without a configuration.
        bms.conf.put(5, new String[]{"x", "1"});
        ConfBmsFragment conf = connect().confBmsFragment;
        conf.buttonGet.performClick();
        until(() -> conf.buttonGet.isEnabled());
        assertNoConfiguration(conf);

        bms.goAway();
        until(() -> !main.get().isConnected);
        conf.buttonGet.performClick();
        // Checked right after each click, with no wait for the BMS.
        assertNoConfiguration(conf);
        conf.buttonSet.performClick();
        assertNoConfiguration(conf);
    }

    private static void assertNoConfiguration(ConfBmsFragment conf) {
        assertEquals("No configuration loaded.", conf.textViewLoadTitle.getText().toString());
        assertEquals(0, conf.tableLayoutVariables.getChildCount());
        assertTrue(conf.buttonGet.isEnabled());
        assertFalse(conf.buttonSet.isEnabled());
    }
}
