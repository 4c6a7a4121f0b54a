/*
 * Declares success and error accessors and a success setter for serializable web replies.
 */
package net.jalrenex.webservice.entity;

import java.io.Serializable;

/**
 * Simple Web service interface
 * 
 */
public interface WebEntityInterface extends Serializable {
	boolean isSuccess();

	int getErrorCode();

	String getErrorMessage();

	void setSuccess(boolean success);
}
