/*
 * Runs one reader session from system properties: the script file feeds a ScriptedReader, and
 * protocol (default ASC) and option (default 0) pick the parser. The device then connects, which
 * plays the whole script, optionally sends one hex command, and closes, printing every event
 * through describe.
 */
package app.card.reader;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part, on the stand-in reader:
 * mvn -q test -Dtest=ReaderExample -Dscript=FILE [-Dprotocol=ASC|HID|TLV] [-Doption=N] [-Dcommand=HEX]
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
	/**
	 * Turns an event into one printable line. CardData is reduced to its raw bytes, and byte
	 * arrays become upper-case hex, so bytes 0x41 0x0D print as "event 2: 410D". Anything else
	 * prints through string concatenation, so null prints as null.
	 */
	static String describe(int event, Object data) {
		if (data instanceof CardData)
			data = ((CardData) data).getRawData();
		return "event " + event + ": " + (data instanceof byte[] ? ScriptedReader.HEX.formatHex((byte[]) data) : data);
	}

	@Test
	public void run() throws Exception {
		MtScraDevice device = new MtScraDevice(RuntimeEnvironment.getApplication());
		device.setDeviceName("reader");
		// The protocol property is prefixed with SCRA_, so ASC selects SCRA_ASC; an unknown name
		// makes valueOf throw.
		device.init((event, arg1, arg2, data) -> System.out.println(describe(event, data)),
				new ScriptedReader(Files.readAllLines(Path.of(System.getProperty("script")))),
				ProtocolType.valueOf("SCRA_" + System.getProperty("protocol", "ASC")),
				Integer.parseInt(System.getProperty("option", "0")));
		System.out.println("connect: " + device.connect());
		String command = System.getProperty("command");
		if (command != null)
			System.out.println("send: " + device.send(ScriptedReader.HEX.parseHex(command)));
		device.close();
	}
}
