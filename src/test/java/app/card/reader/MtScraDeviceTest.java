/*
 * Plays ScriptedReader scripts through the device and checks the events it emits, recorded as
 * describe strings. The tests expect event 0 for connection states, 1 for data status, 2 for a
 * finished card, 3 for other raw responses, 4 for joined EVM data, 5 for joined extended
 * responses, and 6 and 7 for secondary and auxiliary events.
 */
package app.card.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MtScraDeviceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final MtScraDevice device = new MtScraDevice(context);
	private final List<String> events = new ArrayList<>();
	private ScriptedReader reader;

	/** Connects through a reader playing the script; returns the events after Connecting, Connected. */
	private List<String> play(ProtocolType protocol, int option, String... script) {
		reader = new ScriptedReader(List.of(script));
		device.init((event, arg1, arg2, data) -> events.add(ReaderExample.describe(event, data)), reader, protocol,
				option);
		assertTrue(device.connect());
		assertEquals(List.of("event 0: Connecting", "event 0: Connected"), events.subList(0, 2));
		return events.subList(2, events.size());
	}

	@Test
	public void connectsOnceAndCloses() {
		device.setDeviceName("reader 1");
		play(ProtocolType.SCRA_ASC, 0);
		assertEquals("reader 1", reader.deviceName);
		assertSame(context, reader.context);
		assertSame(device, reader.callback);
		assertFalse(device.connect());
		// The transport repeats Connected here; the check below expects this to add no event,
		// leaving only the two close events.
		device.onTransportStateChanged(TransportState.Connected);
		device.close();
		// A fresh subList is taken because the view returned by play becomes unusable once close
		// adds to the list.
		assertEquals(List.of("event 0: Disconnecting", "event 0: Disconnected"), events.subList(2, events.size()));
		// After init with no listener and no transport, connect is expected to fail.
		device.init(null, null, ProtocolType.SCRA_ASC, 0);
		assertFalse(device.connect());
	}

	@Test
	public void readsAscCardsEachFromEmpty() {
		// Expects 2542 and 3F0D to join into one card ending at 0D and the data-less line to add
		// no bytes. The next card is expected to start empty, giving 410D rather than a longer
		// joined value.
		assertEquals(List.of("event 1: DataReady", "event 2: 25423F0D", "event 1: DataNotReady",
				"event 1: DataReady", "event 2: 410D"),
				play(ProtocolType.SCRA_ASC, 0, "card 2542", "card", "card 3F0D", "card 41", "card 0D"));
	}

	@Test
	public void readsHidReportsOfTheOptionSize() {
		// With option 3, the two bytes 0102 stay incomplete, and 03 completes the three-byte
		// report.
		assertEquals(List.of("event 1: DataReady", "event 2: 010203"),
				play(ProtocolType.SCRA_HID, 3, "card 0102", "card 03"));
	}

	@Test
	public void readsTlvToItsLength() {
		// The length bytes 0002 require 4 + 2 = 6 bytes, so the five-byte first chunk waits for
		// BB.
		assertEquals(List.of("event 1: DataReady", "event 2: 00010002AABB"),
				play(ProtocolType.SCRA_TLV, 0, "card 00010002AA", "card BB"));
	}

	@Test
	public void reportsDataError() {
		assertEquals(List.of("event 1: DataError"), play(ProtocolType.SCRA_ASC, 0, "error"));
	}

	@Test
	public void joinsEvmChunksDroppingShortAndOverrunningOnes() {
		// Going by the test's name, the CC chunk is too short and the CCDDEEFF chunk overruns, so
		// only AABB and CCDD are expected to join into the 1234 message of length 0004.
		assertEquals(List.of("event 4: 12340004AABBCCDD"), play(ProtocolType.SCRA_ASC, 0,
				"evm 0002 0000 1234 0004 AABB", "evm 0002 0002 1234 0004 CC", "evm 0004 0002 1234 0004 CCDDEEFF",
				"evm 0002 0002 1234 0004 CCDD"));
	}

	@Test
	public void joinsExtendedResponseAskingForEachNextPacket() {
		// The two 0A08 pieces are expected to join into one message, 0A00 to give its payload 1234
		// alone, and 0A01 02 to pass whole. Exactly one follow-up request, 4A00, is expected to be
		// sent.
		assertEquals(List.of("event 5: 12340004AABBCCDD", "event 5: 1234", "event 5: 0A0102"), play(ProtocolType.SCRA_ASC, 0,
				"raw 0A08 0000 1234 0004 AABB", "raw 0A08 0002 1234 0004 CCDD", "raw 0A00 0000 1234", "raw 0A01 02"));
		assertEquals(1, reader.sent.size());
		assertArrayEquals(new byte[] { 0x4A, 0x00 }, reader.sent.get(0));
	}

	@Test
	public void passesOtherRawResponses() {
		assertEquals(List.of("event 3: 9000"), play(ProtocolType.SCRA_ASC, 0, "raw 9000"));
	}

	@Test
	public void sendsCommands() {
		byte[] command = { 1, 2 };
		assertFalse(device.send(command));
		play(ProtocolType.SCRA_ASC, 0);
		assertTrue(device.send(command));
		// The very array passed to send is expected to reach the transport.
		assertSame(command, reader.sent.get(0));
	}

	@Test
	public void reportsSecondaryAndAuxiliaryEvents() {
		// Secondary and auxiliary events carry no data, so describe prints null.
		assertEquals(List.of("event 6: null", "event 7: null"), play(ProtocolType.SCRA_ASC, 0, "secondary", "auxiliary"));
	}
}
