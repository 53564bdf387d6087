/*
 * Connection states, with Error as the only one TransportState lacks.
 */
package app.card.reader;

enum ConnectionState {
	Disconnected, Connected, Connecting, Disconnecting, Error
}
