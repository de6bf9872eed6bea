/*
 * Stand-in for the InSim client library net.sf.jinsim, which no registry serves: written from its
 * callers in this project, with only the members that they use.
 */
package net.sf.jinsim.response;

import java.nio.ByteBuffer;

/**
 * PLP: a player has gone to the garage; it stays in the player list.
 */
public class PlayerPitsResponse extends InSimResponse {

	private final byte playerId;

	PlayerPitsResponse(ByteBuffer packet) {
		playerId = packet.get(3);
	}

	public byte getPlayerId() {
		return playerId;
	}

}
