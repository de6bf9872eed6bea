/*
 * Stand-in for the InSim client library net.sf.jinsim, which no registry serves: written from its
 * callers in this project, with only the members that they use.
 */
package net.sf.jinsim.types;

/**
 * A time in milliseconds, as InSim sends lap and split times, split into its clock fields.
 */
public class InSimTime {

	private final int time;

	public InSimTime(int time) {
		this.time = time;
	}

	public int getTime() {
		return time;
	}

	public int getHours() {
		return time / 3600000;
	}

	public int getMinutes() {
		return time / 60000 % 60;
	}

	public int getSeconds() {
		return time / 1000 % 60;
	}

	public int getThousandths() {
		return time % 1000;
	}

}
