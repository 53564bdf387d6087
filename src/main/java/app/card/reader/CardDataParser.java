/*
 * Builds a card message from pieces: feed appends each chunk to the raw bytes, a subclass's
 * isComplete decides when the whole message has arrived, and reset empties the bytes for the next
 * one.
 */
package app.card.reader;

import java.util.Arrays;

/** Collects the pieces of one card message; each format says when the message is complete. */
abstract class CardDataParser extends CardData {
	protected String deviceName;

	public void feed(byte[] data) {
		int length = rawData.length;
		rawData = Arrays.copyOf(rawData, length + data.length);
		System.arraycopy(data, 0, rawData, length, data.length);
	}

	public abstract boolean isComplete();

	public void reset() {
		rawData = new byte[0];
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setRawData(byte[] data) {
		rawData = data;
	}
}
