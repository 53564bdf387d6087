/*
 * On connect, reports Connecting then Connected, then replays the script: each line's first word
 * picks the callback, and the rest is parsed as hex with spaces removed; sent commands are kept in
 * sent and printed.
 */
package app.card.reader;

import android.content.Context;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * Stand-in for the card reader device, which these machines lack: connecting plays a script, a line
 * each: card, evm or raw with hex data, error, secondary or auxiliary (a word with no hex passes null).
 */
public class ScriptedReader implements Transport {
	public static final HexFormat HEX = HexFormat.of().withUpperCase();
	public final List<byte[]> sent = new ArrayList<>();
	public String deviceName;
	public Context context;
	public DeviceCallback callback;
	private final List<String> script;

	public ScriptedReader(List<String> script) {
		this.script = script;
	}

	@Override
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	@Override
	public void open(Context context, DeviceCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void connect() {
		callback.onTransportStateChanged(TransportState.Connecting);
		callback.onTransportStateChanged(TransportState.Connected);
		for (String line : script) {
			String[] words = line.trim().split("\\s+", 2);
			byte[] data = words.length > 1 ? HEX.parseHex(words[1].replace(" ", "")) : null;
			switch (words[0]) {
			case "card": callback.onCardData(data); break;
			case "evm": callback.onEvmData(data); break;
			case "raw": callback.onRawData(data); break;
			case "error": callback.onDataError(); break;
			case "secondary": callback.onSecondaryEvent(); break;
			case "auxiliary": callback.onAuxiliaryEvent(); break;
			}
		}
	}

	@Override
	public void send(byte[] data) {
		sent.add(data);
		System.out.println("reader got " + HEX.formatHex(data));
	}

	@Override
	public void close() {
		callback.onTransportStateChanged(TransportState.Disconnecting);
		callback.onTransportStateChanged(TransportState.Disconnected);
	}
}
