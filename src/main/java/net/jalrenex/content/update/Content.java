/*
 * Serializable holder for one catalogue entry: short and full name, download url, version number,
 * and the phone and tablet image sets, read through getters only.
 */
package net.jalrenex.content.update;

import java.io.Serializable;

/**
 * One downloadable module of the content list. enabled is the module version; null or 0 means not offered.
 */
public class Content implements Serializable {

	/**
	 * Fixed, so serialized instances stay readable as long as the fields do not change.
	 */
	private static final long serialVersionUID = 1L;

	private String shortName;
	private String name;
	private String url;
	/**
	 * Boxed so that a missing version can be null, which counts as not offered, the same as 0.
	 */
	private Integer enabled;
	private String images_phone;
	private String images_tablet;

	public String getShortName() {
		return shortName;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public Integer getEnabled() {
		return enabled;
	}

	public String getImages_phone() {
		return images_phone;
	}

	public String getImages_tablet() {
		return images_tablet;
	}
}
