package veltavex.structures;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

import net.sf.jinsim.Track;
import net.sf.jinsim.types.CompCar;

public class TrackDataTest {

	private static final int M = 65536;

	/**
	 * A closed loop of five nodes with sides 3, 4, 3, 2 and 2 m, finish at node 2.
	 */
	private static TrackData smallTrack() {
		int[][] centres = {{0, 0}, {3, 0}, {3, 4}, {0, 4}, {0, 2}};
		TrackData track = new TrackData(Track.BLACKWOOD_GP);
		for (int i = 0; i < centres.length; i++) {
			track.addOneNode(new OneNode(i, centres[i][0] * M, centres[i][1] * M, 0, 1, 0, 0, -2, 2, -1, 1));
		}
		track.setFinishNodeIndex(2);
		track.performInitialCalculations();
		return track;
	}

	private static CompCar carAt(OneNode node) {
		ByteBuffer bytes = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
		bytes.putShort(0, (short) node.getNodeIndex());
		bytes.putInt(8, node.getCentreX()).putInt(12, node.getCentreY());
		return new CompCar(bytes, 0);
	}

	@Test
	public void lapLengthAtEachNodeIsTheDistanceDrivenFromTheFinish() {
		TrackData track = smallTrack();
		double[] expected = {7, 10, 14, 3, 5};
		for (int i = 0; i < expected.length; i++) {
			assertEquals("node " + i, expected[i], track.getLapLengthToPositionInMetres(carAt(track.getNodeAtIndex(i))), 1e-9);
		}
	}

	@Test
	public void nodeEdgesLieTheirWidthsFromTheCentre() {
		OneNode node = smallTrack().getNodeAtIndex(1);
		double drive = Math.hypot(node.getDriveLeftXCoordinate() - node.getCentreX(), node.getDriveLeftYCoordinate() - node.getCentreY()) / M;
		double limit = Math.hypot(node.getLimitRightXCoordinate() - node.getCentreX(), node.getLimitRightYCoordinate() - node.getCentreY()) / M;
		assertEquals(1, drive, 1e-4);
		assertEquals(2, limit, 1e-4);
	}

}
