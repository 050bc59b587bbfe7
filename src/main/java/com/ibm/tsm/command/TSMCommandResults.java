package com.ibm.tsm.command;

/**
 * What a server answered to one or more commands: a return code and the list of result strings,
 * each one JSON text (select rows as [{"items":[...]}], messages as {"n":..., "msg":...}).
 */
public class TSMCommandResults {
	private int errorCode;
	private final String[] results;

	public TSMCommandResults(int errorCode) {
		this(errorCode, new String[0]);
	}

	public TSMCommandResults(int errorCode, String[] results) {
		this.errorCode = errorCode;
		this.results = results;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String[] getJSONResultList() {
		return results;
	}

	public String getFirstResultAsString() {
		return results.length > 0 ? results[0] : null;
	}
}
