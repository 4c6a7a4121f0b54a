package net.jalrenex.webservice.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A command of the notes API, sent as {"cmd":..., "params":[...]}. */
public class Cmd implements Serializable {
	public String cmd;
	public List<String> params = new ArrayList<String>();

	public Cmd(String cmdString) {
		cmd = cmdString;
	}
}
