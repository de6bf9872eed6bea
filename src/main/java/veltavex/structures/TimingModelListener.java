package veltavex.structures;

import java.util.HashMap;

import net.sf.jinsim.response.NewPlayerResponse;
import net.sf.jinsim.types.CompCar;

/**
 * Listens for a number of different types of events from the TimingModel
 * 
 * 
 */
public interface TimingModelListener {

	/**
	 * Updates the GUI with a player's session joining the server
	 * 
	 * @param playerId
	 */
	public void playerJoinedSession(byte playerId);

	/**
	 * Updates the GUI with a player's session leaving the server
	 * 
	 * @param playerId
	 */
	public void playerLeftSession(byte playerId);

	/**
	 * Updates the GUI to show the player has started a hotlap.
	 * 
	 * @param playerId
	 */
	public void playerStartedHotlap(byte playerId);

	/**
	 * Updates the GUI to show the player has pitted
	 * 
	 * @param playerId
	 */
	public void playerPitted(byte playerId);
	
	/**
	 * Updates the GUI to show that the player has completed a lap
	 * 
	 * @param playerID
	 */
	public void playerCompletedLap(byte playerID);

	/**
	 * Updates the GUI with the current fastest lap. Also alerts the GUI when
	 * there is a new fastest lap.
	 * 
	 * @param fastestLap
	 */
	public void fastestLapUpdated(Lap fastestLap);

	/**
	 * Updates the server model with the positions on the track of all the
	 * current players on hotlaps.
	 * 
	 * @param playerPositions
	 */
	void updatePlayerPositionNodes(HashMap<NewPlayerResponse, CompCar> playerPositions);

}
