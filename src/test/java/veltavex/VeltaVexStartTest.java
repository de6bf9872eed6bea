/*
 * Tests the gap ticker, camera switching through the host's SCC handling, and the order in which
 * held packets are handed on. The ticker and order tests build VeltaVexStart without connect, so
 * no timers run and each test hands packets on itself.
 */
package veltavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static veltavex.Fixtures.connectedTo;
import static veltavex.Fixtures.find;
import static veltavex.Fixtures.onEdt;
import static veltavex.Fixtures.packet;
import static veltavex.Fixtures.startHost;
import static veltavex.Fixtures.waitFor;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

import org.junit.BeforeClass;
import org.junit.Test;

import lfshost.LfsHost;
import net.sf.jinsim.response.MultiCarInfoResponse;
import net.sf.jinsim.response.NewPlayerResponse;
import veltavex.models.TimingModel;
import veltavex.structures.PlayerDisplayRow;
import veltavex.structures.QualiTickerPrefs;

public class VeltaVexStartTest {

	@BeforeClass
	public static void load() throws Exception {
		Fixtures.loadSettingsAndTracks();
	}

	@Test
	public void tickerShowsTheViewedPlayersGapAndPredictedPosition() throws Exception {
		TimingModel model = new TimingModel();
		onEdt(() -> {
			VeltaVexStart start = new VeltaVexStart(model);
			assertEquals(QualiTickerPrefs.getNoPlayerViewedString(), start.getTickerText());

			// An RST for three players, as LfsHost builds it, naming BL1 with 64 nodes.
			model.handleRaceStartResponse(packet(LfsHost.rst(1, 3)));
			for (int id = 1; id <= 3; id++) {
				model.addConnection(packet(LfsHost.ncn(0, id, "Driver" + id)));
				model.addPlayer(packet(LfsHost.npl(0, id, id, "Driver" + id)));
			}
			view(start, 1);
			assertEquals(QualiTickerPrefs.getNoLapsCompleted(), start.getTickerText());

			// the out-laps end at 0 ns; player 1 laps at 40 m/s, player 2 at 38 m/s
			model.handleLaptimeResponse(packet(LfsHost.lap(1, 3600000, 0, 1)), 0);
			model.handleLaptimeResponse(packet(LfsHost.lap(2, 3600000, 0, 1)), 0);
			// At 40 m/s a lap of LENGTH ≈ 491.33 m takes about 12.283 s, so player 1 holds the
			// fastest lap; player 2's lap at 38 m/s takes about 12.930 s.
			long lineOne = fullLap(model, new LfsHost.Car(1, 0, 40));
			long lineTwo = fullLap(model, new LfsHost.Car(2, 0, 38));
			// half a lap on: player 1 now at 39 m/s, player 2 at 41 m/s
			drive(model, new LfsHost.Car(1, 0, 39), lineOne, LfsHost.NODES / 2);
			drive(model, new LfsHost.Car(2, 0, 41), lineTwo, LfsHost.NODES / 2);

			// 32 nodes plus half a metre is about 246.2 m, which takes 6.154 s at the fastest
			// lap's 40 m/s and 6.312 s at 39 m/s, so player 1 is about 0.16 s behind; at 41 m/s
			// player 2 is about 0.15 s ahead.
			assertTrue(start.getTickerText(), start.getTickerText().matches("\\+0\\.\\d+ 2nd"));
			view(start, 2);
			assertTrue(start.getTickerText(), start.getTickerText().matches("-0\\.\\d+ 1st"));
			view(start, 3);
			// Player 3 has joined but driven nothing, so it should count as not on a hotlap.
			assertEquals(QualiTickerPrefs.getPlayerNotOnHotlapString(), start.getTickerText());
			return null;
		});
	}

	private static void view(VeltaVexStart start, int playerId) {
		// A CPP for the player with camera 2, handed on at once instead of waiting for the buffer
		// timer.
		start.packetReceived(packet(LfsHost.cpp(1, playerId, 2)));
		start.handOnHeldPackets();
	}

