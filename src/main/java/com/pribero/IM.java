package com.pribero;

import java.io.Serializable;

/**
 * One instant messaging address: name holds the handle, type the protocol column as text.
 */
public class IM implements Serializable {

	private String name;
	private String type;

	public IM(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

}
