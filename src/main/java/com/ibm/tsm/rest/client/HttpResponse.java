package com.ibm.tsm.rest.client;

/**
 * The answer to a REST request.
 */
public class HttpResponse {
	private final int code;
	private final String result;

	public HttpResponse(int code, String result) {
		this.code = code;
		this.result = result;
	}

	/** The body of the answer. */
	public String getResult() {
		return result;
	}
}
