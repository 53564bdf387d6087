/*
 * Selects the parser format, each name carrying an SCRA_ prefix.
 */
package app.card.reader;

enum ProtocolType {
	SCRA_ASC, SCRA_HID, SCRA_TLV
}
