/*
 * Holds a UUID string and a name string in a serializable object that the two getters read back;
 * the no-argument constructor sets both to empty strings.
 */
package com.taltetia.taltetia919interface;

import java.io.Serializable;

public class HHTContext implements Serializable {
	private static final long serialVersionUID = 0L;

	private String hhtUUID;
	private String hhtName;

	public HHTContext(){
		hhtUUID = "";
		hhtName = "";
	}

	/**
	 * Arguments are stored as passed, with no null or format check.
	 */
	public HHTContext(String uuid, String name) {
		hhtUUID = uuid;
		hhtName = name;
	}

	public String getHHTUUID() {
		return hhtUUID;
	}

	public String getHHTName(){
		return hhtName;
	}


}
