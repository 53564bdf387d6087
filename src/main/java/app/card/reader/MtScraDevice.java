/*
 * Turns transport callbacks into numbered listener events for a magnetic card reader. The
 * transport calls back through the DeviceCallback methods. Connection and data-status changes are
 * translated and reported only when the value changes. Card bytes go to a parser picked by
 * protocol on first use, while EVM packets and 0x0A extended responses are put back together in
 * buffers before delivery. Event codes are 0 connection, 1 data status, 2 card data, 3 raw data, 4
 * EVM, 5 extended response, 6 secondary and 7 auxiliary. init must run before connect.
 */
package app.card.reader;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

class MtScraDevice implements DeviceCallback {
	private static final String logTag = "MtScraDevice";
	private EventListener listener;
	private ProtocolType protocol;
	private CardData cardData;
	private CardDataParser parser;
	private Transport transport;
	private ConnectionState connectionState;
	private DataStatus dataStatus;
	private int parserOption;
	protected String deviceName;

	/**
	 * Running byte count and buffer for the EVM message being assembled; a null buffer means no
	 * message is in progress.
	 */
	private int receivedLength;
	private byte[] evmBuffer;

	/**
	 * Same pair as above for the extended command response now being assembled.
	 */
	private int extCommandLength;
	private byte[] extCommandBuffer;

	private Context context;
	public MtScraDevice(Context context) {
		this.context = context;
	}
	
	private ConnectionState toConnectionState(TransportState state) {
		// Any transport state other than the four listed maps to Error.
		ConnectionState ret = ConnectionState.Error;
		switch (state) {
		case Disconnected:
			ret = ConnectionState.Disconnected;
			break;

		case Connected:
			ret = ConnectionState.Connected;
			break;

		case Connecting:
			ret = ConnectionState.Connecting;
			break;

		case Disconnecting:
			ret = ConnectionState.Disconnecting;
			break;
		}
		return ret;
	}

	private void setDataStatus(DataStatus status) {
		// Skips repeated values, so the listener sees event 1 only on an actual change.
		if (status == this.dataStatus)
			return;
		this.dataStatus = status;
		if (listener != null) {
			listener.onEvent(1, -1, -1, status);
		}
	}

	private void setConnectionState(ConnectionState state) {
		if (state == connectionState)
			return;
		connectionState = state;
		if (listener != null) {
			listener.onEvent(0, -1, -1, state);
		}
	}

	/**
	 * Function to handle EVM packet
	 * イベントデータの内容をバッファに貯めて、全部データが貯まってから、アプリ側へ通知
	 * @param data
	 */
	private void onEvmPacket(byte[] data) {
		if (data == null || data.length < 8)
			return;

		// Header fields are big-endian: bytes 0-1 chunk length, 2-3 offset in the message, 4-5
		// command, 6-7 total length, with the payload from byte 8. For example, 00 03 00 05 xx xx
		// 00 0A puts 3 bytes at buffer index 9 of a 14-byte buffer.
		int len = ((data[0] & 0xFF) << 8) + (data[1] & 0xFF);
		int offset = ((data[2] & 0xFF) << 8) + (data[3] & 0xFF);
		byte[] cmd = { data[4], data[5] };
		int total = ((data[6] & 0xFF) << 8) + (data[7] & 0xFF);

		if (evmBuffer == null) {
			receivedLength = 0;
			// Sized from the first packet's total plus a 4-byte prefix of command and total
			// length.
			evmBuffer = new byte[total + 4];
			Arrays.fill(evmBuffer, (byte) 0x00);
			Log.i(logTag, "*** Total Length =" + total);
			evmBuffer[0] = cmd[0];
			evmBuffer[1] = cmd[1];
			evmBuffer[2] = data[6];
			evmBuffer[3] = data[7];
		}

		// A chunk that is shorter than its stated length or would overrun the buffer is dropped,
		// but the completion check below still runs.
		if (data.length >= len + 8 && offset + 4 + len <= evmBuffer.length) {
			System.arraycopy(data, 8, evmBuffer, offset + 4, len);
			receivedLength += len;
			Log.i(logTag, "*** EVM Data Partial Length =" + len);
		}

		// A total of 0 completes on the first packet. The reset lets the next packet start a new
		// message.
		if (receivedLength >= total) {
			Log.i(logTag, "*** EVM Data Length =" + receivedLength);
			if (listener != null) {
				listener.onEvent(4, -1, -1, evmBuffer);
			}
			receivedLength = 0;
			evmBuffer = null;
		} else
			Log.i(logTag, "*** Wait for more data");
	}

	/**
	 * カードデータであることを確認して、認識されたデータをカードデータの種類で、TLV、ASC、HIDに分けて、
	 * 認識したデータを処理する。
	 * 
	 * @param data
	 *            　カードデータ
	 * 
	 */
	private void parseCardData(byte[] data) {
		if (data == null || data.length <= 0)
			return;

		// allocate CardData and Parser object
		if (cardData == null) {
			// cardData is cleared by init and connect, so the parser is built on the first card
			// data after them; one object serves as both CardData and parser.
			switch (protocol) {
			case SCRA_ASC: { // ASC message format
				AscParser ascParser = new AscParser();
				cardData = ascParser;
				parser = ascParser;
				break;
			}
			case SCRA_HID: { // HID message format
				HidParser hidParser = new HidParser();
				cardData = hidParser;
				parser = hidParser;
				hidParser.setParserOption(parserOption);
				break;
			}
			case SCRA_TLV: { // TLV message format
				TlvParser tlvParser = new TlvParser();
				cardData = tlvParser;
				parser = tlvParser;
				tlvParser.setDeviceName(deviceName);
				break;
			}
			default:
				break;
			}
		}
		
		// parse received data
		if (parser != null) {
			parser.feed(data);
			// Feeds that leave the card incomplete report DataNotReady.
			if (parser.isComplete()) {
				setDataStatus(DataStatus.DataReady);
				Log.i(logTag, "RawCardData=" + cardData.getRawData().length);

				if (listener != null) {
					try {
						// hand a fresh copy of the card data to the listener
						CardDataParser newData = (CardDataParser) cardData.getClass().newInstance();
						newData.setDeviceName(deviceName);
						newData.setRawData(cardData.getRawData());
						listener.onEvent(2, -1, -1, newData);
					} catch (Exception ex) {
					}
				}
				// reset the parser for the next card
				parser.reset();
			} else {
				setDataStatus(DataStatus.DataNotReady);
			}
		}

	}

