/*
 * Keeps the live state of a qualifying session (connections, players and every player's laps) from
 * jinsim response packets, and turns it into gap and predicted-position messages for a viewed
 * driver. Packets arrive through the add, remove and handle methods. A lap-time packet closes the
 * player's open Lap and opens a new one, car-info packets append timestamped positions to open
 * laps, and pit or leave packets drop the open lap. The maps, the hotlap and in-session id sets,
 * the fastest lap and a cached sorted list of best laps are shared by all methods, and a race
 * start clears all of them. Gaps come from aligning two laps' start times to a common track
 * distance, then averaging per-node time differences.
 */
package veltavex.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import veltavex.VeltaVexStart;
import veltavex.structures.CompCarAndTime;
import veltavex.structures.GapOverNumberOfNodes;
import veltavex.structures.Helper;
import veltavex.structures.LFSDisplayMessage;
import veltavex.structures.Lap;
import veltavex.structures.PlayerDisplayRow;
import veltavex.structures.QualiTickerPrefs;
import veltavex.structures.QualifyingSessionInformation;
import veltavex.structures.TimingModelListener;
import veltavex.structures.TrackData;

import net.sf.jinsim.Track;
import net.sf.jinsim.response.ConnectionLeaveResponse;
import net.sf.jinsim.response.LapTimeResponse;
import net.sf.jinsim.response.MultiCarInfoResponse;
import net.sf.jinsim.response.NewConnectionResponse;
import net.sf.jinsim.response.NewPlayerResponse;
import net.sf.jinsim.response.PlayerLeavingResponse;
import net.sf.jinsim.response.PlayerPitsResponse;
import net.sf.jinsim.response.RaceStartResponse;
import net.sf.jinsim.response.SplitTimeResponse;
import net.sf.jinsim.response.StateResponse;
import net.sf.jinsim.types.CompCar;

public class TimingModel implements TimingModelListener {
	
	/**
	 * Keyed by connection id; handleLaptimeResponse looks a player's connection up here through
	 * NewPlayerResponse.getConnectionId before it can open a new Lap.
	 */
	private Map<Byte, NewConnectionResponse> currentConnections;
	/**
	 * Keyed by player id; every id-based lap query goes through this map, so once a player is
	 * removed here their laps in allLaps can no longer be reached by id.
	 */
	private Map<Byte, NewPlayerResponse> currentPlayers;
	/**
	 * Keyed by the NewPlayerResponse object, not the id. The lap in progress is the first one
	 * whose laptime is still null, and handleLaptimeResponse closes or drops it before appending a
	 * new one.
	 */
	private Map<NewPlayerResponse, ArrayList<Lap>> allLaps;
	/**
	 * Fastest completed lap since the last race start; lapCompleted replaces it only with a
	 * strictly shorter time.
	 */
	private Lap fastestLap;
	private QualifyingSessionInformation sessionInformation;
	private ArrayList<TimingModelListener> listeners;
	private HashSet<Byte> playersOnHotlap;
	private HashSet<Byte> playersInSession;
	/**
	 * Cached result of getFastestLapForEachDriverRemoveProbableDuplicates; lapCompleted and
	 * removeStateFromPreviousSession reset it to null so the next call rebuilds it.
	 */
	private Lap[] fastestLapForEachDriverDuplicatesRemoved;

	
	public TimingModel() {
		this.currentConnections = new HashMap<Byte, NewConnectionResponse>(50);
		this.currentPlayers = new HashMap<Byte, NewPlayerResponse>(50);
		this.allLaps = new HashMap<NewPlayerResponse, ArrayList<Lap>>(50);
		this.fastestLap = null;
		this.sessionInformation = new QualifyingSessionInformation();
		this.listeners = new ArrayList<TimingModelListener>(2);
		this.playersOnHotlap = new HashSet<Byte>(50);
		this.playersInSession = new HashSet<Byte>(50);
		this.fastestLapForEachDriverDuplicatesRemoved = null;
	}
	
	
	
	public void addConnection(NewConnectionResponse connection) {
		
		// A second connection with the same id replaces the earlier entry.
		currentConnections.put(connection.getConnectionId(), connection);
		
	}
	
	
	
	/**
	 * No Lap is created here; the player's first Lap opens only when a lap-time packet for them
	 * arrives.
	 */
	public void addPlayer(NewPlayerResponse player) {
		
		byte playerID = player.getPlayerId();
		currentPlayers.put(playerID, player);
		addPlayerToPlayersInSession(playerID);
		playerJoinedSession(playerID);
		
	}
	
	
	
	public void removeConnection(ConnectionLeaveResponse connectionLeave) {
		
		if(currentConnections.containsKey(connectionLeave.getConnectionId())) {
			currentConnections.remove(connectionLeave.getConnectionId());
		}
		else {
			// An unknown id only logs, so a duplicate leave packet does no harm to the map.
			print("removeConnection - Could not find connectionID " + connectionLeave.getConnectionId() + " in currentConnections map");
		}

	}
	
	
	
	/**
	 * The open lap is removed first because removeLapInProgressForPlayer finds the player through
	 * currentPlayers; if the order were reversed, the open lap would stay in allLaps. Completed
	 * laps are kept.
	 */
	public void removePlayer(PlayerLeavingResponse playerLeaving) {
		
		byte playerID = playerLeaving.getPlayerId();
		
		removeLapInProgressForPlayer(playerID);
		if(currentPlayers.containsKey(playerID)) {
			currentPlayers.remove(playerID);
		}
		else {
			print("removePlayer - Could not find playerID " + playerID + " in currentPlayers map");
		}
		
		removePlayerFromPlayersInSession(playerID);
		removePlayerFromPlayersOnHotlapList(playerID);
		playerLeftSession(playerID);
		
	}
	


