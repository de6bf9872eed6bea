/*
 * Stand-in for the InSim client library net.sf.jinsim, which no registry serves: written from its
 * callers in this project, with only the members that they use.
 */
package net.sf.jinsim.response;

import java.nio.ByteBuffer;

/**
 * NCN: a connection has joined the host.
 */
public class NewConnectionResponse extends InSimResponse {

	private final byte connectionId;

	NewConnectionResponse(ByteBuffer packet) {
		connectionId = packet.get(3);
	}

	public byte getConnectionId() {
		return connectionId;
	}

}
