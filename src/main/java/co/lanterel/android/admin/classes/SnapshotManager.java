package co.lanterel.android.admin.classes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.Time;
import android.util.Log;

import co.lanterel.android.admin.MainActivity;
import co.lanterel.android.lib.data.model.Battery;
import co.lanterel.android.lib.data.model.Cell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SnapshotManager.java:
 *
 * This class takes care of creating the Snapshots and storing them in internal phone storage. It also checks
 * the availability of Internet.
 */

public class SnapshotManager {

  public static double lastRtDate = 0;

  /**
   * The UpdateSnapshot method creates the JSONObject to update this data in the DataBase.
   *
   * @param context Main Context
   * @param connectedBattery The battery connected in this moment in the system
   */
  public static void UpdateSnapshotsData(Context context, Battery connectedBattery) throws IOException, JSONException {
    Boolean valuesChecked = true;
    for (int i = 0; i < connectedBattery.valuesReceived.length; i++) {
      if (!connectedBattery.valuesReceived[i]) {
        valuesChecked = connectedBattery.valuesReceived[i];
        break;
      }
    }

    if (valuesChecked) {
      JSONObject currentSnap = GetJsonSnapshot(connectedBattery, "rt");

      // Update the RT once the saved timer frequency (in seconds) has elapsed
      Time now = new Time();
      now.setToNow();
      if (now.toMillis(true) - lastRtDate > MainActivity.SavedTimerFrequency * 1000) {
        writeNewRT(connectedBattery.name, currentSnap.toString());
        lastRtDate = now.toMillis(true);
      }

      // Compare to see if there is any event:
      if (connectedBattery.lastSnapshot != null) {
        JSONArray lastSnapVariables = connectedBattery.lastSnapshot.getJSONArray("variables");
        boolean event = false;
        JSONArray currentSnapVariables = currentSnap.getJSONArray("variables");
        for (int i = 0; i < Math.min(lastSnapVariables.length(), currentSnapVariables.length()); i++) {
          JSONObject varLast = (JSONObject) lastSnapVariables.get(i);
          JSONObject varCurrent = (JSONObject) currentSnapVariables.get(i);

          if (varLast.getString("name").contains("event") &&
              varLast.getString("name").equals(varCurrent.getString("name")) &&
              !varLast.get("value").equals(varCurrent.get("value"))) {
            varCurrent.put("change", 1);
            event = true;
          }
        }
        if (event) {
          currentSnap.put("type", "event");
          writeNewEvent(connectedBattery.name, currentSnap.toString());
        }
      }
      else {
        currentSnap.put("type", "start");
        writeNewEvent(connectedBattery.name, currentSnap.toString());
      }
      connectedBattery.lastSnapshot = currentSnap;
    }
  }

  /**
   * The WriteEndSnapshot method creates the JSONObject to update this data in the DataBase.
   *
   * @param context Main Context
   * @param connectedBattery The battery connected in this moment in the system
   */
  public static void WriteEndSnapshot(Context context, Battery connectedBattery) throws IOException, JSONException {
    Boolean valuesChecked = true;
    for (int i = 0; i < connectedBattery.valuesReceived.length; i++) {
      if (!connectedBattery.valuesReceived[i]) {
        valuesChecked = connectedBattery.valuesReceived[i];
        break;
      }
    }

    if (valuesChecked) {
      JSONObject currentSnap = GetJsonSnapshot(connectedBattery, "rt");
      currentSnap.put("type", "end");
      writeNewEvent(connectedBattery.name, currentSnap.toString());
    }
  }

  /**
   * The WriteConfSnapshot method creates the JSONObject to update this data in the DataBase.
   *
   * @param connectedBattery The battery connected in this moment in the system
   */
  public static void WriteConfSnapshot(Battery connectedBattery, List<BmsVariable> bmsVariableList) {
    JSONObject currentSnap = GetJsonSnapshotConf(connectedBattery, bmsVariableList);
    writeNewEvent(connectedBattery.name, currentSnap.toString());
  }