	/**
	 * For each car it appends a timestamped sample to the open lap, marks the player as in session
	 * and gathers a player-to-CompCar map for listeners. Cars whose id is not in currentPlayers
	 * still enter the id sets but are left out of that map.
	 */
	public void handleMultiCarInfoResponse(MultiCarInfoResponse mci, long packetTimeNs) {
		
		HashMap<NewPlayerResponse, CompCar> playerPositions = new HashMap<NewPlayerResponse, CompCar>(mci.getCarInfoList().size());
		for(CompCar compCar : mci.getCarInfoList()) {
			
			byte playerID = compCar.getPlayerId();

			
			Lap playersCurrentLap = getLapInProgressForPlayer(playerID);
			if(playersCurrentLap != null) {
				playersCurrentLap.addCompCarAndTime(new CompCarAndTime(compCar, packetTimeNs));
			}
			
			addPlayerToPlayersInSession(playerID);

			// A lap counter above 1 marks the player as on a hotlap even when no Lap is open for
			// them.
			if(compCar.getLap() > 1) {
				addPlayerToPlayersOnHotlapList(playerID);
			}
			
			if(currentPlayers.containsKey(playerID)) {
				playerPositions.put(currentPlayers.get(playerID), compCar);
			}
			
		}
		
		updatePlayerPositionNodes(playerPositions);
		
	}
	
	
	
	/**
	 * Closes the open lap with this packet's time, then opens a new Lap starting at packetTimeNs.
	 * For example, a packet at time t ends the open lap (which may become the fastest) and starts
	 * the next lap at t.
	 */
	public void handleLaptimeResponse(LapTimeResponse laptimeResponse, long packetTimeNs) {
		
		byte playerID = laptimeResponse.getPlayerId();

		if(currentPlayers.containsKey(playerID)) {
			
			NewPlayerResponse player = currentPlayers.get(playerID);
			
			Lap lapInProgress = getLapInProgressForPlayer(playerID);

			
			if(lapInProgress != null) {
				// A time whose hours field is 1 drops the lap from the player's list instead of
				// completing it, so it never reaches the fastest-lap checks. A null time takes the
				// else branch and is stored as the laptime.
				if(laptimeResponse.getTime() != null && laptimeResponse.getTime().getHours() == 1) {

					ArrayList<Lap> allDriversLaps = allLaps.get(player);
					if(allDriversLaps != null && allDriversLaps.contains(lapInProgress)) {
						allDriversLaps.remove(lapInProgress);
					}
					
				}
				else {

					lapInProgress.setLaptime(laptimeResponse);
					lapCompleted(lapInProgress);

				}
			}
			
			
			addPlayerToPlayersInSession(playerID);
			addPlayerToPlayersOnHotlapList(playerID);

			
			// Without a matching connection no new Lap opens, so the car's samples are not
			// recorded until a later lap-time packet finds the connection.
			if(currentConnections.containsKey(player.getConnectionId())) {
				
				NewConnectionResponse connection = currentConnections.get(player.getConnectionId());
				addNewLap(new Lap(connection, player, packetTimeNs, sessionInformation.getTrack()));
				
			}
			else {
				print("!!! handleLaptimeResponse - could not find connectionID " + player.getConnectionId() + " in currentConnections map");
			}

		}
		else {
			print("!! handleLaptimeResponse - currentPlayers map doesn't contain an entry for playerID " + playerID);
		}
		
	}
	
	
	
	public void handleSplitTimeResponse(SplitTimeResponse splitResponse) {
		
		Lap playersCurrentLap = getLapInProgressForPlayer(splitResponse.getPlayerId());

		// The player is marked in session even when there is no open lap to attach the split to.
		addPlayerToPlayersInSession(splitResponse.getPlayerId());

		if(playersCurrentLap != null) {
			playersCurrentLap.addSplitTime(splitResponse);
		}
		
	}
	
	
	
	public void handleStateResponse(StateResponse stateResponse) {
		
		sessionInformation.updateSessionInformation(stateResponse);
		
	}
	
	
	
	public void handleRaceStartResponse(RaceStartResponse raceStartResponse) {
		
		// Clearing comes before the update, so laps from the previous track never mix with the new
		// one; connections and players are cleared too and must be re-added after the start.
		removeStateFromPreviousSession();
		
		sessionInformation.updateSessionInformation(raceStartResponse);
		
	}
	
	
	
	/**
	 * Linear scan returning the first lap with no laptime; null when the player is unknown, has no
	 * laps, or all their laps are closed.
	 */
	public Lap getLapInProgressForPlayer(byte playerID) {
		
		NewPlayerResponse player = getPlayerForID(playerID);
		if(player != null) {
			
			if(allLaps.containsKey(player)) {
				
				ArrayList<Lap> lapsForThisPlayer = allLaps.get(player);
				
				for(Lap oneLap : lapsForThisPlayer) {
					
					if(oneLap.getLaptime() == null) {
						return oneLap;
					}
					
				}
				
				return null;
				
			}
			else {
				return null;
			}
			
		}
		else {
			return null;
		}
		
	}
	
	
	
	public NewPlayerResponse getPlayerForID(byte playerID) {
		
		if(currentPlayers.containsKey(playerID)) {
			return currentPlayers.get(playerID);
		}
		else {
			return null;
		}
		
	}
	
	
	
