/*
 * Stand-in for the InSim client library net.sf.jinsim, which no registry serves: written from its
 * callers in this project, with only the members that they use.
 */
package net.sf.jinsim.response;

import java.nio.ByteBuffer;

/**
 * PLL: a player has left the race.
 */
public class PlayerLeavingResponse extends InSimResponse {

	private final byte playerId;

	PlayerLeavingResponse(ByteBuffer packet) {
		playerId = packet.get(3);
	}

	public byte getPlayerId() {
		return playerId;
	}

}
