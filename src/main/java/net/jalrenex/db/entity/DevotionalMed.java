/*
 * Holds one dated meditation text, keyed by id, month and day, in public fields filled by the only
 * constructor.
 */
package net.jalrenex.db.entity;

public class DevotionalMed {
	
	public int id;
	public int month;
	public int day;
	public String text;
	
	public DevotionalMed(int id, int month, int day, String text) {
		super();
		this.id = id;
		this.month = month;
		this.day = day;
		this.text = text;
	}

	
	
}
