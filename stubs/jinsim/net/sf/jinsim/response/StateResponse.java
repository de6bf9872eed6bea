/*
 * Stand-in for the InSim client library net.sf.jinsim, which no registry serves: written from its
 * callers in this project, with only the members that they use.
 */
package net.sf.jinsim.response;

import java.nio.ByteBuffer;

import net.sf.jinsim.Track;

/**
 * STA: the host's state. Only its track is read.
 */
public class StateResponse extends InSimResponse {

	private final Track track;

	StateResponse(ByteBuffer packet) {
		track = Track.getTrackByShortname(readText(packet, 20, 6));
	}

	/**
	 * Null for a track code that Track does not list.
	 */
	public Track getTrack() {
		return track;
	}

}
