/*
 * Stand-in for the InSim client library net.sf.jinsim, which no registry serves: written from its
 * callers in this project, with only the members that they use.
 */
package net.sf.jinsim.response;

import java.nio.ByteBuffer;

/**
 * CNL: a connection has left the host.
 */
public class ConnectionLeaveResponse extends InSimResponse {

	private final byte connectionId;

	ConnectionLeaveResponse(ByteBuffer packet) {
		connectionId = packet.get(3);
	}

	public byte getConnectionId() {
		return connectionId;
	}

}
