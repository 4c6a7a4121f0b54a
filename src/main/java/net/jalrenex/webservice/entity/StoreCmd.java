/*
 * Serializable command: a command name plus an ordered list of parameters of any type.
 */
package net.jalrenex.webservice.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StoreCmd implements Serializable {
	public String cmd;
	public List<Object> params;

	{
		// Runs before the constructor body, so params starts empty.
		this.params = new ArrayList<Object>();
	}

	public StoreCmd(String cmdString) {
		
		cmd = cmdString;
	}

	@Override
	public String toString() {
		return "Cmd [cmd=" + cmd + ", params=" + params + "]";
	}

}
