/*
 * Connects the program to a local LfsHost and waits for the track map to show.
 */
package veltavex;

import static org.junit.Assert.assertTrue;
import static veltavex.Fixtures.connectedTo;
import static veltavex.Fixtures.find;
import static veltavex.Fixtures.startHost;
import static veltavex.Fixtures.waitFor;

import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

import veltavex.structures.TrackMap;

public class VeltaVexGUITest {

	@BeforeClass
	public static void load() throws Exception {
		Fixtures.loadSettingsAndTracks();
	}

	@Test
	public void raceStartShowsTheTrackMapWithTheTracksName() throws Exception {
		VeltaVexStart start = connectedTo(startHost());
		assertTrue(waitFor(() -> {
			TrackMap map = find(start.gui, TrackMap.class, m -> m.isShowing());
			// LfsHost's STA and RST name BL1, so the label should start with that track's full
			// name and code; waitFor gives it up to ten seconds.
			return map != null && find(map, JLabel.class, label -> label.getText().startsWith(" Blackwood GP (BL1) - ")) != null;
		}));
	}

}
