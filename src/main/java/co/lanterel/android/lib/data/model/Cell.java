/*
 * Mutable record for one cell; Battery finds cells by title and writes voltage and isBalancing
 * directly.
 */
package co.lanterel.android.lib.data.model;

public class Cell {

	public int icon;
	public String title;
	public int voltage = 0;
	public boolean active, isBalancing;
	
	public Cell(){
		this.voltage = 0;	
	}

	public Cell(int icon, String title) {
		this.icon = icon;
		this.title = title;
		this.active = false;
		this.isBalancing = false;
	}
}
