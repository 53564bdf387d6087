/*
 * Treats an ASCII message as complete once its last byte is a carriage return.
 */
package app.card.reader;

/** ASCII track data, complete at a carriage return. */
class AscParser extends CardDataParser {
	@Override
	public boolean isComplete() {
		return rawData[rawData.length - 1] == 0x0D;
	}
}
