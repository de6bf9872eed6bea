/*
 * Feeds a TimingModel LAP and pit packets built by LfsHost and checks which laps it keeps, the
 * fastest lap and the driver status.
 */
package veltavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static veltavex.Fixtures.packet;

import org.junit.BeforeClass;
import org.junit.Test;

import lfshost.LfsHost;
import veltavex.models.TimingModel;
import veltavex.structures.PlayerDisplayRow.DriverStatus;

public class TimingModelTest {

	@BeforeClass
	public static void load() throws Exception {
		Fixtures.loadSettingsAndTracks();
	}

	@Test
	public void anHourLongLapIsDroppedAndPittingEndsTheLapInProgress() throws Exception {
		TimingModel model = new TimingModel();
		model.addConnection(packet(LfsHost.ncn(0, 1, "Driver1")));
		model.addPlayer(packet(LfsHost.npl(0, 1, 1, "Driver1")));

		// Both laps are an hour or longer, like an out-lap's LAP, and neither is expected to
		// become the fastest lap, with only one lap kept for the player.
		model.handleLaptimeResponse(packet(LfsHost.lap(1, 3600000, 0, 1)), 0);
		model.handleLaptimeResponse(packet(LfsHost.lap(1, 3600000 + 12000, 0, 2)), 1);
		assertNull(model.getFastestOverallLap());
		assertEquals(1, model.getAllLapsForPlayerID((byte) 1).size());

		model.handleLaptimeResponse(packet(LfsHost.lap(1, 12500, 0, 3)), 2);
		model.handleLaptimeResponse(packet(LfsHost.lap(1, 13000, 0, 4)), 3);
		assertEquals(12500, model.getFastestOverallLap().getLaptime().getTime().getTime());
		assertEquals(DriverStatus.IN_SESSION_ON_HOTLAP, model.getDriverStatus((byte) 1));

		// These are the bytes LfsHost sends as a pit packet for player 1; afterwards the lap in
		// progress should be gone and the player out of the session.
		model.handlePlayerPitsResponse(packet(new byte[] {4, 22, 0, 1}));
		assertNull(model.getLapInProgressForPlayer((byte) 1));
		assertEquals(2, model.getAllLapsForPlayerID((byte) 1).size());
		assertEquals(DriverStatus.NOT_IN_SESSION, model.getDriverStatus((byte) 1));
	}

}
