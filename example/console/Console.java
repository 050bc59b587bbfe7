/*
 * The host's part: a console that does for this application what the web framework that loads it
 * does, and no more. Arguments: hub address, hub port, admin name, password. It signs the admin
 * in, puts a ConfigOpsCenterInfo for that hub and admin into the session, starts the application,
 * then reads one call a line from standard input:
 *   <fully qualified class>.<static method> <JSON array of arguments>
 * and prints the returned value, or the exception's class and message, on one line. At the end of
 * input it shuts the application down.
 */
package console;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.evo.util.UserSession;
import com.ibm.tsm.gui.app.ApplicationBehavior;
import com.ibm.tsm.gui.connections.manage.ConfigOpsCenterInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;

public class Console {
	private static final ObjectMapper mapper = new ObjectMapper();

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("Arguments: <hub address> <hub port> <admin> <password>");
			System.exit(2);
		}
		UserSession session = UserSession.getInstance();
		session.signIn(args[2], args[3]);
		session.attr("ConfigOpsCenterInfo", new ConfigOpsCenterInfo(args[0], Integer.parseInt(args[1]), args[2], args[3]));
		ApplicationBehavior app = ApplicationBehavior.getInstance();
		app.startup();
		System.err.println("Application " + app.getState() + ", uptime " + app.getUptime() + " ms");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (!line.isBlank()) {
				System.out.println(call(line.trim()));
			}
		}
		app.shutdown();
		System.err.println("Application " + app.getState());
	}

	/** Calls the static method that the line names with its arguments, converted to the parameter types. */
	public static String call(String line) {
		try {
			int space = line.indexOf(' ');
			String target = space < 0 ? line : line.substring(0, space);
			JsonNode arguments = mapper.readTree(space < 0 ? "[]" : line.substring(space + 1));
			int dot = target.lastIndexOf('.');
			Class<?> type = Class.forName(target.substring(0, dot));
			for (Method method : type.getMethods()) {
				if (method.getName().equals(target.substring(dot + 1)) && Modifier.isStatic(method.getModifiers())
						&& method.getParameterCount() == arguments.size()) {
					Object[] values = new Object[arguments.size()];
					for (int i = 0; i < values.length; i++) {
						values[i] = mapper.convertValue(arguments.get(i), mapper.constructType(method.getGenericParameterTypes()[i]));
					}
					return String.valueOf(method.invoke(null, values));
				}
			}
			throw new NoSuchMethodException(target + " with " + arguments.size() + " arguments");
		} catch (InvocationTargetException e) {
			return e.getCause().getClass().getName() + ": " + e.getCause().getMessage();
		} catch (Exception e) {
			return e.getClass().getName() + ": " + e.getMessage();
		}
	}
}
