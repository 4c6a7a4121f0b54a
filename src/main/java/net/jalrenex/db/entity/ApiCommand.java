/*
 * Mutable holder that pairs two nullable Integer values, read and store, with a getter and a
 * setter for each.
 */
package net.jalrenex.db.entity;

public class ApiCommand {
	
	
	private Integer read;
	private Integer store;
	
	public ApiCommand(Integer read, Integer store) {
		super();
		this.read = read;
		this.store = store;
	}
	
	public Integer getRead() {
		return read;
	}
	public void setRead(Integer read) {
		this.read = read;
	}
	public Integer getStore() {
		return store;
	}
	public void setStore(Integer store) {
		this.store = store;
	}
	
}
