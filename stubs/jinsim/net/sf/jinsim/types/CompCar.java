/*
 * Stand-in for the InSim client library net.sf.jinsim, which no registry serves: written from its
 * callers in this project, with only the members that they use.
 */
package net.sf.jinsim.types;

import java.nio.ByteBuffer;

/**
 * One car of an MCI packet: 28 bytes from the given offset.
 */
public class CompCar {

	private final int node;
	private final int lap;
	private final byte playerId;
	private final short speed;
	private final InSimVector position;

	public CompCar(ByteBuffer packet, int offset) {
		node = packet.getShort(offset) & 0xFFFF;
		lap = packet.getShort(offset + 2) & 0xFFFF;
		playerId = packet.get(offset + 4);
		position = new InSimVector(packet.getInt(offset + 8), packet.getInt(offset + 12), packet.getInt(offset + 16));
		speed = packet.getShort(offset + 20);
	}

	public byte getPlayerId() {
		return playerId;
	}

	public int getNode() {
		return node;
	}

	public int getLap() {
		return lap;
	}

	/**
	 * Raw speed: 32768 is 100 m/s.
	 */
	public short getSpeed() {
		return speed;
	}

	public InSimVector getPosition() {
		return position;
	}

}