	public Lap getFastestOverallLap() {
		
		return fastestLap;
		
	}
	
	
	
	/**
	 * Open laps are skipped. Laps are compared by getTime().getTime() with a strict less-than, so
	 * on a tie the earlier lap in the list wins. Returns null when the player has no completed
	 * lap.
	 */
	public Lap getFastestLapForPlayer(NewPlayerResponse player) {
		
		if(player != null) {
			
			if(allLaps.containsKey(player)) {

				Lap fastestLap = null;
				
				for(Lap oneLap : allLaps.get(player)) {
					
					if(oneLap.getLaptime() != null) {
						
						if(fastestLap == null || oneLap.getLaptime().getTime().getTime() < fastestLap.getLaptime().getTime().getTime()) {
							fastestLap = oneLap;
						}
						
					}
					
				}
				
				return fastestLap;
				
			}
			else {
				return null;
			}

		}
		else {
			return null;
		}
		
	}
	
	
	
	/**
	 * One entry per NewPlayerResponse key in map order, unsorted, so a driver who rejoined under a
	 * new player entry can appear twice.
	 */
	public Lap[] getFastestLapForEachDriver() {
				
		ArrayList<Lap> fastestLaps = new ArrayList<Lap>(allLaps.size());
		
		for(NewPlayerResponse player : allLaps.keySet()) {
			
            Lap playerFastestLap = getFastestLapForPlayer(player);
            
            if(playerFastestLap != null) {
            	fastestLaps.add(playerFastestLap);
            }
            
		}
		
		return fastestLaps.toArray(new Lap[fastestLaps.size()]);
		
	}
	
	
	
	/**
	 * Groups best laps by player name, keeps the shortest per name and sorts them ascending. For
	 * example, names A with 62.1 s and 61.8 s and B with 61.9 s give [A 61.8, B 61.9]. The cached
	 * array itself is returned, and it is null when no lap is complete.
	 */
	public Lap[] getFastestLapForEachDriverRemoveProbableDuplicates() {
		
		if(fastestLapForEachDriverDuplicatesRemoved != null) {
			return fastestLapForEachDriverDuplicatesRemoved;
		}
		
		//keep only the fastest lap for each player name, then sort by lap time
		
		HashMap<String, Lap> fastestLaps = new HashMap<String, Lap>(); //the string is the player name
		
		for(NewPlayerResponse player : allLaps.keySet()) {
						
            Lap playerFastestLap = getFastestLapForPlayer(player);
            
            if(playerFastestLap != null) {
            
	            if(fastestLaps.containsKey(player.getPlayerName())) {
	            
	            	Lap existingLap = fastestLaps.get(player.getPlayerName());
	            	
	            	// Strict less-than: on a tie the lap met first in map iteration stays.
	            	if(playerFastestLap.getLaptime().getTime().getTime() < existingLap.getLaptime().getTime().getTime()) {
	            		
	            		fastestLaps.remove(player.getPlayerName());
	            		fastestLaps.put(player.getPlayerName(), playerFastestLap);
	            		
	            		
	            	}
	            	
	            }
	            else {
	            	fastestLaps.put(player.getPlayerName(), playerFastestLap);
	            }
	            
            }
            
		}
		
		if(fastestLaps.size() > 0) {
		
			fastestLapForEachDriverDuplicatesRemoved = fastestLaps.values().toArray(new Lap[fastestLaps.size()]);
			if(fastestLapForEachDriverDuplicatesRemoved.length > 1) {
				Arrays.sort(fastestLapForEachDriverDuplicatesRemoved, new Comparator<Lap> () {

					@Override
					public int compare(Lap o1, Lap o2) {
						
						LapTimeResponse o1Lap = o1.getLaptime();
						LapTimeResponse o2Lap = o2.getLaptime();
						
						// Null laptimes sort last, though the laps here come from
						// getFastestLapForPlayer and so have one.
						if(o1Lap == null) {
							return 1;
						}
						
						if(o2Lap == null) {
							return -1;
						}
						
						if(o1Lap.getTime().getTime() < o2Lap.getTime().getTime()) {
							return -1;
						}
						else if(o1Lap.getTime().getTime() > o2Lap.getTime().getTime()) {
							return 1;
						}
						return 0;
					}
				
				});
			}
	
		}
		else {
			fastestLapForEachDriverDuplicatesRemoved = null;
		}
		
		return fastestLapForEachDriverDuplicatesRemoved;
		
	}
	
	
	
	public ArrayList<Lap> getAllLapsForPlayerID(byte playerID) {
		
		NewPlayerResponse player = getPlayerForID(playerID);
		if(player != null) {
			
			if(allLaps.containsKey(player)) {
				// Returns the list held in allLaps itself, so changes made by the caller change
				// the model.
				return allLaps.get(player);
			}
			else {
				return null;
			}

		}
		else {
			return null;
		}
		
	}
	
	
	
	/**
	 * The player stays in currentPlayers, so their next lap-time packet can open a fresh Lap.
	 */
	public void handlePlayerPitsResponse(PlayerPitsResponse playerPits) {
		
		byte playerID = playerPits.getPlayerId();

		removeLapInProgressForPlayer(playerID);
		removePlayerFromPlayersInSession(playerID);
		removePlayerFromPlayersOnHotlapList(playerID);
		playerPitted(playerPits.getPlayerId());
		
	}
	
	
	
