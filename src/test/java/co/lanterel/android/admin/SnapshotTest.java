/*
 * Connects to `bms` and follows the snapshot files written under MainActivity.SNAPSHOT_PATH_FILE.
 * The RT file holds one JSON object. The events file holds one JSON object per line, whose "type"
 * values must come in the order start, event, event, conf, end as the BMS errors change, a
 * configuration Get is made and the link drops. SnapshotManager then marks the RT file as sent and
 * drains the events file.
 */
package co.lanterel.android.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.lanterel.android.admin.classes.SnapshotManager;
import co.lanterel.android.admin.fragments.ConfBmsFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class SnapshotTest extends AppOnBms {

    @Test
    public void snapshotsFollowTheConnection() throws Exception {
        MainActivity.SavedTimerFrequency = 0;
        ConfBmsFragment conf = connect().confBmsFragment;
        File events = new File(MainActivity.SNAPSHOT_PATH_FILE, bms.name + "_event.txt");
        File rt = new File(MainActivity.SNAPSHOT_PATH_FILE, bms.name + "_RT.txt");
        until(() -> events.exists() && rt.exists());
        JSONObject snapshot = new JSONObject(new String(Files.readAllBytes(rt.toPath())));
        assertEquals("rt", snapshot.getString("type"));
        assertEquals(bms.address, snapshot.getString("sender"));
        // Entry 4 of "variables" must carry the BMS name.
        assertEquals(bms.name, snapshot.getJSONArray("variables").getJSONObject(4).getString("value"));

        bms.errors[0] = 2;
        until(() -> types(events).contains("event"));
        // fewer errors than the last snapshot held, and the first one clears
        bms.errors = new int[13];
        // The check is contains and not equals, so any lines written later do not break it.
        until(() -> types(events).contains("event event"));
        conf.buttonGet.performClick();
        until(() -> types(events).contains("conf"));
        bms.goAway();
        until(() -> types(events).endsWith("end"));
        // This is checked after "end", so the whole sequence has been written by now.
        assertTrue(types(events).startsWith("start event event"));

        SnapshotManager.readRT(app, battery());
        // readRT must rewrite the RT file with "sent" set to "yes".
        assertEquals("yes", new JSONObject(new String(Files.readAllBytes(rt.toPath()))).getString("sent"));

        assertTrue(SnapshotManager.ContainsData(events));
        List<String> lines = SnapshotManager.GetSnapshotsFromFile(events);
        // The five lines are start, event, event, conf and end. The read must empty the file of
        // data, so the next ContainsData check returns false.
        assertEquals(5, lines.size());
        assertFalse(SnapshotManager.ContainsData(events));
        assertTrue(SnapshotManager.isOnline(app));
    }

    // The types of the events written so far, in order
    private static String types(File events) {
        // The types are joined with single spaces. A read or JSON failure is rethrown as an
        // AssertionError.
        StringBuilder types = new StringBuilder();
        try {
            for (String line : Files.readAllLines(events.toPath())) {
                types.append(types.length() > 0 ? " " : "").append(new JSONObject(line).getString("type"));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return types.toString();
    }
}
