/*
 * Stand-in for the InSim client library net.sf.jinsim, which no registry serves: written from its
 * callers in this project, with only the members that they use.
 */
package net.sf.jinsim.response;

import java.nio.ByteBuffer;

import net.sf.jinsim.types.InSimTime;

/**
 * SPX: a player has passed split 1, 2 or 3 of the lap in this time.
 */
public class SplitTimeResponse extends InSimResponse {

	private final byte playerId;
	private final InSimTime time;
	private final byte split;

	SplitTimeResponse(ByteBuffer packet) {
		playerId = packet.get(3);
		time = new InSimTime(packet.getInt(4));
		split = packet.get(12);
	}

	public byte getPlayerId() {
		return playerId;
	}

	public InSimTime getTime() {
		return time;
	}

	public byte getSplit() {
		return split;
	}

}
