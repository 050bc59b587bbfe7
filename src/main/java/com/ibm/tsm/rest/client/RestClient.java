/*
 * Sends REST requests through HttpURLConnection and reads the certificate that a TLS endpoint
 * shows. sendHttpRequest applies the request's method, headers and time-out, and writes a JSON
 * body only for POST. It turns transport failures into CONNECTION_FAILED with code 0, and any
 * answer outside 2xx into INVALID_RESPONSE with its code and body. retrieveCertificate completes a
 * handshake on a plain TLS socket and returns the first peer certificate, logging and returning
 * null on any exception.
 */
package com.ibm.tsm.rest.client;

import com.ibm.tsm.logging.OCLogGroups;
import com.ibm.tsm.logging.OCLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Sends REST requests over HTTPS, trusting what the JVM's trust settings trust.
 */
public class RestClient {
	private static OCLogger logger = OCLogger.getLogger(OCLogGroups.OC_COMMAND);

	public enum HTTP_METHOD {
		GET, POST, DELETE
	}

	/** Sends the request; an answer other than 2xx, or none, throws with the HTTP code (0 for none). */
	public static HttpResponse sendHttpRequest(HttpRequest request) throws CommunicationException {
		int code;
		String body;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
			conn.setRequestMethod(request.getMethod().name());
			conn.setConnectTimeout(request.getTimeout());
			conn.setReadTimeout(request.getTimeout());
			for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			if (request.getMethod() == HTTP_METHOD.POST) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = conn.getOutputStream()) {
					String payload = request.getPayload();
					// A POST with no payload parameters sends an empty body, because getPayload
					// gives null then.
					out.write(payload == null ? new byte[0] : payload.getBytes(StandardCharsets.UTF_8));
				}
			}
			code = conn.getResponseCode();
			// From 400 up the body comes from the error stream, since getInputStream throws for
			// those codes; getErrorStream can return null, which is read as an empty body.
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new CommunicationException(CommunicationException.COMMUNICATION_ERROR_TYPE.CONNECTION_FAILED,
					request.getMethod() + " " + request.getUrl() + ": " + e, 0);
		}
		// Integer division keeps the hundreds digit, so 200 or 204 give 2 and pass, while 302 or
		// 404 throw INVALID_RESPONSE carrying the code and body.
		if (code / 100 != 2) {
			throw new CommunicationException(CommunicationException.COMMUNICATION_ERROR_TYPE.INVALID_RESPONSE,
					request.getMethod() + " " + request.getUrl() + ": HTTP " + code + " " + body, code);
		}
		return new HttpResponse(body);
	}

	/** The certificate that the server shows, read without trusting it; null when none could be read. */
	public static X509Certificate retrieveCertificate(String host, int port) {
		TrustManager readAll = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { readAll }, null);
			try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port)) {
				// Thirty seconds bound each read during the handshake, so a port that accepts but
				// never answers does not hold the caller forever.
				socket.setSoTimeout(30000);
				socket.startHandshake();
				// In the TLS peer chain the first entry is the server's own certificate.
				return (X509Certificate) socket.getSession().getPeerCertificates()[0];
			}
		} catch (Exception e) {
			logger.logInfo("No certificate from %s:%d: %s", host, port, e);
			return null;
		}
	}
}
