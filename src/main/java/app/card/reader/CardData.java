/*
 * Holds one message's raw bytes, starting empty, which subclasses replace or extend.
 */
package app.card.reader;

/** The raw bytes of one card message. */
class CardData {
	protected byte[] rawData = new byte[0];

	public byte[] getRawData() {
		return rawData;
	}
}