	/**
	 * Walks backwards from startNodeIndex for numNodes steps and records currentLap's elapsed time
	 * minus fasterLap's at each node where both have data. When the counter drops to -1 it jumps
	 * to getNumNodes: start 2, numNodes 4 and 100 track nodes visit 2, 1, 0, 100. A positive gap
	 * means currentLap is behind, and the object can come back empty.
	 */
	public GapOverNumberOfNodes getGapOverNumberOfNodes(Lap fasterLap, Lap currentLap, int startNodeIndex, int numNodes) {
		
		if(fasterLap == null || currentLap == null) {
			return null;
		}
		
		GapOverNumberOfNodes gapObject = new GapOverNumberOfNodes();
		
		int loopCounter = 0; 
		int currentNode = startNodeIndex;
		while(loopCounter < numNodes) {
			
			if(currentNode == -1) {
				currentNode = sessionInformation.getNumNodes();
			}
			
			Long fastestTimeElapsed = fasterLap.getElapsedTimeAtNodeIndex(currentNode);
			Long currentTimeElapsed = currentLap.getElapsedTimeAtNodeIndex(currentNode);
			
			if(fastestTimeElapsed != null && currentTimeElapsed != null) {
				gapObject.addGap(currentNode, currentTimeElapsed - fastestTimeElapsed);
			}
			
			currentNode--;
			loopCounter++;
			
		}
		
		return gapObject;
		
	}
	
	
	
	public Collection<NewPlayerResponse> getAllCurrentPlayers() {
		
		return currentPlayers.values();
		
	}
	
	
	
	public PlayerDisplayRow.DriverStatus getDriverStatus(byte playerID) {
		
		boolean driverInSession = isPlayerInSession(playerID);
		boolean driverOnHotlap = isPlayerOnAHotlap(playerID);
		
		// A player on a hotlap but not in session falls through to NOT_IN_SESSION.
		if(driverInSession && driverOnHotlap) {
			return PlayerDisplayRow.DriverStatus.IN_SESSION_ON_HOTLAP;
		}
		else if(driverInSession && !driverOnHotlap) {
			return PlayerDisplayRow.DriverStatus.IN_SESSION_NOT_ON_HOTLAP;
		}
		
		return PlayerDisplayRow.DriverStatus.NOT_IN_SESSION;
		
	}
	
	
	
	public QualifyingSessionInformation getSessionInformation() {
		return sessionInformation;
	}
	
	
	
	/**
	 * Returns NO_DISPLAY_MESSAGE until the viewed driver has an open lap with samples, known track
	 * data and enough of the lap done. It then averages the gap to the overall fastest lap over
	 * the latest nodes and predicts a position against each driver's best lap, measured over the
	 * same node window.
	 */
	public LFSDisplayMessage getLFSDisplayMessageForViewedPlayer(byte playerID) {
		
		NewPlayerResponse viewedPlayer = getPlayerForID(playerID);
		
		if(viewedPlayer != null) {
			
			Lap currentLap = getLapInProgressForPlayer(viewedPlayer.getPlayerId());
			
			if(currentLap == null) {
				return new LFSDisplayMessage(LFSDisplayMessage.MessageType.PLAYER_NOT_ON_HOTLAP);
			}
			
			CompCarAndTime currentLapLatestCompCar = currentLap.getLatestCompCarAndTime();
			if(currentLapLatestCompCar == null) {
				return new LFSDisplayMessage(LFSDisplayMessage.MessageType.NO_DISPLAY_MESSAGE);
			}
			
			Track currentTrack = sessionInformation.getTrack();
			if(currentTrack == null) {
				return new LFSDisplayMessage(LFSDisplayMessage.MessageType.NO_DISPLAY_MESSAGE);
			}
			
			TrackData trackData = TrackModel.getDataForOneTrack(currentTrack);
			if(trackData == null) {
				return new LFSDisplayMessage(LFSDisplayMessage.MessageType.NO_DISPLAY_MESSAGE);
			}
			
			Double percentageLapCompleted = trackData.getPercentageOfLapCompletedAtPosition(currentLapLatestCompCar.getCompCar());

			// The share of the lap completed must reach the preference threshold; a position that
			// the track data cannot map counts as too early.
			if(percentageLapCompleted == null || percentageLapCompleted < QualiTickerPrefs.getPercentageOfLapToCompleteBeforeDisplayingGap()) {
				return new LFSDisplayMessage(LFSDisplayMessage.MessageType.NO_DISPLAY_MESSAGE);
			}
			
			
			
			/*
			 * 
			 * from fastestLap (see field def) and currentLap, look at the last x nodes of currentLap, and find how much time they were behind fastestLap at the respective nodes.
			 * 
			 */
	
			int startNode = currentLapLatestCompCar.getCompCar().getNode();
			// Average gap in ns over the last configured nodes, positive when behind. It is null
			// when fastestLap is null or no node has samples on both laps.
			Long gapCurrentLap = getTimeDifferenceBetweenLapsNS(fastestLap, currentLap, QualiTickerPrefs.getNumberOfNodesForAverageGap());
			
			if(gapCurrentLap == null) {
				return new LFSDisplayMessage(LFSDisplayMessage.MessageType.NO_DISPLAY_MESSAGE);
			}
			
			
			
			// Sorted ascending, so the scan below can stop at the first best lap the current gap
			// beats.
			Lap[] fastestCompletedLaps = getFastestLapForEachDriverRemoveProbableDuplicates();
			
			if(fastestCompletedLaps != null) {

				int position = Integer.MAX_VALUE;
				
				if(gapCurrentLap != null) {
					for(int i = 0; i < fastestCompletedLaps.length; i++) {
						
						Lap thisLap = fastestCompletedLaps[i];

						
						Long gapThisPlayersFastestLap = getTimeDifferenceBetweenLapsNSFromStartNode(fastestLap, thisLap, QualiTickerPrefs.getNumberOfNodesForAverageGap(), startNode);

						// Example with best-lap gaps of 0, +0.3 s and +0.8 s and a current gap of
						// +0.5 s: i=0 fails, i=1 fails, i=2 passes, giving position 3. A best lap
						// whose gap cannot be measured counts as beaten.
						if(gapThisPlayersFastestLap == null || gapCurrentLap < gapThisPlayersFastestLap) {
							
							position = i + 1;
							
							break;
						}
						
					}
				}
				
				if(position == Integer.MAX_VALUE) { //we weren't faster than anybody, give ourselves a free last place to us
					// Beating no one places the driver after every listed lap: three best laps
					// give position 4.
					position = fastestCompletedLaps.length + 1;
				}
				

				
				return new LFSDisplayMessage(LFSDisplayMessage.MessageType.TIME_DIFFERENCE_AND_POSITION_MESSAGE, currentLap, fastestLap, gapCurrentLap, position); 
				
			}
			else {
				
				// Without a best-lap list only the gap is shown, and Integer.MAX_VALUE is passed
				// as the position.
				return new LFSDisplayMessage(LFSDisplayMessage.MessageType.TIME_DIFFERENCE_ONLY_MESSAGE, currentLap, fastestLap, gapCurrentLap, Integer.MAX_VALUE); 
				
			}
	
		}
		else {
			return new LFSDisplayMessage(LFSDisplayMessage.MessageType.NO_DISPLAY_MESSAGE);
		}	
		
	}
	
	
	
