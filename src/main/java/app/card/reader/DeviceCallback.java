/*
 * Transport-to-device callbacks: state changes, chunks of card, EVM and raw bytes, data errors,
 * and two events that carry no data.
 */
package app.card.reader;

/** What a transport reports back about the card reader. */
interface DeviceCallback {
	void onTransportStateChanged(TransportState state);

	void onCardData(byte[] data);

	void onDataError();

	void onEvmData(byte[] data);

	void onRawData(byte[] data);

	void onSecondaryEvent();

	void onAuxiliaryEvent();
}
