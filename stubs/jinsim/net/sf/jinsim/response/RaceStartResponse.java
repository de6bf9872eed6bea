/*
 * Stand-in for the InSim client library net.sf.jinsim, which no registry serves: written from its
 * callers in this project, with only the members that they use.
 */
package net.sf.jinsim.response;

import java.nio.ByteBuffer;

import net.sf.jinsim.Track;

/**
 * RST: a session has started, on this track with this many path nodes.
 */
public class RaceStartResponse extends InSimResponse {

	private final Track track;
	private final int numberOfNodes;

	RaceStartResponse(ByteBuffer packet) {
		track = Track.getTrackByShortname(readText(packet, 8, 6));
		numberOfNodes = packet.getShort(18) & 0xFFFF;
	}

	/**
	 * Null for a track code that Track does not list.
	 */
	public Track getTrack() {
		return track;
	}

	public int getNumberOfNodes() {
		return numberOfNodes;
	}

}
