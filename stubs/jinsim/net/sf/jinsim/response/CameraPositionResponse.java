/*
 * Stand-in for the InSim client library net.sf.jinsim, which no registry serves: written from its
 * callers in this project, with only the members that they use.
 */
package net.sf.jinsim.response;

import java.nio.ByteBuffer;

/**
 * CPP: the camera position. Only the player the camera views is read.
 */
public class CameraPositionResponse extends InSimResponse {

	private final byte viewPlayerId;

	CameraPositionResponse(ByteBuffer packet) {
		viewPlayerId = packet.get(22);
	}

	/**
	 * 0 when the camera views no player.
	 */
	public byte getViewPlayerId() {
		return viewPlayerId;
	}

}