	/**
	 * A listener already in the list by equals is not added again.
	 */
	public void addTimingModelListener(TimingModelListener listener) {
		
		if(!listeners.contains(listener)) {
			listeners.add(listener);
		}
		
	}
	
	
	
	public void removeTimingModelListener(TimingModelListener listener) {
		
		if(listeners.contains(listener)) {
			listeners.remove(listener);
		}
		
	}

	
	
	/**
	 * Measures another lap against the fastest over the node window ending at startNode, the
	 * viewed driver's current node, using each lap's first sample per node. This keeps every
	 * driver's gap measured at the same point on track.
	 */
	private Long getTimeDifferenceBetweenLapsNSFromStartNode(Lap fastestLap, Lap currentLap, int numNodes, int startNode) { 
		
		/*
		 * this method is for determining the position of each driver:
		 * we're comparing this lap (given by currentLap) to fastestLap (given by fastestLap) from a certain node (given by startNode) over a number of nodes (given by numNodes).
		 * the point here is to only measure up to what currentLap is at, therefore we do not use the latest compcar of this lap, but the first compcar of startNode.
		 */
		
		CompCarAndTime currentLapCompCarAtStartNode = currentLap.getFirstCompCarPacketForNode(startNode);
		if(currentLapCompCarAtStartNode == null) {
			// With no sample at startNode the lap cannot be placed, and the caller then counts it
			// as beaten.
			return null;
		}
		
		int numNodesInTrack = sessionInformation.getNumNodes();
		
		CompCarAndTime currentLapFirstCompCarAfterStartLine = currentLap.getFirstCompCarInLap();
		
		if(currentLapFirstCompCarAfterStartLine == null) {
			return null;
		}
		
		CompCarAndTime fastestLapFirstCompCarAfterStartLine = fastestLap.getFirstCompCarInLap();
		
		if(fastestLapFirstCompCarAfterStartLine == null) {
			return null;
		}
		
		/*
		 * normalise both lap start times to the same track position, using the speed at the first packet to cover the distance between them
		 */

		
		long currentLapStartTimeNS = Long.MIN_VALUE;
		long fastestLapStartTimeNS = Long.MIN_VALUE;
		
		
		Track currentTrack = sessionInformation.getTrack();
		if(currentTrack == null) {
			return null;
		}
		
		TrackData trackData = TrackModel.getDataForOneTrack(currentTrack);
		if(trackData == null) {
			return null;
		}
		
		Double currentLapMetresAtFirstCompCar = trackData.getLapLengthToPositionInMetres(currentLapFirstCompCarAfterStartLine.getCompCar());
		
		if(currentLapMetresAtFirstCompCar == null) {
			return null;
		}
		
		Double fastestLapMetresAtFirstCompCar = trackData.getLapLengthToPositionInMetres(fastestLapFirstCompCarAfterStartLine.getCompCar());

		if(fastestLapMetresAtFirstCompCar == null) {
			return null;
		}

		// Aligns both start times to the later of the two first positions. For example, current at
		// 12 m and fastest at 8 m with the fastest's speed converting to 40 m/s gives 4/40 = 0.1
		// s, so 100,000,000 ns is added to the fastest lap's start time.
		if(currentLapMetresAtFirstCompCar == fastestLapMetresAtFirstCompCar) {
			currentLapStartTimeNS = currentLapFirstCompCarAfterStartLine.getTime();
			fastestLapStartTimeNS = fastestLapFirstCompCarAfterStartLine.getTime();
			
		}
		else if(currentLapMetresAtFirstCompCar > fastestLapMetresAtFirstCompCar) {
			short fastestLapSpeedRaw = fastestLapFirstCompCarAfterStartLine.getCompCar().getSpeed();
			double fastestLapSpeedMS = Helper.getSpeedInMetresPerSecond(fastestLapSpeedRaw);
			
			long nsTakenToReachCurrentLap = (long)(((currentLapMetresAtFirstCompCar - fastestLapMetresAtFirstCompCar) / fastestLapSpeedMS) * 1000000000.0D);
			
			currentLapStartTimeNS = currentLapFirstCompCarAfterStartLine.getTime();
			fastestLapStartTimeNS = fastestLapFirstCompCarAfterStartLine.getTime() + nsTakenToReachCurrentLap;
			
		}
		else { //current lap behind fastest
			
			// Mirror case: the current lap's own first-sample speed moves its start time forward
			// to the fastest lap's first position.
			short currentLapSpeedRaw = currentLapFirstCompCarAfterStartLine.getCompCar().getSpeed();
			double currentLapSpeedMS = Helper.getSpeedInMetresPerSecond(currentLapSpeedRaw);
			
			long nsTakenToReachFastestLap = (long)(((fastestLapMetresAtFirstCompCar - currentLapMetresAtFirstCompCar) / currentLapSpeedMS) * 1000000000.0D);
			
			fastestLapStartTimeNS = fastestLapFirstCompCarAfterStartLine.getTime();
			currentLapStartTimeNS = currentLapFirstCompCarAfterStartLine.getTime() + nsTakenToReachFastestLap;
			
		}
		
		
		ArrayList<Long> allDifferences = new ArrayList<Long>();
		
		int loopCounter = 0;
		int currentNode = startNode;
		while(loopCounter < numNodes) {
			
			// Wraps below node 0 to the track's node count, as in getGapOverNumberOfNodes.
			if(currentNode == -1) {
				currentNode = numNodesInTrack;
			}
			
			CompCarAndTime currentLapComp = currentLap.getFirstCompCarPacketForNode(currentNode);
			if(currentLapComp != null) {
				CompCarAndTime fastestLapComp = fastestLap.getFirstCompCarPacketForNode(currentNode);
				if(fastestLapComp != null) {
					Long diff = getTimeDifferenceBetweenCompCarAndTimes(currentLapStartTimeNS, currentLapComp, fastestLapStartTimeNS, fastestLapComp, trackData);
					if(diff != null) {
						allDifferences.add(diff);
					}
					else {
						print("diff is null, not adding");
					}
				}
			}
			
			currentNode--;
			loopCounter++;
		}
		
		long totalDifferenceNs = 0;
		for(Long oneDiff : allDifferences) {
			totalDifferenceNs += oneDiff;
		}
		
		if(allDifferences.size() > 0) {
			// Integer division truncates toward zero: differences of 300, -100 and 200 ns average
			// to 400/3 = 133 ns.
			return totalDifferenceNs / allDifferences.size();
		}
		else {
			print("no differences found, lots of missing data");
			return null;
		}
		
		
	}
	
	
	
