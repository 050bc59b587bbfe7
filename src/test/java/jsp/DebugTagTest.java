/*
 * Starts the JSP page with and without a debug init parameter and reads the flag it prints for no
 * query, debug=0 and debug=1. The checks show that a request parameter, when present, decides the
 * flag, and that the init parameter applies only without one.
 */
package jsp;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

public class DebugTagTest {

	/** The page's flag without a parameter, with debug=0 and with debug=1. */
	private static List<String> flags(String initParameter) throws Exception {
		// Port 0 lets the system pick a free port; the connector's local port gives the real one.
		Tomcat tomcat = JspLauncher.start(0, initParameter);
		try {
			String[] flags = new String[3];
			String[] queries = { "", "?debug=0", "?debug=1" };
			for (int i = 0; i < queries.length; i++) {
				URL page = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/index.jsp" + queries[i]);
				String body = new String(page.openStream().readAllBytes(), StandardCharsets.UTF_8);
				// The flag is the text between "debug=" (6 characters) and the first "</p>".
				flags[i] = body.substring(body.indexOf("debug=") + 6, body.indexOf("</p>"));
			}
			return Arrays.asList(flags);
		} finally {
			// The server is stopped and destroyed in finally, so it is released even when a read
			// throws.
			tomcat.stop();
			tomcat.destroy();
		}
	}

	@Test
	public void aRequestParameterWinsOverTheInitParameter() throws Exception {
		assertEquals(List.of("true", "false", "true"), flags("1"));
		assertEquals(List.of("false", "false", "true"), flags(null));
	}
}