  /**
   * The GetJsonSnapshot method generates the Json Object from the connected battery.
   *
   * @param connectedBattery The battery connected in this moment in the system
   * @return Json object of the battery
   */
  public static JSONObject GetJsonSnapshot(Battery connectedBattery, String type) {

    JSONObject snapshot = new JSONObject();
    JSONArray jsonVariablesArray = new JSONArray();
    try {
      Time now = new Time();
      now.setToNow();
      jsonVariablesArray.put(CreateJsonVariable("sent", false, "bool", 0));
      jsonVariablesArray.put(CreateJsonVariable("date", now.toMillis(true), "long", 0));
      if (MainActivity.currentLocation != null) {
        jsonVariablesArray.put(CreateJsonVariable("latitude", MainActivity.currentLocation.getLatitude(), "double", 0));
        jsonVariablesArray.put(CreateJsonVariable("longitude", MainActivity.currentLocation.getLongitude(), "double", 0));
      } else {
        jsonVariablesArray.put(CreateJsonVariable("latitude", 0, "double", 0));
        jsonVariablesArray.put(CreateJsonVariable("longitude", 0, "double", 0));
      }
      jsonVariablesArray.put(CreateJsonVariable("bms_name", connectedBattery.name, "string", 0));
      jsonVariablesArray.put(CreateJsonVariable("device_id", MainActivity.DEVICE_ANDROID_ID, "string", 0));
      jsonVariablesArray.put(CreateJsonVariable("mobile_app_rev", "1.0.0", "string", 0));
      jsonVariablesArray.put(CreateJsonVariable("firmware_rev", connectedBattery.bmsSoftwareRevision, "string", 0));
      jsonVariablesArray.put(CreateJsonVariable("connection_type", "bluetooth", "string", 0));
      jsonVariablesArray.put(CreateJsonVariable("chemistry", connectedBattery.chemistry, "string", 0));
      jsonVariablesArray.put(CreateJsonVariable("eq_cycle", connectedBattery.eqCycle, "float", 0));
      jsonVariablesArray.put(CreateJsonVariable("cell_number", connectedBattery.cellNumber, "int", 0));
      jsonVariablesArray.put(CreateJsonVariable("temperature_number", connectedBattery.temperatureNumber, "int", 0));
      jsonVariablesArray.put(CreateJsonVariable("soh", connectedBattery.soh, "float", 0));
      jsonVariablesArray.put(CreateJsonVariable("sop", connectedBattery.sop, "float", 0));
      jsonVariablesArray.put(CreateJsonVariable("soc", connectedBattery.soc, "float", 0));
      jsonVariablesArray.put(CreateJsonVariable("discharge", connectedBattery.isDischargeRelayActive, "bool", 0));
      jsonVariablesArray.put(CreateJsonVariable("charge", connectedBattery.isChargeRelayActive, "bool", 0));
      jsonVariablesArray.put(CreateJsonVariable("precharge", connectedBattery.isPrechargeRelayActive, "bool", 0));
      jsonVariablesArray.put(CreateJsonVariable("fan", connectedBattery.isFanActive, "bool", 0));
      jsonVariablesArray.put(CreateJsonVariable("amps", connectedBattery.current, "float", 0));
      jsonVariablesArray.put(CreateJsonVariable("max_current", connectedBattery.maxCurrent, "float", 0));
      jsonVariablesArray.put(CreateJsonVariable("max_voltage", connectedBattery.maxVoltage, "float", 0));
      jsonVariablesArray.put(CreateJsonVariable("min_voltage", connectedBattery.minVoltage, "float", 0));
      jsonVariablesArray.put(CreateJsonVariable("max_temp", connectedBattery.maxTemp, "float", 0));
      jsonVariablesArray.put(CreateJsonVariable("min_temp", connectedBattery.minTemp, "float", 0));
      jsonVariablesArray.put(CreateJsonVariable("d1c", connectedBattery.d1c, "float", 0));

      List<Cell> copyCellList = new ArrayList<>();
      for (int i = 0; i < connectedBattery.cells.size(); i++) {
        copyCellList.add(connectedBattery.cells.get(i));
      }

      // Sort the cells by the number in their title
      Collections.sort(copyCellList, new CellComparator());

      for (int i = 0; i < copyCellList.size(); i++) {
        jsonVariablesArray.put(CreateJsonVariable("cell_voltage_" + i, copyCellList.get(i).voltage, "int", 0));
        jsonVariablesArray.put(CreateJsonVariable("cell_balancing_" + i, copyCellList.get(i).isBalancing, "bool", 0));
      }
      for (int i = 0; i < connectedBattery.temperatures.size(); i++) {
        jsonVariablesArray.put(CreateJsonVariable("temperature_" + i, connectedBattery.temperatures.get(i).temperature, "float", 0));
      }

      for (int i = 0; i < connectedBattery.errors.size(); i++) {
        jsonVariablesArray.put(CreateJsonVariable("event_error_" + i, connectedBattery.errors.get(i), "int", 0));
      }

      snapshot.put("date", now.toMillis(true));
      snapshot.put("sender", connectedBattery.bluetoothMacAddress);
      snapshot.put("type", type);
      snapshot.put("sent", "no");
      snapshot.put("variables", jsonVariablesArray);
    } catch (JSONException e) {
      e.printStackTrace();
      snapshot = null;
    }

    return snapshot;
  }

