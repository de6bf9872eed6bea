package veltavex.structures;

import java.util.HashMap;

/**
 * Basically this class is simply a HashMap where keys are the node indices and the values are the gaps.
 * This class exists so there can be a method to calculate the total time and average time and such.
 *
 */
public class GapOverNumberOfNodes {
	
	private HashMap<Integer, Long> gapsAtNodes;
	
	public GapOverNumberOfNodes() {
		gapsAtNodes = new HashMap<Integer, Long>();
	}
	
	public void addGap(int nodeIndex, long gap) {
		// A repeated node index replaces the earlier gap, so each node counts once in the total
		// and the average.
		gapsAtNodes.put(nodeIndex, gap);
	}
	
	public Long getGapAtIndex(int nodeIndex) {
		if (gapsAtNodes.containsKey(nodeIndex)) {
			return gapsAtNodes.get(nodeIndex);
		} else {
			return null;
		}
	}
	
	public long getTotalGap() {
		long totalGap = 0;
		for (Long gap : gapsAtNodes.values()) {
			totalGap += gap;
		}
		return totalGap;
	}
	
	public int getNumNodes() {
		return gapsAtNodes.size();
	}
	
	/**
	 * Returns null instead of dividing by zero when no gaps are stored. For example, gaps 100 and
	 * 300 give 200.0.
	 */
	public Double getAverageGap() {
		if (gapsAtNodes.size() == 0) {
			return null;
		} else {
			return (double)getTotalGap()/getNumNodes();
		}
	}

}
