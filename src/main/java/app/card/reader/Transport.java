/*
 * Link to the reader; open hands over the callback through which later states and data come back.
 */
package app.card.reader;

import android.content.Context;

/** The link to the card reader; the app hands it in. */
interface Transport {
	void setDeviceName(String deviceName);

	void open(Context context, DeviceCallback callback);

	void connect();

	void send(byte[] data);

	void close();
}
