package console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConsoleTest {

	@Test
	public void callsAStaticMethodAndReportsAMissingOne() {
		assertEquals("{\"errorCode\":0}", Console.call("com.ibm.tsm.command.servers.ConfigServerCmds.cancelConfigHubServer []"));
		assertTrue(Console.call("com.ibm.tsm.command.servers.ConfigServerCmds.nothing [1]").startsWith("java.lang.NoSuchMethodException"));
		assertEquals(12, Console.call("com.ibm.tsm.gui.connections.manage.PasswordGenerator.getRandom [12]").length());
	}
}
