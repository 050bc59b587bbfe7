package com.ibm.tsm.rest.client;

/**
 * The answer to a REST request.
 */
public class HttpResponse {
	private final String result;

	public HttpResponse(String result) {
		this.result = result;
	}

	/** The body of the answer. */
	public String getResult() {
		return result;
	}
}
