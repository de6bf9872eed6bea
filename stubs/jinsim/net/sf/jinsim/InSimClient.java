/*
 * Stand-in for the InSim client library net.sf.jinsim, which no registry serves: written from its
 * callers in this project, with only the members that they use. It speaks InSim's TCP byte
 * layouts.
 */
package net.sf.jinsim;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import net.sf.jinsim.response.ConnectionCloseResponse;
import net.sf.jinsim.response.InSimResponse;
import net.sf.jinsim.response.TinyResponse;

/**
 * An InSim connection over TCP. A reader thread decodes each packet and hands it to the listener;
 * it answers the host's keep-alive itself, and hands on a ConnectionCloseResponse when the socket
 * closes.
 */
public class InSimClient {

	public static final byte TINY_KEEP_ALIVE = 0;
	public static final byte TINY_SCP = 6;
	public static final byte TINY_SST = 7;
	public static final byte TINY_NCN = 13;
	public static final byte TINY_NPL = 14;
	public static final byte TINY_RST = 19;

	private static final int FLAG_MCI = 32;

	private final InSimListener listener;
	private Socket socket;
	private OutputStream out;

	public InSimClient(InSimListener listener) {
		this.listener = listener;
	}

	/**
	 * Connects and sends ISI, asking for an MCI packet every mciInterval ms.
	 */
	public void connect(String host, int port, String adminPassword, String programName, int mciInterval) throws IOException {
		socket = new Socket(host, port);
		out = socket.getOutputStream();
		ByteBuffer isi = packet(44, 1, 0, 0);
		isi.putShort(6, (short) FLAG_MCI);
		isi.putShort(10, (short) mciInterval);
		putText(isi, 12, 16, adminPassword);
		putText(isi, 28, 16, programName);
		send(isi);
		Thread reader = new Thread(this::readPackets, "InSim reader");
		reader.setDaemon(true);
		reader.start();
	}

	public void sendTiny(byte subType) {
		send(packet(4, 3, 1, subType));
	}

	/**
	 * SCC: view this player with this camera (255 keeps the camera).
	 */
	public void sendSetCarCamera(byte playerId, int camera) {
		ByteBuffer scc = packet(8, 8, 0, 0);
		scc.put(4, playerId);
		scc.put(5, (byte) camera);
		send(scc);
	}

	/**
	 * BTN on the local screen (UCID 0). Sending the same clickId again replaces the button's
	 * text. Position and size run from 0 to 200.
	 */
	public void sendButton(int clickId, int left, int top, int width, int height, String text) {
		byte[] textBytes = text.getBytes(StandardCharsets.ISO_8859_1);
		int length = Math.min(textBytes.length, 239);
		ByteBuffer btn = packet((12 + length + 1 + 3) / 4 * 4, 45, 1, 0);
		btn.put(4, (byte) clickId);
		btn.put(8, (byte) left);
		btn.put(9, (byte) top);
		btn.put(10, (byte) width);
		btn.put(11, (byte) height);
		btn.put(12, textBytes, 0, length);
		send(btn);
	}

	private static ByteBuffer packet(int size, int type, int requestId, int fourthByte) {
		ByteBuffer packet = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		packet.put(0, (byte) size);
		packet.put(1, (byte) type);
		packet.put(2, (byte) requestId);
		packet.put(3, (byte) fourthByte);
		return packet;
	}

	private static void putText(ByteBuffer packet, int offset, int length, String text) {
		byte[] textBytes = (text == null ? "" : text).getBytes(StandardCharsets.ISO_8859_1);
		packet.put(offset, textBytes, 0, Math.min(textBytes.length, length - 1));
	}

	private synchronized void send(ByteBuffer packet) {
		try {
			out.write(packet.array());
			out.flush();
		} catch (IOException e) {
			// a closed connection is reported once, by the reader thread
		}
	}

	private void readPackets() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int size;
			while ((size = in.read()) > 0) {
				byte[] bytes = new byte[size];
				bytes[0] = (byte) size;
				in.readFully(bytes, 1, size - 1);
				InSimResponse response = InSimResponse.decode(ByteBuffer.wrap(bytes));
				if (response instanceof TinyResponse && ((TinyResponse) response).getSubType() == TINY_KEEP_ALIVE) {
					send(ByteBuffer.wrap(bytes));
				}
				if (response != null) {
					listener.packetReceived(response);
				}
			}
		} catch (IOException e) {
			// the socket has closed
		}
		listener.packetReceived(new ConnectionCloseResponse());
	}

}
