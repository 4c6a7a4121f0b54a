/*
 * Carries an authorization reply as string fields on top of WebEntity's success and error state.
 */
package net.jalrenex.webservice.entity;

public class Authorization extends WebEntity {
	public String sessionId;
	public String minInterval;
	public String err;
	public String ts;

	@Override
	public String toString() {
		return "Authorization [sessionId=" + sessionId + ", minInterval="
				+ minInterval + ", ts=" + ts + "]";
	}

}
