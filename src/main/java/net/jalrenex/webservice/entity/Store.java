/*
 * Carries a store reply as result, error and timestamp strings.
 */
package net.jalrenex.webservice.entity;

public class Store extends WebEntity {
	public String result;
	public String err;
	public String ts;

}
