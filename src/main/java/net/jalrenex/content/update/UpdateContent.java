/*
 * Holds seven separate lists of Content in the fields biblia, citire, comentarii, dictionare,
 * meditatii, schite and studii, on top of WebEntity. Each list has a plain getter and setter. No
 * copying or null checks are done, so callers share the exact list instance they pass in, and a
 * field stays null until its setter is called.
 */
package net.jalrenex.content.update;

import java.util.List;

import net.jalrenex.webservice.entity.WebEntity;

public class UpdateContent extends WebEntity {

	/**
	 * Fixed serialization version for this class, which declares it alongside the fields inherited
	 * from WebEntity.
	 */
	private static final long serialVersionUID = 1L;

	private List<Content> biblia;
	private List<Content> citire;
	private List<Content> comentarii;
	private List<Content> dictionare;
	private List<Content> meditatii;
	private List<Content> schite;
	private List<Content> studii;

	public List<Content> getBiblia() {
		return biblia;
	}

	public void setBiblia(List<Content> biblia) {
		this.biblia = biblia;
	}

	public List<Content> getCitire() {
		return citire;
	}

	public void setCitire(List<Content> citire) {
		this.citire = citire;
	}

	public List<Content> getComentarii() {
		return comentarii;
	}

	public void setComentarii(List<Content> comentarii) {
		this.comentarii = comentarii;
	}

	public List<Content> getDictionare() {
		return dictionare;
	}

	public void setDictionare(List<Content> dictionare) {
		this.dictionare = dictionare;
	}

	public List<Content> getMeditatii() {
		return meditatii;
	}

	public void setMeditatii(List<Content> meditatii) {
		this.meditatii = meditatii;
	}

	public List<Content> getSchite() {
		return schite;
	}

	public void setSchite(List<Content> schite) {
		this.schite = schite;
	}

	public List<Content> getStudii() {
		return studii;
	}

	public void setStudii(List<Content> studii) {
		this.studii = studii;
	}
}
