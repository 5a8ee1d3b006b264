/*
 * Mutable record for one temperature sensor; both constructors start at 25 and inactive, and
 * Battery sets its title.
 */
package co.lanterel.android.lib.data.model;

public class Temperature {

	public int icon;
	public String title;
	public float temperature = 25;
	public boolean active = false;

	public Temperature(){
		this.temperature = 25;	
	}

	public Temperature(int icon, String title) {
		this.icon = icon;
		this.title = title;
		this.active = false;
	}
}
