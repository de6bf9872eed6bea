/*
 * Builds a five-node closed track by hand and checks the lap length at each node, how far the node
 * edges lie from the centre, and how TrackCanvas draws the track.
 */
package veltavex.structures;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.junit.Test;

import lfshost.LfsHost;
import net.sf.jinsim.Track;
import net.sf.jinsim.response.InSimResponse;
import net.sf.jinsim.response.NewPlayerResponse;
import net.sf.jinsim.types.CompCar;

public class TrackDataTest {

	/**
	 * One metre in InSim map units, the same scale LfsHost's toInSim uses.
	 */
	private static final int M = 65536;

	/**
	 * A closed loop of five nodes with sides 3, 4, 3, 2 and 2 m, finish at node 2, moved by the
	 * given metres.
	 */
	private static TrackData smallTrack(int shiftX, int shiftY) {
		int[][] centres = {{0, 0}, {3, 0}, {3, 4}, {0, 4}, {0, 2}};
		TrackData track = new TrackData(Track.BLACKWOOD_GP);
		for (int i = 0; i < centres.length; i++) {
			track.addOneNode(new OneNode(i, (centres[i][0] + shiftX) * M, (centres[i][1] + shiftY) * M, 0, 1, 0, 0, -2, 2, -1, 1));
		}
		track.setFinishNodeIndex(2);
		track.performInitialCalculations();
		return track;
	}

	private static CompCar carAt(OneNode node) {
		// Laid out as LfsHost's MCI lays out a car: node at byte 0, lap 1 at byte 2, X and Y at
		// bytes 8 and 12, little-endian, with every other byte 0.
		ByteBuffer bytes = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
		bytes.putShort(0, (short) node.getNodeIndex()).putShort(2, (short) 1);
		bytes.putInt(8, node.getCentreX()).putInt(12, node.getCentreY());
		return new CompCar(bytes, 0);
	}

	@Test
	public void lapLengthAtEachNodeIsTheDistanceDrivenFromTheFinish() {
		TrackData track = smallTrack(0, 0);
		// Counted from the finish at node 2, node 3 is 3 m on, node 4 is 3 + 2 = 5 m, node 0 is 7
		// m and node 1 is 10 m. The finish node itself gives the full lap, 3 + 4 + 3 + 2 + 2 = 14,
		// not 0.
		double[] expected = {7, 10, 14, 3, 5};
		for (int i = 0; i < expected.length; i++) {
			assertEquals("node " + i, expected[i], track.getLapLengthToPositionInMetres(carAt(track.getNodeAtIndex(i))), 1e-9);
		}
	}

	@Test
	public void nodeEdgesLieTheirWidthsFromTheCentre() {
		OneNode node = smallTrack(0, 0).getNodeAtIndex(1);
		// Edge offsets are in map units, so dividing by M gives metres; each node was given widths
		// of 1 and 2 m.
		double drive = Math.hypot(node.getDriveLeftXCoordinate() - node.getCentreX(), node.getDriveLeftYCoordinate() - node.getCentreY()) / M;
		double limit = Math.hypot(node.getLimitRightXCoordinate() - node.getCentreX(), node.getLimitRightYCoordinate() - node.getCentreY()) / M;
		assertEquals(1, drive, 1e-4);
		assertEquals(2, limit, 1e-4);
	}

	/**
	 * The canvas painted into the image, with the given player at the given node.
	 */
	private static BufferedImage paint(TrackCanvas canvas, BufferedImage image, NewPlayerResponse player, OneNode node) {
		HashMap<NewPlayerResponse, CompCar> positions = new HashMap<NewPlayerResponse, CompCar>();
		positions.put(player, carAt(node));
		canvas.updatePlayerPositions(positions);
		Graphics g = image.getGraphics();
		canvas.paint(g);
		g.dispose();
		return image;
	}

	private static TrackCanvas canvas(TrackData track) {
		TrackCanvas canvas = new TrackCanvas(track, null);
		// Setting the size by hand lets paint draw at 300 by 300 without a window being shown.
		canvas.setSize(300, 300);
		canvas.setPreferredSize(new Dimension(300, 300));
		return canvas;
	}

	/**
	 * How many pixel rows the track's red drive edge spans on the canvas.
	 */
	private static int drawnHeight(TrackData track) {
		BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		canvas(track).paint(g);
		g.dispose();
		int top = 300;
		int bottom = 0;
		for (int x = 0; x < 300; x++) {
			for (int y = 0; y < 300; y++) {
				if (image.getRGB(x, y) == Color.red.getRGB()) {
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		// If no pure red pixel is found, top stays 300 and bottom stays 0, so the result is -300.
		return bottom - top;
	}

	@Test
	public void aTrackAwayFromTheOriginIsDrawnAsLargeAsAtTheOrigin() {
		// The same track moved 1000 m along each axis should come out within 2 pixels of the same
		// height, so its drawn size must not depend on where it lies.
		assertEquals(drawnHeight(smallTrack(0, 0)), drawnHeight(smallTrack(1000, -1000)), 2);
	}

	@Test
	public void repaintLeavesNoMarkerOfTheLastFrame() {
		TrackData track = smallTrack(0, 0);
		NewPlayerResponse player = (NewPlayerResponse) InSimResponse.decode(ByteBuffer.wrap(LfsHost.npl(0, 1, 1, "Driver1")));
		TrackCanvas moved = canvas(track);
		BufferedImage twice = paint(moved, new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), player, track.getNodeAtIndex(1));
		// Painting the marker at node 1 and then at node 3 on one image should give the same
		// pixels as a single paint at node 3 on a fresh image; any leftover from node 1 breaks
		// this.
		paint(moved, twice, player, track.getNodeAtIndex(3));
		BufferedImage once = paint(canvas(track), new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), player, track.getNodeAtIndex(3));
		assertArrayEquals(once.getRGB(0, 0, 300, 300, null, 0, 300), twice.getRGB(0, 0, 300, 300, null, 0, 300));
	}

}
