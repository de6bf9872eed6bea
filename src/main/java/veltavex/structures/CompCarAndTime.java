/*
 * Pairs a CompCar with a long time value; both are set once in the constructor and are only read
 * afterwards.
 */
package veltavex.structures;

import net.sf.jinsim.types.CompCar;

public class CompCarAndTime {

	private CompCar compCar;
	private long time;
	
	public CompCarAndTime(CompCar compCar, long time) {
		this.compCar = compCar;
		this.time = time;
	}
	
	public CompCar getCompCar() {
		return compCar;
	}
	
	public long getTime() {
		return time;
	}
	
}
