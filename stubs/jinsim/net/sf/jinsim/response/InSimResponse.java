/*
 * Stand-in for the InSim client library net.sf.jinsim, which no registry serves: written from its
 * callers in this project, with only the members that they use.
 */
package net.sf.jinsim.response;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A packet from the host. Each subclass reads its own fields from the whole packet, Size byte
 * first, at the offsets that InSim gives them.
 */
public abstract class InSimResponse {

	/**
	 * Decodes one whole packet into its response object, or returns null for a type that this
	 * library does not read.
	 */
	public static InSimResponse decode(ByteBuffer packet) {
		packet.order(ByteOrder.LITTLE_ENDIAN);
		switch (packet.get(1)) {
		case 3: return new TinyResponse(packet);
		case 5: return new StateResponse(packet);
		case 9: return new CameraPositionResponse(packet);
		case 11: return new MessageResponse();
		case 17: return new RaceStartResponse(packet);
		case 18: return new NewConnectionResponse(packet);
		case 19: return new ConnectionLeaveResponse(packet);
		case 21: return new NewPlayerResponse(packet);
		case 22: return new PlayerPitsResponse(packet);
		case 23: return new PlayerLeavingResponse(packet);
		case 24: return new LapTimeResponse(packet);
		case 25: return new SplitTimeResponse(packet);
		case 37: return new NodeLapInfoResponse();
		case 38: return new MultiCarInfoResponse(packet);
		default: return null;
		}
	}

	/**
	 * Reads a zero padded text field.
	 */
	static String readText(ByteBuffer packet, int offset, int length) {
		int end = 0;
		while (end < length && packet.get(offset + end) != 0) {
			end++;
		}
		byte[] text = new byte[end];
		packet.get(offset, text);
		return new String(text, StandardCharsets.ISO_8859_1);
	}

}
