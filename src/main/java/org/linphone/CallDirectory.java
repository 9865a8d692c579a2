package org.linphone;

/**
 * One entry of the office directory: a name, its extension and where it is.
 */
public class CallDirectory {

	private String name;
	private String extension;
	private String location;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}
