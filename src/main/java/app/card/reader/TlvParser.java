/*
 * A message is complete when its 4 header bytes plus the stated length have arrived: 00010002AABB
 * needs 6 bytes.
 */
package app.card.reader;

/** A 2-byte tag, a 2-byte big-endian length, then that many value bytes. */
class TlvParser extends CardDataParser {
	@Override
	public boolean isComplete() {
		return rawData.length >= 4 && rawData.length >= 4 + ((rawData[2] & 0xFF) << 8) + (rawData[3] & 0xFF);
	}
}
