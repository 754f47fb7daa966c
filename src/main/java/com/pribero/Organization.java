package com.pribero;

import java.io.Serializable;

/**
 * Company name; empty, not null, when the contact has none.
 */
public class Organization implements Serializable {

	private String organization = "";

	public Organization() {
	}

	public Organization(String organization) {
		this.organization = organization;
	}

	public String getOrganization() {
		return organization;
	}

}
