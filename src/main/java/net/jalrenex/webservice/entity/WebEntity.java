/*
 * Base reply with a success flag, numeric type and error code and message, where constructors set
 * only the fields they take.
 */
package net.jalrenex.webservice.entity;

import java.io.Serializable;

/**
 * Simple Web service class
 * 
 */
public class WebEntity implements Serializable {

	private static final long serialVersionUID = -5436137656419189125L;

	/**
	 * Fields keep Java defaults: success false, type and errorCode 0, errorMessage null.
	 */
	public WebEntity() {
	}

	public WebEntity(boolean success) {
		this.success = success;
	}

	public WebEntity(boolean success, int type) {
		this.success = success;
		this.type = type;
	}

	/**
	 * Forces success false alongside the error details.
	 */
	public WebEntity(int errorCode, String errorMessage, int type) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		success = false;
		this.type = type;
	}

	/**
	 * Same as the three-argument error form, but type stays 0.
	 */
	public WebEntity(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		success = false;
	}

	public int type;
	public boolean success;
	public int errorCode;
	public String errorMessage;

}
