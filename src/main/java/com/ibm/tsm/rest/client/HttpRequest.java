package com.ibm.tsm.rest.client;

import com.ibm.json.java.JSONObject;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A REST request: a base and a URL pattern whose {name} parts the path parameters fill, query
 * parameters, a JSON payload of the payload parameters, headers and a time-out.
 */
public class HttpRequest {
	private String baseUrl;
	private final RestClient.HTTP_METHOD method;
	private final String urlPattern;
	private final Map<String, String> pathParams = new LinkedHashMap<>();
	private final Map<String, String> queryParams = new LinkedHashMap<>();
	private final Map<String, String> headers = new LinkedHashMap<>();
	private final JSONObject payload = new JSONObject();
	private int timeout;

	public HttpRequest(String baseUrl, RestClient.HTTP_METHOD method, String urlPattern) {
		this.baseUrl = baseUrl;
		this.method = method;
		this.urlPattern = urlPattern;
	}

	public void addPathParam(String name, String value) {
		pathParams.put(name, value);
	}

	public void addQueryParam(String name, String value) {
		queryParams.put(name, value);
	}

	@SuppressWarnings("unchecked")
	public void addPayloadParam(String name, Object value) {
		payload.put(name, value);
	}

	public void addHeaderParam(String name, String value) {
		headers.put(name, value);
	}

	/** Basic authorization with credentials written as user:password. */
	public void addBasicAuthHeader(String credentials) {
		headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
	}

	public void addBearerAuthHeader(String token) {
		headers.put("Authorization", "Bearer " + token);
	}

	/** The time-out of connecting and of reading, in milliseconds; 0 waits without end. */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/** Resolves a relative base against the root URL of a server. */
	public void resolveBase(String root) {
		baseUrl = URI.create(root + "/").resolve(baseUrl).toString();
	}

	public String getUrlPattern() {
		return urlPattern;
	}

	public RestClient.HTTP_METHOD getMethod() {
		return method;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public int getTimeout() {
		return timeout;
	}

	/** The payload as JSON text, or null when there is none. */
	public String getPayload() {
		return payload.isEmpty() ? null : payload.toString();
	}

	public String getUrl() {
		String path = urlPattern;
		for (Map.Entry<String, String> param : pathParams.entrySet()) {
			path = path.replace("{" + param.getKey() + "}", param.getValue());
		}
		StringBuilder url = new StringBuilder(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/").append(path);
		char separator = '?';
		for (Map.Entry<String, String> param : queryParams.entrySet()) {
			url.append(separator).append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
			separator = '&';
		}
		return url.toString();
	}

	@Override
	public String toString() {
		return method + " " + getUrl() + (payload.isEmpty() ? "" : " " + payload);
	}
}