	/**
	 * Drives the car round from the finish line at 0 ns, one MCI a node, then sends its LAP.
	 */
	private static long fullLap(TimingModel model, LfsHost.Car car) {
		drive(model, car, 0, LfsHost.NODES - 1);
		// Example: at 40 m/s the line is crossed after about 12.283e9 ns, and the LAP carries
		// 12283 ms.
		long lineNs = (long) (LfsHost.LENGTH / car.speed * 1e9);
		model.handleLaptimeResponse(packet(LfsHost.lap(car.plid, (int) (lineNs / 1000000), 0, 2)), lineNs);
		return lineNs;
	}

	/**
	 * Drives the car from the finish line, crossed at startNs, over this many nodes, with an MCI
	 * just past each node.
	 */
	private static void drive(TimingModel model, LfsHost.Car car, long startNs, int nodes) {
		car.lap = 2;
		for (int i = 1; i <= nodes; i++) {
			// Half a metre past node i puts Car.node() on node i; the FINISH offset starts the
			// count at the finish line, so node NODES - 1 wraps to node 23, just before it.
			double metres = i * LfsHost.SPACING + 0.5;
			car.dist = LfsHost.FINISH * LfsHost.SPACING + metres;
			List<LfsHost.Car> cars = new ArrayList<LfsHost.Car>();
			cars.add(car);
			model.handleMultiCarInfoResponse(packet(LfsHost.mci(cars)), startNs + (long) (metres / car.speed * 1e9));
		}
	}

	@Test
	public void cameraButtonsAndMapClicksSwitchTheHostsView() throws Exception {
		LfsHost host = startHost();
		VeltaVexStart start = connectedTo(host);
		// The row appears only after a chain of packets: connect sends TINY_RST, the host answers
		// with an RST, and handOn then asks for the players with TINY_NPL.
		assertTrue(waitFor(() -> find(start.gui, PlayerDisplayRow.class, row -> row.getPlayer().getPlayerId() == 2) != null));

		onEdt(() -> {
			PlayerDisplayRow row = find(start.gui, PlayerDisplayRow.class, r -> r.getPlayer().getPlayerId() == 2);
			find(row, JButton.class, b -> b.getText().equals("Heli")).doClick();
			return null;
		});
		assertTrue(waitFor(() -> host.getViewPlid() == 2 && host.getCamera() == 1));

		// a click on the track map views the player and keeps the camera
		onEdt(() -> {
			// Id 3 is the player; modifiers of Integer.MIN_VALUE send camera 255, which the host's
			// SCC handler ignores, so the camera stays 1.
			start.actionPerformed(new ActionEvent(this, 3, VeltaVexGUI.VIEW_PLAYER_COMMAND, Integer.MIN_VALUE));
			return null;
		});
		assertTrue(waitFor(() -> host.getViewPlid() == 3 && host.getCamera() == 1));
	}

	@Test
	public void heldPacketsAreHandedOnInPriorityOrder() throws Exception {
		List<String> handedOn = new ArrayList<String>();
		TimingModel model = new TimingModel() {
			@Override
			public void addPlayer(NewPlayerResponse player) {
				handedOn.add("NPL");
				super.addPlayer(player);
			}

			@Override
			public void handleMultiCarInfoResponse(MultiCarInfoResponse mci, long packetTimeNs) {
				handedOn.add("MCI");
				super.handleMultiCarInfoResponse(mci, packetTimeNs);
			}
		};
		onEdt(() -> {
			VeltaVexStart start = new VeltaVexStart(model);
			// The MCI is held before the NPL, yet NPL should come first, because the sort goes by
			// Helper's packet priority, not by arrival.
			start.packetReceived(packet(LfsHost.mci(new ArrayList<LfsHost.Car>())));
			start.packetReceived(packet(LfsHost.npl(0, 1, 1, "Driver1")));
			start.handOnHeldPackets();
			return null;
		});
		assertEquals(List.of("NPL", "MCI"), handedOn);
	}

}
