/*
 * The host's part: serves the JSP page of example/webapp from embedded Tomcat on a loopback port.
 * Arguments: port, then the value of the web application's init parameter debug (none when left out).
 */
package jsp;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

public class JspLauncher {

	public static void main(String[] args) throws Exception {
		Tomcat tomcat = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
		System.out.println("Serving http://localhost:" + tomcat.getConnector().getLocalPort() + "/index.jsp");
		tomcat.getServer().await();
	}

	public static Tomcat start(int port, String debug) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		tomcat.setPort(port);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context context = tomcat.addWebapp("", new File("example/webapp").getAbsolutePath());
		context.setParentClassLoader(JspLauncher.class.getClassLoader());
		((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
		if (debug != null) {
			context.addParameter("debug", debug);
		}
		tomcat.start();
		return tomcat;
	}
}