	@Override
	public void onAuxiliaryEvent() {
		if (listener != null) {
			listener.onEvent(7, -1, -1, null);
		}
	}

	@Override
	public void onRawData(byte[] data) {
		handleExtendedResponse(data);
	}

	@Override
	public void onEvmData(byte[] data) {
		onEvmPacket(data);
	}

	@Override
	public void onTransportStateChanged(TransportState state) {
		setConnectionState(toConnectionState(state));
	}

	@Override
	public void onCardData(byte[] data) {
		parseCardData(data);
	}

	@Override
	public void onDataError() {
		setDataStatus(DataStatus.DataError);
	}

	@Override
	public void onSecondaryEvent() {
		if (listener != null) {
			listener.onEvent(6, -1, -1, null);
		}
	}

	
	protected void handleExtendedResponse(byte data[]) {
		if (data == null || data.length <= 0)
			return;

		// 対応しているコマンド(0x0A)の場合
		if (data[0] == 0x0A) {
			// A short 0x0A packet carries no chunk and is delivered as its 2 command bytes, or as is
			// when it is too short to hold them. Any partial buffer is discarded.
			if (data.length < 8) {
				byte[] cmd = data.length < 6 ? data : new byte[] { data[4], data[5] };
				if (listener != null) {
					listener.onEvent(5, -1, -1, cmd);
				}
				extCommandLength = 0;
				extCommandBuffer = null;
			} else {
				// Chunk length is byte 1 minus 6. For example, 0x0E gives 8 payload bytes.
				int len = (data[1] & 0xFF) - 6;
				int offset = ((data[2] & 0xFF) << 8) + (data[3] & 0xFF);
				byte[] cmd = { data[4], data[5] };
				int total = ((data[6] & 0xFF) << 8) + (data[7] & 0xFF);

				Log.i(logTag, "*** Total Length =" + total);
				if (extCommandBuffer == null) {
					extCommandLength = 0;
					extCommandBuffer = new byte[total + 4];
					Arrays.fill(extCommandBuffer, (byte) 0x00);

					extCommandBuffer[0] = cmd[0];
					extCommandBuffer[1] = cmd[1];

					extCommandBuffer[2] = data[6];
					extCommandBuffer[3] = data[7];
				}
				Log.i(logTag, "*** Data Length =" + data.length);
				Log.i(logTag, "*** Partial Length =" + len);

				// A byte 1 below 6 gives a negative length, and that chunk is skipped.
				if (len >= 0 && data.length - 8 >= len && offset + 4 + len <= extCommandBuffer.length) {
					Log.i(logTag, "*** Extended Command Response Partial Length =" + len);
					System.arraycopy(data, 8, extCommandBuffer, offset + 4, len);
					extCommandLength += len;
				}
				Log.i(logTag, "*** Extended Command Response Length =" + extCommandLength);
				if (extCommandLength >= total) {
					if (listener != null) {
						listener.onEvent(5, -1, -1, extCommandBuffer);
					}
					extCommandLength = 0;
					extCommandBuffer = null;
				} else {
					Log.i(logTag, "*** Request more partial response");
					byte[] request = { 0x4A, 0x00 };
					this.send(request);
				}

			}
		} else {
			if (listener != null) {
				listener.onEvent(3, -1, -1, data);
			}
		}
	}

	public void close() {
		try {
			Log.i(logTag, "MTSCRADevice Close");
			if (transport != null) {
				transport.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Stores the collaborators and resets state without notifying the listener; always returns
	 * true.
	 */
	public boolean init(EventListener listener, Transport transport, ProtocolType protocol, int opt) {
		this.listener = listener;
		this.parserOption = opt;
		this.transport = transport;
		this.protocol = protocol;
		this.cardData = null;
		this.connectionState = ConnectionState.Disconnected;
		this.dataStatus = DataStatus.DataNotReady;
		return true;
	}

	/**
	 * Clears partial buffers and the parser for a new session. Returns true only if the transport
	 * opened while Disconnected; an exception gives false.
	 */
	public boolean connect() {
		try {
			receivedLength = 0;
			evmBuffer = null;

			extCommandLength = 0;
			extCommandBuffer = null;

			cardData = null;
			dataStatus = DataStatus.DataNotReady;

			if (transport != null && connectionState == ConnectionState.Disconnected) {
				Log.i(logTag, "Device Is Disconnected");
				// The name must be set before open, because the transport is opened with it.
				transport.setDeviceName(deviceName);
				transport.open(context, this);
				transport.connect();
				
				return true;
			}
		} catch (Exception e) {

		}

		return false;
	}

	/**
	 * Returns false when there is no transport or its send throws.
	 */
	public boolean send(byte[] data) {
		try {
			if (transport != null) {
				transport.send(data);
				return true;
			}
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Read by later connect calls and by a newly built TLV parser; an existing parser keeps its
	 * old name.
	 */
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
		
	}
}
