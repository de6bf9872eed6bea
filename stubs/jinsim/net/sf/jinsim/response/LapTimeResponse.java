/*
 * Stand-in for the InSim client library net.sf.jinsim, which no registry serves: written from its
 * callers in this project, with only the members that they use.
 */
package net.sf.jinsim.response;

import java.nio.ByteBuffer;

import net.sf.jinsim.types.InSimTime;

/**
 * LAP: a player has completed a lap in this time.
 */
public class LapTimeResponse extends InSimResponse {

	private final byte playerId;
	private final InSimTime time;

	LapTimeResponse(ByteBuffer packet) {
		playerId = packet.get(3);
		time = new InSimTime(packet.getInt(4));
	}

	public byte getPlayerId() {
		return playerId;
	}

	public InSimTime getTime() {
		return time;
	}

}
