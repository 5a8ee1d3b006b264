/*
 * Holds the state of one battery: identity strings, cell and temperature-sensor lists, error
 * codes, relay and error flags, and derived figures such as power, state of charge and remaining
 * times. Raw values come in through UpdateVoltages, UpdateCurrent and UpdateBalancingCell;
 * UpdateMeanVoltage then sets totalVoltage for UpdatePower and meanCellVoltage for Soc, whose soc
 * feeds UpdateMeanCurrent. Cells are found by their generated titles, so initializeCells must run
 * before per-cell updates reach real cells. The public lists are cleared in place, never replaced,
 * so other holders of them see the changes.
 */
package co.lanterel.android.lib.data.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Battery {

	public String bluetoothMacAddress = "";
	public String name = "";
	public String bmsSoftwareRevision = "";
	public String chemistry = "Li-Ion";
	public float eqCycle = 0;
	public float current = 0;
	public float power = 0;
	public String lowestCellVoltage;
	public float soc = 0;
	public float soh = 0;
	public float sop = 0;
	public int cellNumber = 0;
	public int totalVoltage = 0;
	public int d1c;
	public int minVoltage;
	public int maxVoltage;
	public int cellError;
	public boolean isDischargeRelayActive = false;
	public boolean isChargeRelayActive = false;
	public boolean isPrechargeRelayActive = false;
	public boolean isFanActive = false;
	public boolean voltageErrorFlag = false;
	public boolean temperatureErrorFlag = false;
	public boolean activeFlag = false;
	public int minTemp;
	public int maxTemp;
	public int temperatureNumber;
	public int maxCurrent;
	public float maxPower;
	public float meanCellVoltage;
	public int[] cellMap;
	public float meanWindowedAmps;
	public float timeToGo;
	public float timeToCharge;
	/**
	 * Window of the last 50 current samples used by UpdateMeanCurrent; meanAmpsCounter is the next
	 * slot to write.
	 */
	public float[] meanWindowedAmpsTable;
	public int meanAmpsCounter ;


	public JSONObject lastSnapshot = null;
	public ArrayList<Cell> cells;
	public ArrayList<Temperature> temperatures;
	public ArrayList<Integer> errors;

	//Values received flags
	public boolean[] valuesReceived = {false,false,false,false,false,false,false,false,false,false};


	//Constructeur par défaut
	public Battery() {
		// Starts with empty lists and zero counts; cellMap stays null here.
		cells = new ArrayList<Cell>();
		temperatures = new ArrayList<Temperature>();
		errors = new ArrayList<Integer>();
		meanWindowedAmpsTable = new float[50];
	}

	//Constructeur initialisant batterie par défaut
	public Battery(int _cellNumber){
		// Builds a default battery with maxPower = 150 * cellNumber * 4.20, e.g. 10 cells give
		// 6300. The lists filled here are cleared and rebuilt, with titles, by the initialize
		// calls at the end.
		this.cellNumber = _cellNumber;
		cells = new ArrayList<Cell>();
		maxCurrent = 150;
		maxPower = maxCurrent * cellNumber * 4.20f;
		d1c = 1;
		for(int i = 0;i < cellNumber; i++){
			this.cells.add(new Cell());
		}
		cellMap = new int[15];
		temperatureNumber = 1;
		temperatures = new ArrayList<Temperature>();
		for(int i = 0;i < temperatureNumber; i++){
			this.temperatures.add(new Temperature());
		}
		meanWindowedAmpsTable = new float[50];
		initializeCells(_cellNumber);
		initializeTemperatures(temperatureNumber);
	}

	//Initialisation with cellNumber
	public void initializeCells(int _cellNumber){
		this.cellNumber = _cellNumber;
		// Clears in place so holders of the list, such as the cell adapter, see the new cells;
		// each gets title "Cell n" (1-based) and voltage -1 until UpdateVoltages sets it.
		cells.clear();
		for(int i = 0;i < cellNumber; i++){
			cells.add(new Cell());
			cells.get(i).title = "Cell " + (i+1);
			cells.get(i).voltage = -1;
		}
	}

	//Reset Battery values
	public void resetBat(){
		// Restores the no-arg constructor's values; limits, cellError, cellMap and the current
		// window keep their values.
		int i = 0;
		while (i < valuesReceived.length){
			valuesReceived[i] = false;
			i++;
		}
		this.bluetoothMacAddress = "";
		this.name = "";
		this.bmsSoftwareRevision = "";
		this.chemistry = "Li-Ion";
		this.cellNumber = 0;
		this.temperatureNumber = 0;
		this.cells.clear();
		this.temperatures.clear();
		this.errors.clear();
		this.eqCycle = 0;
		this.current = 0;
		this.power = 0;
		this.soc = 0;
		this.soh = 0;
		this.sop = 0;
		this.cellNumber = 0;
		this.totalVoltage = 0;
		this.isDischargeRelayActive = false;
		this.isChargeRelayActive = false;
		this.isPrechargeRelayActive = false;
		this.isFanActive = false;
		this.lastSnapshot = null;
	}

	//Initialisation Temperatures avec temperatureNumber
	public void initializeTemperatures(int _temperatureNumber){
		this.temperatureNumber = _temperatureNumber;
		temperatures.clear();
		for(int i = 0;i < temperatureNumber; i++){
			temperatures.add(new Temperature());
			temperatures.get(i).title = "Sensor " + (i+1);
			// Every third sensor (indexes 2, 5, 8, ...) is titled "Internal BMS k" with k = i/3,
			// e.g. i = 5 gives "Internal BMS 1"; only the first sensor starts active.
			if(i % 3 == 2){
				temperatures.get(i).title = "Internal BMS " + i/3;
			}
			if(i == 0){
				temperatures.get(i).active = true;
			}
		}
	}

	//Organisation des temperatures
	public void organizeTemperatures(String[] masks){

		// Each mask is a count m of external sensors followed by one internal one, so masks
		// {"2","3"} expand to ext, ext, int, ext, ext, ext, int and retitle sensors 1 to 7;
		// temperatures must hold at least that many entries.
		List<Boolean> isExtern = new ArrayList<Boolean>();

		for(int i = 0 ; i < masks.length ; i++){
			int m = Integer.parseInt(masks[i]);

			for(int j = 0 ; j < m ; j++){
				isExtern.add(true);
			}
			isExtern.add(false);
		}

		for(int i = 0 ; i < isExtern.size() ; i++){
			if(isExtern.get(i)){
				temperatures.get(i).title = "Sensor " + (i+1);
			}else{
				temperatures.get(i).title = "Sensor " + (i+1) + " - BMS Internal";
			}
		}

	}

	/**
	* Update the balancing status for a specific cell
	** @param cellNumber:The cell number
	** @param passive:The balancing status
	 */
	public void UpdateBalancingCell(int cellNumber, boolean passive){
		// cellNumber is zero-based as getCellByName expects; an unknown number updates a detached
		// Cell and has no effect.
		Cell cell = getCellByName(cellNumber);
		cell.isBalancing = passive;
	}


	/**
	 Update the voltage values for all cell available in the message
	 @param cellsVoltage: a String array with the whole voltage values (of the voltage message)
	 @param cellNumber:The base cell offset
	 */
	public void UpdateVoltages(String[] cellsVoltage, int cellNumber) {
		// cellNumber is the zero-based index of the first value, so ["3700","3710"] with offset 4
		// set "Cell 5" and "Cell 6"; lowestCellV restarts at 9999 for each message.
		int lowestCellV = 9999;
		voltageErrorFlag = false;

		for(int i = cellNumber; i < cellsVoltage.length + cellNumber;i++) {

			Cell cell = getCellByName(i);
			cell.voltage = Integer.parseInt(cellsVoltage[i-cellNumber]);

			// Compare againts maximum voltage to detect error & errorCell
			if(cell.voltage > this.maxVoltage) {
				// The flag is cleared at the start of each message, and the last cell above
				// maxVoltage is the one kept in cellError.
				voltageErrorFlag = true;
				this.cellError = i;
			} else {
				this.activeFlag = true;
			}

			// Read lowest cell voltage
			if(lowestCellV > cell.voltage){
				lowestCellV = cell.voltage;
				this.lowestCellVoltage = String.valueOf(lowestCellV);
			}
		}
	}


	/**
	 Retrieve the cell object within the battery with the specific cell id
	 @param cellId:The zero-based cell index
	 */
	public Cell getCellByName(int cellId) {

		// Linear search over titles; with no match a new detached Cell is returned, so the
		// caller's writes are lost instead of throwing.
		for(int i= 0; i <cells.size() ; i++) {
			if(cells.get(i).title.equals("Cell " + (cellId+1))) {
				return cells.get(i);
			}
		}

		//This is to protect if an error occurs
		return new Cell();
	}


	// Update the MeanCellVoltage
	public void UpdateMeanVoltage() {
		// Sums the first cellNumber cells, so cells must hold at least that many entries.
		this.totalVoltage = 0;
		for (int i = 0; i < this.cellNumber; i++) {
			this.totalVoltage = this.totalVoltage + this.cells.get(i).voltage;
		}
		if(this.cellNumber!=0){
			// Integer division before widening to float, e.g. 37001 / 10 gives 3700.
			this.meanCellVoltage = this.totalVoltage / this.cellNumber;
		}
	}

	// Update instant battery power
	public void UpdatePower(){
		// Reads totalVoltage, so UpdateMeanVoltage must run first; e.g. current 10 and
		// totalVoltage 37000 give 370.
		this.power = this.current * this.totalVoltage/1000f;
	}

	// Update max battery power
	public void UpdateMaxPower(){
		// Integer arithmetic before assignment, e.g. 150 * 4200 / 1000 = 630.
		this.maxPower = this.maxCurrent * this.maxVoltage / 1000;
	}


	// Fill a window with 50 Current Values, then calculate the mean and the remaining times
	public void UpdateMeanCurrent(){

		//Couting the received measure
		if(meanAmpsCounter < 50){
			// When the counter reaches 50 this call stores nothing and resets it to 0, so the next
			// call overwrites slot 0.
			meanWindowedAmpsTable[meanAmpsCounter] = this.current;
			meanAmpsCounter++;
		} else {
			meanAmpsCounter=0;
		}

		meanWindowedAmps=0;

		// Averages absolute values over all 50 slots, including those still 0 since construction.
		for(int i = 0 ; i < 50 ; i++){
			meanWindowedAmps = meanWindowedAmps + Math.abs(meanWindowedAmpsTable[i]);
		}

		// Remaining times scale d1c by soc (to go) and by 1 - soc (to charge), divided by the mean
		// current; with an all-zero window the float division gives Infinity or NaN.
		this.timeToGo = d1c * this.soc / (meanWindowedAmps/50);
		this.timeToCharge = d1c *(1-this.soc) / (meanWindowedAmps/50);
	}

	// Updating SOC
	public void Soc(){
		// Linear map of meanCellVoltage / 1000 into a fraction, then clamped to the range 0 to 1.
		this.soc = (float) ((float) (meanCellVoltage / 1000f / 0.6999999999999997) + (-3.857142857142859));
		if (this.soc>=1){
			this.soc = 1;
		}
		if (this.soc <=0){
			this.soc = 0;
		}
	}

	//First instance of Current
	public void UpdateCurrent(byte[] b) {

		//Conversion of the byte table to a String
		String o = "";
		// Joins each byte's decimal value without its sign, e.g. {1, 2} gives "12" and then 12.0.
		for(int i = 0 ; i < b.length ; i++) {
			o =  o + Integer.toString(Math.abs(b[i]));
		}

		this.current = Float.parseFloat(o) ;
		// Stored as its absolute value, so current is never negative.
		this.current = Math.abs(this.current);
	} //TODO ADD SIGN PROCEDURE

}
