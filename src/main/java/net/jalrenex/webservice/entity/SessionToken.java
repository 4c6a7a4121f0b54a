/*
 * Holds a session token as a WebEntity.
 */
package net.jalrenex.webservice.entity;

public class SessionToken extends WebEntity {

	/**
	 * Static, so one value is shared by all instances.
	 */
	public static String Sessiontoken;
	
	


	@Override
	public String toString() {
		return "SessionToken [Sessiontoken=" + Sessiontoken + "]";
	}

}
