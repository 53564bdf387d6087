/*
 * Data states; the tests expect them as the payload of event 1.
 */
package app.card.reader;

enum DataStatus {
	DataNotReady, DataReady, DataError
}