	/**
	 * Same alignment and averaging as the method above, but the node window ends at the node of
	 * the current lap's latest sample.
	 */
	private Long getTimeDifferenceBetweenLapsNS(Lap fastestLap, Lap currentLap, int numNodes) { //we use numNodes nodes of currentLap and find where fastestLap was at these times, and find the difference.
		
		CompCarAndTime currentLapLastCompCar = currentLap.getLatestCompCarAndTime();
		if(currentLapLastCompCar == null) {
			return null;
		}
		
		int numNodesInTrack = sessionInformation.getNumNodes();
		
		CompCarAndTime currentLapFirstCompCarAfterStartLine = currentLap.getFirstCompCarInLap();
		
		if(currentLapFirstCompCarAfterStartLine == null) {
			return null;
		}
		
		// Before any lap completes there is no fastest lap, so the caller shows no message.
		if(fastestLap == null) {
			return null;
		}
		
		CompCarAndTime fastestLapFirstCompCarAfterStartLine = fastestLap.getFirstCompCarInLap();
		
		if(fastestLapFirstCompCarAfterStartLine == null) {
			return null;
		}
		
		/*
		 * normalise both lap start times to the same track position, using the speed at the first packet to cover the distance between them
		 */

		
		long currentLapStartTimeNS = Long.MIN_VALUE;
		long fastestLapStartTimeNS = Long.MIN_VALUE;
		
		
		Track currentTrack = sessionInformation.getTrack();
		if(currentTrack == null) {
			return null;
		}
		
		TrackData trackData = TrackModel.getDataForOneTrack(currentTrack);
		if(trackData == null) {
			return null;
		}
		
		Double currentLapMetresAtFirstCompCar = trackData.getLapLengthToPositionInMetres(currentLapFirstCompCarAfterStartLine.getCompCar());
		
		if(currentLapMetresAtFirstCompCar == null) {
			return null;
		}
		
		Double fastestLapMetresAtFirstCompCar = trackData.getLapLengthToPositionInMetres(fastestLapFirstCompCarAfterStartLine.getCompCar());

		if(fastestLapMetresAtFirstCompCar == null) {
			return null;
		}

		if(currentLapMetresAtFirstCompCar == fastestLapMetresAtFirstCompCar) {
			currentLapStartTimeNS = currentLapFirstCompCarAfterStartLine.getTime();
			fastestLapStartTimeNS = fastestLapFirstCompCarAfterStartLine.getTime();
			
		}
		else if(currentLapMetresAtFirstCompCar > fastestLapMetresAtFirstCompCar) {
			short fastestLapSpeedRaw = fastestLapFirstCompCarAfterStartLine.getCompCar().getSpeed();
			double fastestLapSpeedMS = Helper.getSpeedInMetresPerSecond(fastestLapSpeedRaw);
			
			long nsTakenToReachCurrentLap = (long)(((currentLapMetresAtFirstCompCar - fastestLapMetresAtFirstCompCar) / fastestLapSpeedMS) * 1000000000.0D);
			
			currentLapStartTimeNS = currentLapFirstCompCarAfterStartLine.getTime();
			fastestLapStartTimeNS = fastestLapFirstCompCarAfterStartLine.getTime() + nsTakenToReachCurrentLap;
			
		}
		else { //current lap behind fastest
			
			short currentLapSpeedRaw = currentLapFirstCompCarAfterStartLine.getCompCar().getSpeed();
			double currentLapSpeedMS = Helper.getSpeedInMetresPerSecond(currentLapSpeedRaw);
			
			long nsTakenToReachFastestLap = (long)(((fastestLapMetresAtFirstCompCar - currentLapMetresAtFirstCompCar) / currentLapSpeedMS) * 1000000000.0D);
			
			fastestLapStartTimeNS = fastestLapFirstCompCarAfterStartLine.getTime();
			currentLapStartTimeNS = currentLapFirstCompCarAfterStartLine.getTime() + nsTakenToReachFastestLap;
			
		}
		
		
		ArrayList<Long> allDifferences = new ArrayList<Long>();
		
		// The latest sample's node marks where the viewed lap currently is; the window counts back
		// from it.
		int nodeIndex = currentLapLastCompCar.getCompCar().getNode();
		
		int loopCounter = 0;
		int currentNode = nodeIndex;
		while(loopCounter < numNodes) {
			
			if(currentNode == -1) {
				currentNode = numNodesInTrack;
			}
			
			CompCarAndTime currentLapComp = currentLap.getFirstCompCarPacketForNode(currentNode);
			if(currentLapComp != null) {
				CompCarAndTime fastestLapComp = fastestLap.getFirstCompCarPacketForNode(currentNode);
				if(fastestLapComp != null) {
					Long diff = getTimeDifferenceBetweenCompCarAndTimes(currentLapStartTimeNS, currentLapComp, fastestLapStartTimeNS, fastestLapComp, trackData);
					if(diff != null) {
						allDifferences.add(diff);
					}
				}
			}
			
			currentNode--;
			loopCounter++;
		}
		
		long totalDifferenceNs = 0;
		for(Long oneDiff : allDifferences) {
			totalDifferenceNs += oneDiff;
		}
		
		if(allDifferences.size() > 0) {
			return totalDifferenceNs / allDifferences.size();
		}
		else {
			print("no differences found, lots of missing data");
			return null;
		}
		
		
	}
	
	
	
