/*
 * Stand-in for the InSim client library net.sf.jinsim, which no registry serves: written from its
 * callers in this project, with only the members that they use.
 */
package net.sf.jinsim.response;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.sf.jinsim.types.CompCar;

/**
 * MCI: node, lap, position and speed of up to eight cars, 28 bytes each after the header.
 */
public class MultiCarInfoResponse extends InSimResponse {

	private final List<CompCar> carInfoList = new ArrayList<CompCar>();

	MultiCarInfoResponse(ByteBuffer packet) {
		int numberOfCars = packet.get(3) & 0xFF;
		for (int i = 0; i < numberOfCars; i++) {
			carInfoList.add(new CompCar(packet, 4 + 28 * i));
		}
	}

	public List<CompCar> getCarInfoList() {
		return carInfoList;
	}

}