  /**
   * The GetJsonSnapshotConf method generates the configuration Json Object from the given BMS variables.
   *
   * @param connectedBattery The battery connected in this moment in the system
   * @param listBmsVariables The configuration variables of the battery
   * @return Json object of the configuration
   */
  public static JSONObject GetJsonSnapshotConf(Battery connectedBattery, List<BmsVariable> listBmsVariables) {

    JSONObject snapshot = new JSONObject();
    JSONArray jsonVariablesArray = new JSONArray();
    try {
      Time now = new Time();
      now.setToNow();
      jsonVariablesArray.put(CreateJsonVariable("date", now.toMillis(true), "long", 0));
      for (BmsVariable variable : listBmsVariables) {
        jsonVariablesArray.put(CreateJsonVariable(variable.Id + "", variable.Value, "string", 0));
      }
      snapshot.put("date", now.toMillis(true));
      snapshot.put("sender", connectedBattery.bluetoothMacAddress);
      snapshot.put("type", "conf");
      snapshot.put("sent", "no");
      snapshot.put("variables", jsonVariablesArray);
    } catch (JSONException e) {
      e.printStackTrace();
      snapshot = null;
    }

    return snapshot;
  }

  /**
   * Compares cells by the number in their title for sorting.
   */
  public static class CellComparator implements Comparator<Cell> {
    @Override
    public int compare(Cell left, Cell right) {
      String cellTitleLeft = (left.title + "").split(" ")[1];
      String cellTitleRight = (right.title + "").split(" ")[1];
      return Integer.parseInt(cellTitleLeft) - Integer.parseInt(cellTitleRight);
    }
  }

  /**
   * The CreateJsonVariable method generates the Json Object of a single variable.
   *
   * @param name  Variable name
   * @param value Variable value
   * @param type  Variable type
   * @param change Flag to show or not if the Value given is something we want to highlight
   * @return Json object of the variable
   */
  public static JSONObject CreateJsonVariable(String name, String value, String type, int change) throws JSONException {
    JSONObject jsonVariable = new JSONObject();
    jsonVariable.put("name", name);
    jsonVariable.put("value", value);
    jsonVariable.put("type", type);
    jsonVariable.put("change", change);
    return jsonVariable;
  }

  public static JSONObject CreateJsonVariable(String name, long value, String type, int change) throws JSONException {
    JSONObject jsonVariable = new JSONObject();
    jsonVariable.put("name", name);
    jsonVariable.put("value", value);
    jsonVariable.put("type", type);
    jsonVariable.put("change", change);
    return jsonVariable;
  }

  public static JSONObject CreateJsonVariable(String name, int value, String type, int change) throws JSONException {
    JSONObject jsonVariable = new JSONObject();
    jsonVariable.put("name", name);
    jsonVariable.put("value", value);
    jsonVariable.put("type", type);
    jsonVariable.put("change", change);
    return jsonVariable;
  }

  public static JSONObject CreateJsonVariable(String name, float value, String type, int change) throws JSONException {
    JSONObject jsonVariable = new JSONObject();
    jsonVariable.put("name", name);
    jsonVariable.put("value", value);
    jsonVariable.put("type", type);
    jsonVariable.put("change", change);
    return jsonVariable;
  }

  public static JSONObject CreateJsonVariable(String name, double value, String type, int change) throws JSONException {
    JSONObject jsonVariable = new JSONObject();
    jsonVariable.put("name", name);
    jsonVariable.put("value", value);
    jsonVariable.put("type", type);
    jsonVariable.put("change", change);
    return jsonVariable;
  }