	private boolean isPlayerOnAHotlap(byte playerID) {
		
		return playersOnHotlap.contains(playerID);
		
	}
	
	
	
	private boolean isPlayerInSession(byte playerID) {
		
		return playersInSession.contains(playerID);
		
	}
	
	
	
	/**
	 * At the same node the two samples can lie at different distances, so the slower-by-distance
	 * lap's elapsed time gets the time needed to cover the difference at its recorded speed.
	 * Example: current at 1500 m after 40.0 s, fastest at 1490 m after 39.5 s at 50 m/s gives 39.5
	 * + 0.2 = 39.7 s, a difference of +0.3 s (300,000,000 ns).
	 */
	private Long getTimeDifferenceBetweenCompCarAndTimes(long currentLapStartTimeNs, CompCarAndTime currentLapComp, long fastestLapStartTimeNs, CompCarAndTime fastestLapComp, TrackData trackData) {
		
		if(currentLapComp != null && fastestLapComp != null) {

			/*
			 * the packet timing is corrected by the time needed to cover the distance between the two positions at the recorded speed
			 */
			
			Double currentLapMetres = trackData.getLapLengthToPositionInMetres(currentLapComp.getCompCar());
			if(currentLapMetres == null) {
				return null;
			}
			
			Double fastestLapMetres = trackData.getLapLengthToPositionInMetres(fastestLapComp.getCompCar());
			if(fastestLapMetres == null) {
				return null;
			}

			long timeElapsedOnCurrentLapToLastCompCarNs = currentLapComp.getTime() - currentLapStartTimeNs;
			long timeElapsedOnFastestLapToSameNodeNs = fastestLapComp.getTime() - fastestLapStartTimeNs;

			if(currentLapMetres == fastestLapMetres) {
				return (timeElapsedOnCurrentLapToLastCompCarNs - timeElapsedOnFastestLapToSameNodeNs);
			}
			else if(currentLapMetres > fastestLapMetres) {
								
				short fastestLapSpeedRaw = fastestLapComp.getCompCar().getSpeed();
				double fastestLapSpeedMS = Helper.getSpeedInMetresPerSecond(fastestLapSpeedRaw);
				
				long nsTakenToReachCurrentLap = (long)(((currentLapMetres - fastestLapMetres) / fastestLapSpeedMS) * 1000000000.0D);
				
				timeElapsedOnFastestLapToSameNodeNs += nsTakenToReachCurrentLap;

				return (timeElapsedOnCurrentLapToLastCompCarNs - timeElapsedOnFastestLapToSameNodeNs);
			}
			else {

				short currentLapSpeedRaw = currentLapComp.getCompCar().getSpeed();
				double currentLapSpeedMS = Helper.getSpeedInMetresPerSecond(currentLapSpeedRaw);
				
				long nsTakenToReachFastestLap = (long)(((fastestLapMetres - currentLapMetres) / currentLapSpeedMS) * 1000000000.0D);
				
				timeElapsedOnFastestLapToSameNodeNs += nsTakenToReachFastestLap;

				return (timeElapsedOnCurrentLapToLastCompCarNs - timeElapsedOnFastestLapToSameNodeNs);
				
			}

		}
		else {
			return null;
		}

		
	}
	

	
	private void lapCompleted(Lap completedLap) {
		
		// Same hours rule as handleLaptimeResponse, so such a time never becomes the fastest lap.
		if(completedLap.getLaptime().getTime().getHours() != 1) {
			if(fastestLap == null) {
				
				fastestLap = completedLap;	
				fastestLapUpdated(fastestLap);
			}
			else if(completedLap.getLaptime().getTime().getTime() < fastestLap.getLaptime().getTime().getTime()) {
				
				fastestLap = completedLap;
				fastestLapUpdated(fastestLap);
			}
		}

		// Cleared on every completed lap, because any new best lap can change the sorted list.
		fastestLapForEachDriverDuplicatesRemoved = null;

		if(completedLap.getPlayer() != null) {
			playerCompletedLap(completedLap.getPlayer().getPlayerId());
		}
		
	}
	
	
	
