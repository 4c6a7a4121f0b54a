/*
 * Serializable description of a downloadable content item: short and full name, source url, local
 * path, image path and a version number. One constructor builds it from a remote Content and the
 * device kind. The other two rebuild it from stored values, where a single string holds either the
 * version or the url.
 */
package net.jalrenex.db.entity;

import java.io.Serializable;

import net.jalrenex.Constants;
import net.jalrenex.content.update.Content;

public class ContentEntity implements Serializable {
	private static final long serialVersionUID = 569502521298234527L;
	public int id;
	public int type;
	public String name;
	public String url;
	public String path;
	public String images_path;
	public boolean willDownload;
	public boolean downloaded;
	public boolean isDefault;
	public String fullName;
	public int version;
	
	/**
	 * The image path follows Constants.IS_PHONE: phone images when true, tablet images otherwise.
	 * id, path and isDefault keep their defaults, and version takes content.getEnabled().
	 */
	public ContentEntity(Content content, int type) {
		this.name = content.getShortName();
		this.fullName = content.getName();
		this.url = content.getUrl();
		if(Constants.IS_PHONE) {
			this.images_path = content.getImages_phone();
		} else {
			this.images_path = content.getImages_tablet();
		}
		this.downloaded = false;
		this.version = content.getEnabled();
		this.type = type;
	}
	
	public ContentEntity(int id, int type, String name, String fullName, String version,
			String path, boolean downloaded, boolean isDefault) {
		// Delegates to the seven-argument form, then sets id.
		this(type, name, fullName, version, path, downloaded, isDefault);
		this.id = id;
	}
	
	public ContentEntity(int type, String name, String fullName, String version,
			String path, boolean downloaded, boolean isDefault) {
		super();
		this.type = type;
		this.name = name;
		this.fullName = fullName;
		this.path = path;
		this.downloaded = downloaded;
		this.isDefault = isDefault;
		
		// a numeric value is the version, anything else is taken as the url
		try{
			this.version = Integer.parseInt(version);
			this.url = "";
		}catch(Exception e){
			this.version = 1;
			this.url = version;
		}
		
		
		
	}
	
	@Override
	public String toString() {
		return "ContentEntity [id=" + id + ", type=" + type + ", name="
				+ name + ", url=" + url + ", path=" + path + ", images_path="
				+ images_path + ", downloaded=" + downloaded + ", isDefault="
				+ isDefault + ", fullName=" + fullName + "]";
	}
	
	
}
