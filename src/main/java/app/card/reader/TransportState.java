/*
 * States a transport reports through onTransportStateChanged; the scripted reader reports
 * Connecting then Connected on connect.
 */
package app.card.reader;

enum TransportState {
	Disconnected, Connected, Connecting, Disconnecting
}