	/**
	 * Appends to the player's list or creates it, then marks the player on a hotlap and in session
	 * and tells listeners a hotlap began.
	 */
	private void addNewLap(Lap newLap) {
		
		if(newLap.getPlayer() != null) {
			
			NewPlayerResponse player = newLap.getPlayer();
			byte playerID = player.getPlayerId();
			
			if(allLaps.containsKey(player)) {
				ArrayList<Lap> allDriversLaps = allLaps.get(player);
				allDriversLaps.add(newLap);
			}
			else {

				ArrayList<Lap> newList = new ArrayList<Lap>();
				newList.add(newLap);
				allLaps.put(player, newList);
				
			}
			
			addPlayerToPlayersOnHotlapList(playerID);
			addPlayerToPlayersInSession(playerID);
			playerStartedHotlap(playerID);
			
		}
		else {
			print("!!! addNewLap - player in newLap is null");
		}
		
	}
	
	
	
	private void addPlayerToPlayersOnHotlapList(byte playerID) {
		
		if(!playersOnHotlap.contains(playerID)) {

			playersOnHotlap.add(playerID);
			
		}
		
	}
	
	
	
	private void removePlayerFromPlayersOnHotlapList(Byte playerID) {
		
		playersOnHotlap.remove(playerID);
		
	}
	
	
	
	private void addPlayerToPlayersInSession(byte playerID) {
		
		if(!playersInSession.contains(playerID)) {
			playersInSession.add(playerID);
		}
		
	}
	
	
	
	private void removePlayerFromPlayersInSession(Byte playerID) {
		
		playersInSession.remove(playerID);
		
	}
	
	
	
	/**
	 * Removes only the open lap; completed laps remain for the fastest-lap queries.
	 */
	private void removeLapInProgressForPlayer(byte playerID) {
		
		NewPlayerResponse player = getPlayerForID(playerID);
		if(player != null) {
			
			if(allLaps.containsKey(player)) {

				Lap lapInProgress = getLapInProgressForPlayer(playerID);
				if(lapInProgress != null) {
					allLaps.get(player).remove(lapInProgress);
				}
				
			}
			
		}
		
	}
	
	
	
	/**
	 * Everything is cleared, including the cache and the fastest lap, so no gap is computed
	 * against a lap from an earlier session.
	 */
	private void removeStateFromPreviousSession() {
		
		currentConnections.clear();
		currentPlayers.clear();
		allLaps.clear();
		playersOnHotlap.clear();
		playersInSession.clear();

		fastestLap = null;
		fastestLapForEachDriverDuplicatesRemoved = null;
		
	}
	
	
	
	private void print(String msg) {
		
		// Prefixes each log line with the class name before handing it to VeltaVexStart.print.
		VeltaVexStart.print(getClass().getSimpleName() + " - " + msg);
		
	}

	
	
	/**
	 * The model implements the listener interface itself and calls these methods on itself; each
	 * one passes the event to every registered listener in the order they were added.
	 */
	@Override
	public void playerCompletedLap(byte playerID) {
		for(TimingModelListener listener : listeners) {
			listener.playerCompletedLap(playerID);
		}
		
	}

	@Override
	public void playerJoinedSession(byte playerIDJoining) {
		for(TimingModelListener listener : listeners) {
			listener.playerJoinedSession(playerIDJoining);
		}
		
	}

	@Override
	public void playerLeftSession(byte playerIDLeaving) {
		for(TimingModelListener listener : listeners) {
			listener.playerLeftSession(playerIDLeaving);
		}
		
	}

	@Override
	public void playerPitted(byte playerIDPitting) {
		for(TimingModelListener listener : listeners) {
			listener.playerPitted(playerIDPitting);
		}
		
	}

	@Override
	public void playerStartedHotlap(byte playerIDStartedHotlap) {
		for(TimingModelListener listener : listeners) {
			listener.playerStartedHotlap(playerIDStartedHotlap);
		}
		
	}
	
	@Override
	public void fastestLapUpdated(Lap fastestLap) {
		for(TimingModelListener listener : listeners) {
			listener.fastestLapUpdated(fastestLap);
		}
		
	}
	
	/**
	 * Each listener receives the same map instance built in handleMultiCarInfoResponse.
	 */
	@Override
	public void updatePlayerPositionNodes(HashMap<NewPlayerResponse, CompCar> playerPositions) {
		for(TimingModelListener listener : listeners) {
			listener.updatePlayerPositionNodes(playerPositions);
		}
	}

}
