package net.jalrenex.content.update;

import java.io.Serializable;

/**
 * One downloadable module of the content list. enabled is the module version; null or 0 means not offered.
 */
public class Content implements Serializable {

	private static final long serialVersionUID = 1L;

	private String shortName;
	private String name;
	private String url;
	private Integer enabled;
	private String images_phone;
	private String images_tablet;

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Integer getEnabled() {
		return enabled;
	}

	public void setEnabled(Integer enabled) {
		this.enabled = enabled;
	}

	public String getImages_phone() {
		return images_phone;
	}

	public void setImages_phone(String images_phone) {
		this.images_phone = images_phone;
	}

	public String getImages_tablet() {
		return images_tablet;
	}

	public void setImages_tablet(String images_tablet) {
		this.images_tablet = images_tablet;
	}
}
