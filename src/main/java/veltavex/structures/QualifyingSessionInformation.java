package veltavex.structures;

import net.sf.jinsim.Track;
import net.sf.jinsim.response.RaceStartResponse;
import net.sf.jinsim.response.StateResponse;

/**
 * What the TimingModel knows of the current session: its track, from STA or RST, and the number
 * of path nodes, from RST.
 */
public class QualifyingSessionInformation {
	
	private Track track;
	private int numNodes;
	
	public void updateSessionInformation(StateResponse stateResponse) {
		track = stateResponse.getTrack();
	}
	
	public void updateSessionInformation(RaceStartResponse raceStartResponse) {
		track = raceStartResponse.getTrack();
		numNodes = raceStartResponse.getNumberOfNodes();
	}
	
	/**
	 * Null until a STA or RST has named a known track.
	 */
	public Track getTrack() {
		return track;
	}
	
	public int getNumNodes() {
		return numNodes;
	}

}
