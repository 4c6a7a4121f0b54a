package net.jalrenex.webservice.entity;

import java.util.ArrayList;
import java.util.List;

import net.jalrenex.db.entity.NoteEntity;

public class Read extends WebEntity {
	/**
	 * Starts as an empty note list, so results can be appended without a null check.
	 */
	public List<NoteEntity> result = new ArrayList<NoteEntity>();
	public String err;
	public String ts;
}
