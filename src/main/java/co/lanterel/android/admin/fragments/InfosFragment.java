/*
 * Shows the connected battery's cells, temperature sensors, errors and identity fields in three
 * list views and a set of text views, all read from
 * IonBluetoothLeManager.getInstance().connectedBattery. onCreateView gives the adapters that
 * battery's own lists. onResume starts SyncData, a background loop that posts a refresh to the UI
 * thread each period. Each refresh resizes any list whose item count changed, re-sorts cells with
 * CellComparator by sortCellNumber, notifies the adapters and rewrites the text views. The loop
 * ends once the fragment has no activity, GlobalBattery reports the activity not visible, or a
 * later onResume has started a new loop.
 */
package co.lanterel.android.admin.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import co.lanterel.android.admin.R;
import co.lanterel.android.admin.classes.CellAdapter;
import co.lanterel.android.admin.classes.ErrorAdapter;
import co.lanterel.android.admin.classes.GlobalBattery;
import co.lanterel.android.admin.classes.TemperatureAdapter;
import co.lanterel.android.lib.IonBluetoothLeManager;
import co.lanterel.android.lib.data.model.Cell;
import co.lanterel.android.lib.data.model.Temperature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class InfosFragment extends Fragment {

	private ListView listViewCell, listViewTemperature, listViewError;
	private CellAdapter adapterCell;
	private TemperatureAdapter adapterTemperature;
	private ErrorAdapter adapterError;
	private TextView textViewSerialNumber, textViewRevision, textViewDate, textViewChemistry, textViewCellsNumber, textViewTempSensorsNumber;
	private ImageView imageViewSortCells;

	public static final int SORT_NONE = 0;
	public static final int SORT_UP = 1;
	public static final int SORT_DOWN = 2;
	/**
	 * Item counts seen at the previous refresh; SyncData compares them with the current list sizes
	 * to decide which list views need their height recomputed, and starting at 0 means a non-empty
	 * list is resized on the first pass.
	 */
	public int lastCellNumber = 0;
	public int lastTemperatureNumber = 0;
	public int lastErrorNumber = 0;
	private volatile int syncGeneration = 0;

	/**
	 * Cycles SORT_NONE, SORT_UP, SORT_DOWN and back to SORT_NONE on each long press of the cell
	 * list; CellComparator reads it on every refresh.
	 */
	public int sortCellNumber = SORT_NONE;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_infos, container, false);

		// The adapter is handed the battery's cells list; SyncData later sorts that same list and
		// then notifies this adapter.
		adapterCell = new CellAdapter(getActivity(),
				IonBluetoothLeManager.getInstance().connectedBattery.cells);

		listViewCell = (ListView) rootView.findViewById(R.id.listViewCells);
		listViewCell.setAdapter(adapterCell);
		listViewCell.setFocusable(false);

		// Sizes the list to show all current rows at once; SyncData repeats this whenever the row
		// count changes.
		justifyListViewHeightBasedOnChildren(listViewCell);

		adapterTemperature = new TemperatureAdapter(getActivity(),
				IonBluetoothLeManager.getInstance().connectedBattery.temperatures);

		listViewTemperature = (ListView) rootView.findViewById(R.id.listViewTemperatures);
		listViewTemperature.setAdapter(adapterTemperature);
		listViewTemperature.setFocusable(false);

		justifyListViewHeightBasedOnChildren(listViewTemperature);


		adapterError = new ErrorAdapter(getActivity(),
				IonBluetoothLeManager.getInstance().connectedBattery.errors);

		listViewError = (ListView) rootView.findViewById(R.id.listViewErrors);
		listViewError.setAdapter(adapterError);
		listViewError.setFocusable(false);

		justifyListViewHeightBasedOnChildren(listViewError);


		textViewSerialNumber = (TextView) rootView.findViewById(R.id.textViewSerialNumber);
		textViewRevision = (TextView) rootView.findViewById(R.id.textViewRevision);
		textViewDate = (TextView) rootView.findViewById(R.id.textViewDate);
		textViewChemistry = (TextView) rootView.findViewById(R.id.textViewChemistry);
		textViewCellsNumber = (TextView) rootView.findViewById(R.id.textViewCellsNumber);
		textViewTempSensorsNumber = (TextView) rootView.findViewById(R.id.textViewTempSensorsNumber);

		imageViewSortCells = (ImageView) rootView.findViewById(R.id.imageViewSortCells);

		//Un long clic change l'ordre de tri des cellules (aucun, croissant, décroissant)
		listViewCell.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {

				// A long press anywhere in the cell list advances the sort mode and swaps the icon
				// at once, but the cells are only re-sorted on the next SyncData pass. Returning
				// true consumes the press.
				if(sortCellNumber == SORT_DOWN){
					sortCellNumber = SORT_NONE;
					imageViewSortCells.setImageResource(R.drawable.sort_none);
				}else if(sortCellNumber == SORT_NONE){
					sortCellNumber++;
					imageViewSortCells.setImageResource(R.drawable.sort_up);
				}else if(sortCellNumber == SORT_UP){
					imageViewSortCells.setImageResource(R.drawable.sort_down);
					sortCellNumber++;
				}

				return true;
			}
		});

		//Quand un item est long clické alors on fait la sélection
		listViewTemperature.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {

				// Leaves exactly one sensor active: all flags are cleared, then the pressed
				// position is set, and pos indexes the same list the adapter shows.
				for (Temperature temperature : IonBluetoothLeManager.getInstance().connectedBattery.temperatures){
					temperature.active =  false;
				}

				IonBluetoothLeManager.getInstance().connectedBattery.temperatures.get(pos).active =  true;

				return true;
			}
		});

		//Initialise Battery Infos
		InitialiseBatteryInfos();


		return rootView;
	}

	//Synchronise data with Battery object
	public void SyncData(){
		// Every call starts its own thread and ends the one before it; a loop also stops when
		// getActivity() is null or the activity is reported not visible.
		final int generation = ++syncGeneration;
		new Thread() { public void run() {
			while(true) {
				final FragmentActivity activity = getActivity();
				if (activity == null || generation != syncGeneration)
					break;
				GlobalBattery globalApp = ((GlobalBattery)activity.getApplication());
				if(!globalApp.isActivityVisible())
					break;

				try {

					if (getActivity() != null) {
						GlobalBattery globalApp2 = ((GlobalBattery)activity.getApplication());
						if (globalApp2.isActivityVisible() ) {
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// The runnable runs later on the UI thread, by which time the
									// fragment may be detached, so the refresh is skipped when
									// there is no activity.
									if (getActivity() != null) {

										// Heights are only recomputed when a list's size changed
										// since the last pass, because each recompute builds and
										// measures a view for every row.
										if (lastCellNumber != IonBluetoothLeManager.getInstance().connectedBattery.cells.size()) {
											justifyListViewHeightBasedOnChildren(listViewCell);
										}
										if (lastTemperatureNumber != IonBluetoothLeManager.getInstance().connectedBattery.temperatures.size()) {
											justifyListViewHeightBasedOnChildren(listViewTemperature);
										}
										if (lastErrorNumber != IonBluetoothLeManager.getInstance().connectedBattery.errors.size()) {
											justifyListViewHeightBasedOnChildren(listViewError);
										}

										// Sorting runs on the UI thread before the adapters are
										// notified, so the cell list redraws in the current
										// sortCellNumber order.
										Collections.sort(IonBluetoothLeManager.getInstance().connectedBattery.cells, new CellComparator());

										adapterCell.notifyDataSetChanged();
										adapterTemperature.notifyDataSetChanged();
										adapterError.notifyDataSetChanged();
										lastCellNumber = IonBluetoothLeManager.getInstance().connectedBattery.cells.size();
										lastTemperatureNumber = IonBluetoothLeManager.getInstance().connectedBattery.temperatures.size();
										lastErrorNumber = IonBluetoothLeManager.getInstance().connectedBattery.errors.size();
										// These counts come from the list sizes, but
										// InitialiseBatteryInfos, called just below, overwrites
										// them with cellNumber and temperatureNumber.
										textViewCellsNumber.setText(IonBluetoothLeManager.getInstance().connectedBattery.cells.size() + "");
										textViewTempSensorsNumber.setText(IonBluetoothLeManager.getInstance().connectedBattery.temperatures.size() + "");
										InitialiseBatteryInfos();
									}
								}

							});
						}
					}
					// Refresh period is 1 s on API 18 and later, 5 s below it.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
						Thread.sleep(1000);
					else
						Thread.sleep(5000);

				} catch (InterruptedException e) {
					// An interrupt is only logged and the loop continues.
					e.printStackTrace();
				}
			}
		}}.start();
	}

	//On resume
	@Override
	public void onResume() {
		super.onResume();
		SyncData();
	}

	//Ajuste la taille d'une listView à son contenu
	public void justifyListViewHeightBasedOnChildren (ListView listView) {

		// Measures every row unconstrained (measure(0, 0) passes UNSPECIFIED for both sides) and
		// sets the list height to the sum plus one divider between each pair of rows, e.g. 3 rows
		// of 40 px with a 1 px divider give 120 + 2 = 122 px.
		ListAdapter adapter = listView.getAdapter();

		if (adapter == null) {
			return;
		} 
		ViewGroup vg = listView;
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// A fresh row view is built for each item, with no recycled view, only so it can be
			// measured.
			View listItem = adapter.getView(i, null, vg);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams par = listView.getLayoutParams();
		par.height = totalHeight + (listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1));
		listView.setLayoutParams(par);
		listView.requestLayout();
	}

	//Initialise textView Battery Informations
	public void InitialiseBatteryInfos(){
		// Needs the text views bound by onCreateView; it runs at the end of onCreateView and again
		// on every SyncData pass. The date field shows eqCycle.
		textViewSerialNumber.setText(IonBluetoothLeManager.getInstance().connectedBattery.bluetoothMacAddress);
		textViewRevision.setText("v" + IonBluetoothLeManager.getInstance().connectedBattery.bmsSoftwareRevision);
		textViewDate.setText("" + IonBluetoothLeManager.getInstance().connectedBattery.eqCycle);
		textViewChemistry.setText(IonBluetoothLeManager.getInstance().connectedBattery.chemistry);
		textViewCellsNumber.setText("" + IonBluetoothLeManager.getInstance().connectedBattery.cellNumber);
		textViewTempSensorsNumber.setText("" + IonBluetoothLeManager.getInstance().connectedBattery.temperatureNumber);
	}


	//Mis à jour des cellules
	public void updatedCellDataListview(ListView listview, ArrayAdapter adapter, ArrayList cells){
		// Copies the items first: if cells is the adapter's own backing list, ArrayAdapter.clear()
		// empties it too, and the copy keeps the items to re-insert in their original order.
		ArrayList temp = new ArrayList();
		for (Object cell : cells) {
			temp.add(cell);
		}
		adapter.clear();
		for (Object t : temp) {
			adapter.insert(t, adapter.getCount());
		}
		adapter.notifyDataSetChanged();
		justifyListViewHeightBasedOnChildren(listview);
	}

	//Cell Comparator for sorting list view
	public class CellComparator implements Comparator<Cell> {
		/**
		 * Orders by voltage, compared as numbers, in SORT_UP or
		 * SORT_DOWN; otherwise it orders numerically by the number in the title, so "Cell 2" comes
		 * before "Cell 10".
		 */
		@Override
		public int compare(Cell c1, Cell c2) {

			int v1 = c1.voltage;
			int v2 = c2.voltage;

			// Titles must hold a space followed by an integer, as initializeCells builds them;
			// otherwise split or parseInt throws during the sort.
			String t1 = (c1.title + "").split(" ")[1];
			String t2 = (c2.title + "").split(" ")[1];

			if(sortCellNumber == SORT_DOWN){
				return Integer.compare(v2, v1);
			}else if(sortCellNumber == SORT_UP){
				return Integer.compare(v1, v2);
			}else{
				return Integer.parseInt(t1) - Integer.parseInt(t2);
			}
		}
	}
}
