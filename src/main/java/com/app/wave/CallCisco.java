package com.app.wave;

/**
 * One entry of the directory search: a name, its extension and its office.
 */
public class CallCisco {

	private String name;
	private String extension;
	private String office;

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

	public String getOffice() {
		return office;
	}

	public void setOffice(String office) {
		this.office = office;
	}
}
