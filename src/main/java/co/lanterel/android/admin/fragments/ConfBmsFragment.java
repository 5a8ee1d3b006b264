/*
 * Downloads a battery management system configuration over Bluetooth LE, shows its variables as
 * table rows, and uploads an edited version as XML. Pressing Get runs getConf, which only switches
 * the shared IonBluetoothLeManager into its get-configuration mode. The raw reply must be in
 * rawConf before displayConfBluetooth is called; that method parses it into BmsVariableList, adds
 * each variable's row and finishes through ui_getConfTerminated. Pressing Set serializes the list
 * into the static confFile and hands it to the manager in set mode. The static getSetConf records
 * which transfer is running and goes back to 0 whenever one ends.
 */
package co.lanterel.android.admin.fragments;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.ColorInt;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.lanterel.android.admin.MainActivity;
import co.lanterel.android.admin.R;
import co.lanterel.android.admin.classes.BmsVariable;
import co.lanterel.android.admin.classes.SnapshotManager;
import co.lanterel.android.lib.IonBluetoothLeManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConfBmsFragment extends Fragment {

    /**
     * Variables of the configuration currently loaded; each one supplies its own tableRow, and the
     * list is emptied together with the table.
     */
    public List<BmsVariable> BmsVariableList = new ArrayList<>();
    public static String confFile = "";

    public Button buttonGet;
    public Button buttonSet;
    public TextView textViewDebug;
    public TextView textViewDebug2;
    public TextView textViewLoadTitle;
    public TextView textViewChanges;
    public TableLayout tableLayoutVariables;
    public ProgressBar progressCircleLoading;
    public ProgressBar progressBarLoading;
    public BmsVariable uncompleteVariable;
    public final static int GET_CONF = 1;
    public final static int SET_CONF = 2;
    /**
     * Holds GET_CONF, SET_CONF or 0 for idle, and is static, so every instance of the fragment
     * sees the same value.
     */
    public static int getSetConf = 0;
    public String rawConf = "";
    public int changeNumber = 0;


    public ConfBmsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any loaded configuration is discarded whenever the fragment pauses, so the user must
        // press Get again after coming back.
        ClearTable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_conf_bms, container, false);
        tableLayoutVariables = (TableLayout) view.findViewById(R.id.tableLayoutVariables);
        buttonGet = (Button) view.findViewById(R.id.buttonGet);
        buttonSet = (Button) view.findViewById(R.id.buttonSet);
        // Set stays disabled until a configuration has loaded, because createConfFile serializes
        // whatever BmsVariableList holds.
        buttonSet.setEnabled(false);
        textViewLoadTitle = (TextView) view.findViewById(R.id.textViewLoadTitle);
        textViewChanges = (TextView) view.findViewById(R.id.textViewChanges);
        progressCircleLoading = (ProgressBar) view.findViewById(R.id.progressCircleLoading);
        progressBarLoading = (ProgressBar) view.findViewById(R.id.progressBarLoading);
        textViewDebug = (TextView) view.findViewById(R.id.textViewDebug);
        textViewDebug2 = (TextView) view.findViewById(R.id.textViewDebug2);
        progressBarLoading.setProgress(0);
        addListener();
        return view;
    }

    public void addListener() {

        buttonGet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both buttons are locked while a transfer is pending; ui_getConfTerminated turns
                // them back on on success or error.
                buttonGet.setEnabled(false);
                buttonSet.setEnabled(false);
                ClearTable();
                textViewLoadTitle.setText("Downloading file...");
                textViewLoadTitle.setVisibility(View.VISIBLE);
                progressCircleLoading.setVisibility(View.VISIBLE);
                getActivity().runOnUiThread(getConf);
            }
        });

        buttonSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The XML must be built before setConf runs, because setConf copies confFile into
                // the manager at that moment.
                createConfFile();
                buttonGet.setEnabled(false);
                buttonSet.setEnabled(false);
                getActivity().runOnUiThread(setConf);

            }
        });

    }

    private Runnable getConf = new Runnable() {
        public void run() {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String connection_type = sharedPref.getString("default_connection_type", "nothing");
            // Needs the activity to report a live connection and the preferred connection type to
            // be exactly "Bluetooth"; if the setting was never saved, the default "nothing" sends
            // this to the error path.
            if (((MainActivity) getActivity()).isConnected == true && connection_type.equals("Bluetooth")) {
                getSetConf = GET_CONF;
                progressBarLoading.setMax(GET_CONF_MAX_PROGRESS_BAR_BT);
                IonBluetoothLeManager.getInstance().bmsCommunicationMode = IonBluetoothLeManager.COMMUNICATION_GET_CONF;
            } else {
                ui_getConfTerminated(true);
            }
        }
    };

    private Runnable setConf = new Runnable() {
        public void run() {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String connection_type = sharedPref.getString("default_connection_type", "nothing");
            // If this check fails, the error path also clears the loaded table and the variable
            // list, so the user has to download the configuration again.
            if (((MainActivity) getActivity()).isConnected == true && connection_type.equals("Bluetooth")) {
                getSetConf = SET_CONF;
                progressBarLoading.setMax(SET_CONF_MAX_PROGRESS_BAR);
                IonBluetoothLeManager.getInstance().confFileToSet = confFile;
                IonBluetoothLeManager.getInstance().bmsCommunicationMode = IonBluetoothLeManager.COMMUNICATION_SET_CONF;
            } else {
                ui_getConfTerminated(true);
            }
        }
    };

    /**
     * Maximum values given to progressBarLoading for each kind of transfer; the fragment itself
     * only sets the maximum and resets progress to 0.
     */
    public static final int GET_CONF_MAX_PROGRESS_BAR_BT = 1300;
    public static final int GET_CONF_MAX_PROGRESS_BAR_WIFI = 7000;
    public static final int SET_CONF_MAX_PROGRESS_BAR = 35;


    public void displayConfBluetooth() {
        try {
            // Any exception from parsing, such as a NumberFormatException on a malformed id, lands
            // in the catch below and resets the screen through the error path.
            TreatBluetoothBmsConfMessage(rawConf);

            for (BmsVariable bmsVariable : BmsVariableList) {
                tableLayoutVariables.addView(bmsVariable.tableRow);
            }

            ui_getConfTerminated(false);

        } catch (Exception e) {
            e.printStackTrace();
            ui_getConfTerminated(true);
        }
    }

    /**
     * Common end point of a transfer: error false keeps the table and enables both buttons, while
     * error true wipes the table and list, enables only Get, and shows a toast.
     */
    public void ui_getConfTerminated(boolean error) {
        progressBarLoading.setProgress(0);
        getSetConf = 0;

        if (error == false) {
            //create conf snapshot for old conf
            SnapshotManager.WriteConfSnapshot(IonBluetoothLeManager.getInstance().connectedBattery,BmsVariableList);

            textViewLoadTitle.setVisibility(View.INVISIBLE);
            progressCircleLoading.setVisibility(View.INVISIBLE);
            buttonGet.setEnabled(true);
            buttonSet.setEnabled(true);
            textViewChanges.setText("0 change");
        } else {
            textViewLoadTitle.setText("No configuration loaded.");
            textViewLoadTitle.setVisibility(View.VISIBLE);
            progressCircleLoading.setVisibility(View.INVISIBLE);
            buttonGet.setEnabled(true);
            buttonSet.setEnabled(false);
            tableLayoutVariables.removeAllViews();
            BmsVariableList.clear();
            progressBarLoading.setProgress(0);
            textViewChanges.setText("");
            Toast toast = Toast.makeText(getContext(), "ERROR : Couldn't load data.", Toast.LENGTH_SHORT);
            toast.show();
        }


    }

    public void ClearTable() {
        // The views are null until onCreateView has run, so a call before then does nothing.
        if (tableLayoutVariables != null) {
            tableLayoutVariables.removeAllViews();
            BmsVariableList.clear();
            buttonSet.setEnabled(false);
            textViewLoadTitle.setText("No configuration loaded.");
            textViewLoadTitle.setVisibility(View.VISIBLE);
            textViewChanges.setText("");
            // Resets the change counter's colour to the theme colour, in case other code
            // recoloured it while counting edits.
            textViewChanges.setTextColor(getColorFromRessource(R.attr.colorIconDashboardTextColorPrimary));
            changeNumber = 0;
        }


    }

    private void createConfFile() {
        try {

            List<String> categoriesStrings = new ArrayList<>();
            // Collects each distinct category once, in order of first appearance; for categories
            // Cell, Temp, Cell the list becomes Cell, Temp.
            for (int i = 0; i < BmsVariableList.size(); i++) {
                if (!categoriesStrings.contains(BmsVariableList.get(i).Category)) categoriesStrings.add(BmsVariableList.get(i).Category);
            }

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.newDocument();

            // root element
            Element rootElement = document.createElement("BMSparam");
            document.appendChild(rootElement);

            // one element per category
            List<Element> categoriesElements = new ArrayList<>();

            for (String cat: categoriesStrings) {
                // The category string is used directly as the XML tag name, so categories must be
                // valid XML element names.
                Element catElement = document.createElement(cat);
                rootElement.appendChild(catElement);
                categoriesElements.add(catElement);
            }

            // Each variable becomes a variable element with id, type, value and name attributes,
            // nested under its category; the example above gives BMSparam containing Cell with two
            // variables and Temp with one.
            for (int i = 0; i < BmsVariableList.size(); i++)
            {
                Element varElement = document.createElement("variable");
                // Appending an empty string turns numeric fields into their text form for
                // setAttribute.
                varElement.setAttribute("id", BmsVariableList.get(i).Id+ "");
                varElement.setAttribute("type", BmsVariableList.get(i).Type+ "");
                varElement.setAttribute("value", BmsVariableList.get(i).Value+ "");
                varElement.setAttribute("name", BmsVariableList.get(i).Name+ "");

                Element catElement = null;
                // Finds the category element by comparing its tag name with the variable's
                // category, the same string used to create it.
                for (int j = 0; j < categoriesElements.size(); j++) {
                    if (BmsVariableList.get(i).Category.equals(categoriesElements.get(j).getTagName())) {
                        catElement = categoriesElements.get(j);
                        break;
                    }
                }

                 catElement.appendChild(varElement);
            }


            TransformerFactory factory= TransformerFactory.newInstance();
            Transformer transformer= factory.newTransformer();
            Properties outFormat = new Properties();
            // Produces indented UTF-8 XML 1.0 with an XML declaration.
            outFormat.setProperty( OutputKeys.INDENT, "yes" );
            outFormat.setProperty( OutputKeys.METHOD, "xml" );
            outFormat.setProperty( OutputKeys.OMIT_XML_DECLARATION, "no" );
            outFormat.setProperty( OutputKeys.VERSION, "1.0" );
            outFormat.setProperty( OutputKeys.ENCODING, "UTF-8" );
            transformer.setOutputProperties( outFormat );
            DOMSource domSource= new DOMSource(document.getDocumentElement());
            OutputStream output= new ByteArrayOutputStream();
            StreamResult result= new StreamResult( output );
            transformer.transform( domSource, result );

            // The result replaces confFile only when serialization succeeds; after a caught
            // exception confFile keeps its previous content.
            confFile = output.toString();



        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
    }

    public void TreatBluetoothBmsConfMessage(String message) {

        // Every "??" pair is removed first, then variables are split on "*", escaped because split
        // takes a regular expression.
        message = message.replace("??", "");
        String[] variablesString = message.split("\\*");
        for (String s : variablesString) {
            // The limit of -1 keeps trailing empty fields, so "5#1#" still yields three parts with
            // an empty value instead of too few parts.
            String[] variableInfos = s.split("#", -1);
            // For the message "3#1#12*4#2#ab" this yields variable 3 of type 1 with value "12" and
            // variable 4 of type 2 with value "ab"; an empty message gives one empty piece, and
            // parsing that id throws.
            int variableId = Integer.parseInt(variableInfos[0]);
            int typeId = Integer.parseInt(variableInfos[1]);
            String variableValue = variableInfos[2];
            boolean completeVariableValue = false;
            // a value split over several messages is appended to the existing variable
            for (BmsVariable bmsVar : BmsVariableList) {
                if (bmsVar.Id == variableId) {
                    bmsVar.Value += variableValue;
                    completeVariableValue = true;
                    break;
                }
            }
            if (completeVariableValue == false) {
                // New variables get "Unknown" for both text fields, since the message carries only
                // id, type and value.
                BmsVariableList.add(new BmsVariable(ConfBmsFragment.this,
                        variableId,
                        "Unknown",
                        typeId,
                        variableValue,
                        "Unknown"));
            }

        }

    }

    /**
     * Resolves a theme attribute and returns its data field, following references, which holds the
     * colour when the attribute points to a colour.
     */
    public int getColorFromRessource(int ressource) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getContext().getTheme();
        theme.resolveAttribute(ressource, typedValue, true);
        @ColorInt int color = typedValue.data;
        return color;
    }

}
