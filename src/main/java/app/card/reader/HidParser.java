/*
 * A message is complete once its bytes reach parserOption; the default 0 makes every fed chunk
 * complete at once.
 */
package app.card.reader;

/** HID reports, complete once the report size given as the option has arrived (0: each piece). */
class HidParser extends CardDataParser {
	private int parserOption;

	public void setParserOption(int option) {
		parserOption = option;
	}

	@Override
	public boolean isComplete() {
		return rawData.length >= parserOption;
	}
}
