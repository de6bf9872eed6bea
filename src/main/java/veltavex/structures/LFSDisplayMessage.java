/*
 * Carries one display update: a fixed MessageType and, from the richer constructors, the current
 * and fastest Lap, a gap and a predicted position. The gap arrives either as a
 * GapOverNumberOfNodes or as a single Long depending on the constructor used, so the other gap
 * getter returns null.
 */
package veltavex.structures;

public class LFSDisplayMessage {

	private final MessageType messageType;
	private Lap currentLap;
	private Lap fastestLap;
	private GapOverNumberOfNodes gapOverNodes;
	private Long gapNS;
	/**
	 * Package-private and left at 0 when only the message type is given.
	 */
	int predictedPosition;
	
	public enum MessageType {
		NO_DISPLAY_MESSAGE, NO_LAPS_COMPLETED_MESSAGE, TIME_DIFFERENCE_ONLY_MESSAGE, TIME_DIFFERENCE_AND_POSITION_MESSAGE, NO_PLAYER_VIEWED, PLAYER_NOT_ON_HOTLAP
	}
	
	public LFSDisplayMessage(MessageType messageType) {
		this.messageType = messageType;
	}

	public LFSDisplayMessage(MessageType messageType, Lap currentLap, Lap fastestLap, GapOverNumberOfNodes gapOverNodes, int predictedPosition) {
		this.messageType = messageType;
		this.currentLap = currentLap;
		this.fastestLap = fastestLap;
		this.gapOverNodes = gapOverNodes;
		this.predictedPosition = predictedPosition;
	}
	
	public LFSDisplayMessage(MessageType messageType, Lap currentLap, Lap fastestLap, Long gapNS, int predictedPosition) {
		this.messageType = messageType;
		this.currentLap = currentLap;
		this.fastestLap = fastestLap;
		this.gapNS = gapNS;
		this.predictedPosition = predictedPosition;
	}
	
	public MessageType getMessageType() {
		return messageType;
	}
	
	public Lap getCurrentLap() {
		return currentLap;
	}
	
	public Lap getFastestLap() {
		return fastestLap;
	}
	
	public GapOverNumberOfNodes getGapOverNodes() {
		return gapOverNodes;
	}

	public int getPredictedPosition() {
		return predictedPosition;
	}
	
	public Long getGapNS() {
		return gapNS;
	}

}