  public static JSONObject CreateJsonVariable(String name, boolean value, String type, int change) throws JSONException {
    JSONObject jsonVariable = new JSONObject();
    jsonVariable.put("name", name);
    jsonVariable.put("value", value);
    jsonVariable.put("type", type);
    jsonVariable.put("change", change);
    return jsonVariable;
  }

  /**
   * This method reads the real time file of the battery and, if its snapshot has not been sent yet,
   * marks it as sent and writes it back.
   *
   * @param context Main Context
   * @param connectedBattery The battery connected in this moment in the system
   */
  public static void readRT(Context context, Battery connectedBattery) {
    File path = new File(MainActivity.SNAPSHOT_PATH_FILE);
    File file = new File(path, connectedBattery.name + "_RT.txt");

    StringBuilder text = new StringBuilder();

    try {
      BufferedReader br = new BufferedReader(new FileReader(file));
      String line;

      while ((line = br.readLine()) != null) {
        text.append(line);
        text.append('\n');
      }

      br.close();

      JSONObject snapshot = new JSONObject(text.toString());
      if (snapshot.getString("sent").equals("no")) {
        snapshot.put("sent", "yes");
        writeNewRT(connectedBattery.name, snapshot.toString());
      }
    } catch (IOException e) {
      // File missing or not readable: nothing to check
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * This method stores the new Event in the file identified per Battery name.
   *
   * @param BmsName Name of the Connected Battery.
   * @param data    The snapshot(Event) to be added to the document.
   */
  public static void writeNewEvent(String BmsName, String data) {
    try {
      File path = new File(MainActivity.SNAPSHOT_PATH_FILE);
      if (!path.exists()) {
        path.mkdirs();
      }

      File dataFile = new File(path, BmsName + "_event.txt");
      if (!dataFile.exists()) {
        dataFile.createNewFile();
      }
      FileOutputStream fOut = null;
      try {
        fOut = new FileOutputStream(dataFile, true);
      } catch (FileNotFoundException e) {
        e.printStackTrace();
        return;
      }
      OutputStreamWriter osw = new OutputStreamWriter(fOut);
      try {
        osw.write(data + "\n");
        osw.flush();
        osw.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    } catch (IOException e) {
      Log.e("Exception", "File write failed: " + e.toString());
    }
  }

  /**
   * This method stores the Real Time snapshot in the file <name>_RT.txt, replacing its content.
   *
   * @param BmsName Battery Name
   * @param data    Real Time data to store
   */
  public static void writeNewRT(String BmsName, String data) throws IOException {
    File path = new File(MainActivity.SNAPSHOT_PATH_FILE);
    if (!path.exists()) {
      path.mkdirs();
    }

    File dataFile = new File(path, BmsName + "_RT.txt");
    if (!dataFile.exists()) {
      dataFile.createNewFile();
    }

    PrintWriter writer = new PrintWriter(dataFile);
    writer.print(data);
    writer.close();
  }

  /**
   * This method gets all the snapshots stored in the file, one per line, and then empties the file.
   *
   * @param file File from where the method need to extract all the data
   * @return List of all the snapshot inside the file
   */
  public static List<String> GetSnapshotsFromFile(File file) {
    List<String> snapList = new ArrayList<String>();

    StringBuilder text = new StringBuilder();

    try {
      BufferedReader br = new BufferedReader(new FileReader(file));
      String line;

      while ((line = br.readLine()) != null) {
        snapList.add(line);
      }

      br.close();
      // Clean up the file
      PrintWriter writer = new PrintWriter(file);
      writer.print("");
      writer.close();

    } catch (IOException ignored) {
      // Unreadable file: return what was read so far
    }

    return snapList;
  }

  /**
   * This method go to the file and check if the document has some data on it or not.
   *
   * @param file validate if this file has Data on it or not.
   * @return true if the file has at least one line, false otherwise or if it cannot be read
   */
  public static Boolean ContainsData(File file) {
    Boolean exists;
    String line;

    try {
      BufferedReader br = new BufferedReader(new FileReader(file));

      if ((line = br.readLine()) != null) {
        exists = true;
        br.close();
      } else {
        exists = false;
        br.close();
      }

    } catch (IOException ignored) {
      exists = false;
    }

    return exists;
  }

  /**
   * This method checks if the device has internet or not.
   *
   * @param context Context used to get the connectivity service
   * @return true if the user is online- false if not.
   */
  public static boolean isOnline(Context context) {
    ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    return netInfo != null && netInfo.isConnectedOrConnecting();
  }
}
