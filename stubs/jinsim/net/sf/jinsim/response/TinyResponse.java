/*
 * Stand-in for the InSim client library net.sf.jinsim, which no registry serves: written from its
 * callers in this project, with only the members that they use.
 */
package net.sf.jinsim.response;

import java.nio.ByteBuffer;

/**
 * TINY: a four byte packet whose fourth byte is its SubT.
 */
public class TinyResponse extends InSimResponse {

	private final byte subType;

	TinyResponse(ByteBuffer packet) {
		subType = packet.get(3);
	}

	public byte getSubType() {
		return subType;
	}

}
