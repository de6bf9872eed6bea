/*
 * Stand-in for the InSim client library net.sf.jinsim, which no registry serves: written from its
 * callers in this project, with only the members that they use.
 */
package net.sf.jinsim.response;

import java.nio.ByteBuffer;

/**
 * NPL: a player has joined the race, or left the pits.
 */
public class NewPlayerResponse extends InSimResponse {

	private final byte playerId;
	private final byte connectionId;
	private final String playerName;

	NewPlayerResponse(ByteBuffer packet) {
		playerId = packet.get(3);
		connectionId = packet.get(4);
		playerName = readText(packet, 8, 24);
	}

	public byte getPlayerId() {
		return playerId;
	}

	public byte getConnectionId() {
		return connectionId;
	}

	/**
	 * The name as sent, with its colour codes.
	 */
	public String getPlayerName() {
		return playerName;
	}

}
