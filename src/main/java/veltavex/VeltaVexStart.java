package veltavex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import veltavex.models.TimingModel;
import veltavex.models.TrackModel;
import veltavex.structures.Helper;
import veltavex.structures.LFSDisplayMessage;
import veltavex.structures.QualiTickerPrefs;

import net.sf.jinsim.InSimClient;
import net.sf.jinsim.InSimListener;
import net.sf.jinsim.response.CameraPositionResponse;
import net.sf.jinsim.response.ConnectionCloseResponse;
import net.sf.jinsim.response.ConnectionLeaveResponse;
import net.sf.jinsim.response.InSimResponse;
import net.sf.jinsim.response.LapTimeResponse;
import net.sf.jinsim.response.MultiCarInfoResponse;
import net.sf.jinsim.response.NewConnectionResponse;
import net.sf.jinsim.response.NewPlayerResponse;
import net.sf.jinsim.response.PlayerLeavingResponse;
import net.sf.jinsim.response.PlayerPitsResponse;
import net.sf.jinsim.response.RaceStartResponse;
import net.sf.jinsim.response.SplitTimeResponse;
import net.sf.jinsim.response.StateResponse;

/**
 * The program's start. It loads the settings and the track data, opens the window and connects to
 * the LFS host over InSim. The host's packets are held as they arrive and handed on to the
 * TimingModel and the window in windows of getInSimBufferDelay() ms, in packet priority order.
 * It switches LFS's camera when the window asks, and shows the viewed player's gap to the fastest
 * lap in an LFS button.
 */
public class VeltaVexStart implements ActionListener, InSimListener {
	
	/** MCI packets are asked for this often, in ms. */
	private static final int MCI_INTERVAL = 100;
	private static final int TICKER_CLICK_ID = 1;
	/** SCC's camera value that leaves LFS's camera as it is. */
	private static final int KEEP_CAMERA = 255;
	
	private final TimingModel timingModel;
	final VeltaVexGUI gui;
	private final InSimClient client;
	private final ArrayList<HeldPacket> heldPackets = new ArrayList<HeldPacket>();
	/** 0 while LFS's camera views no player. */
	private byte viewedPlayerId = 0;
	
	/**
	 * A packet with its arrival time, from System.nanoTime().
	 */
	private static class HeldPacket {
		
		private final InSimResponse response;
		private final long timeNs;
		
		private HeldPacket(InSimResponse response, long timeNs) {
			this.response = response;
			this.timeNs = timeNs;
		}
		
	}
	
	
	
	public static void main(String[] args) {
		
		QualiTickerPrefs.loadPreferencesFromFile();
		try {
			TrackModel.loadAllTrackData();
		}
		catch(Exception e) {
			showErrorAndExit(e.getMessage());
		}
		
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				VeltaVexStart start = new VeltaVexStart(new TimingModel());
				try {
					start.connect(QualiTickerPrefs.getHostName(), QualiTickerPrefs.getHostPort());
				}
				catch(IOException e) {
					showErrorAndExit("Cannot connect to the LFS host at " + QualiTickerPrefs.getHostName() + ":" + QualiTickerPrefs.getHostPort() + "\n" + e.getMessage());
				}
			}
			
		});
		
	}
	
	
	
	public VeltaVexStart(TimingModel timingModel) {
		
		this.timingModel = timingModel;
		this.gui = new VeltaVexGUI(timingModel, this);
		this.client = new InSimClient(this);
		
	}
	
	
	
	/**
	 * Connects to the host, asks for the session and the state, and starts the timers that hand
	 * on the held packets, ask for the camera position and update the gap ticker.
	 */
	public void connect(String hostName, int port) throws IOException {
		
		client.connect(hostName, port, QualiTickerPrefs.getAdminPassword(), QualiTickerPrefs.getApplicationName(), MCI_INTERVAL);
		client.sendTiny(InSimClient.TINY_RST);
		client.sendTiny(InSimClient.TINY_SST);
		
		new Timer(QualiTickerPrefs.getInSimBufferDelay(), new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				handOnHeldPackets();
			}
		}).start();
		
		new Timer(QualiTickerPrefs.getRequestCameraPositionDelay(), new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				client.sendTiny(InSimClient.TINY_SCP);
			}
		}).start();
		
		new Timer(QualiTickerPrefs.getUpdateLFSDisplayDelay(), new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				client.sendButton(TICKER_CLICK_ID, 70, 10, 60, 8, getTickerText());
			}
		}).start();
		
	}
	
	
	
	/**
	 * Called on the InSim reader thread: the packet is only stamped and held.
	 */
	@Override
	public void packetReceived(InSimResponse response) {
		
		synchronized(heldPackets) {
			heldPackets.add(new HeldPacket(response, System.nanoTime()));
		}
		
	}
	
	
	
	/**
	 * Hands on every held packet, lower priority numbers first and in arrival order within one
	 * priority (the sort is stable).
	 */
	void handOnHeldPackets() {
		
		ArrayList<HeldPacket> window;
		synchronized(heldPackets) {
			window = new ArrayList<HeldPacket>(heldPackets);
			heldPackets.clear();
		}
		
		Collections.sort(window, new Comparator<HeldPacket>() {
			@Override
			public int compare(HeldPacket o1, HeldPacket o2) {
				return Helper.getInSimPacketPriority(o1.response.getClass()).compareTo(Helper.getInSimPacketPriority(o2.response.getClass()));
			}
		});
		
		for(HeldPacket packet : window) {
			handOn(packet.response, packet.timeNs);
		}
		
	}
	
	
	
	private void handOn(InSimResponse response, long timeNs) {
		
		if(response instanceof NewConnectionResponse) {
			timingModel.addConnection((NewConnectionResponse) response);
		}
		else if(response instanceof ConnectionLeaveResponse) {
			timingModel.removeConnection((ConnectionLeaveResponse) response);
		}
		else if(response instanceof NewPlayerResponse) {
			timingModel.addPlayer((NewPlayerResponse) response);
		}
		else if(response instanceof PlayerLeavingResponse) {
			timingModel.removePlayer((PlayerLeavingResponse) response);
		}
		else if(response instanceof PlayerPitsResponse) {
			timingModel.handlePlayerPitsResponse((PlayerPitsResponse) response);
		}
		else if(response instanceof MultiCarInfoResponse) {
			timingModel.handleMultiCarInfoResponse((MultiCarInfoResponse) response, timeNs);
		}
		else if(response instanceof LapTimeResponse) {
			timingModel.handleLaptimeResponse((LapTimeResponse) response, timeNs);
		}
		else if(response instanceof SplitTimeResponse) {
			timingModel.handleSplitTimeResponse((SplitTimeResponse) response);
		}
		else if(response instanceof StateResponse) {
			timingModel.handleStateResponse((StateResponse) response);
		}
		else if(response instanceof RaceStartResponse) {
			timingModel.handleRaceStartResponse((RaceStartResponse) response);
			gui.raceStartResponseReceived((RaceStartResponse) response);
			// the model has dropped every connection and player, so ask for them again
			client.sendTiny(InSimClient.TINY_NCN);
			client.sendTiny(InSimClient.TINY_NPL);
		}
		else if(response instanceof CameraPositionResponse) {
			viewedPlayerId = ((CameraPositionResponse) response).getViewPlayerId();
		}
		else if(response instanceof ConnectionCloseResponse) {
			print("InSim connection closed");
		}
		
	}
	
	
	
	/**
	 * The text of the gap ticker for the player that LFS's camera views.
	 */
	String getTickerText() {
		
		LFSDisplayMessage message;
		if(viewedPlayerId == 0) {
			message = new LFSDisplayMessage(LFSDisplayMessage.MessageType.NO_PLAYER_VIEWED);
		}
		else if(timingModel.getFastestOverallLap() == null) {
			message = new LFSDisplayMessage(LFSDisplayMessage.MessageType.NO_LAPS_COMPLETED_MESSAGE);
		}
		else {
			message = timingModel.getLFSDisplayMessageForViewedPlayer(viewedPlayerId);
		}
		
		switch(message.getMessageType()) {
		case NO_PLAYER_VIEWED:
			return QualiTickerPrefs.getNoPlayerViewedString();
		case NO_LAPS_COMPLETED_MESSAGE:
			return QualiTickerPrefs.getNoLapsCompleted();
		case PLAYER_NOT_ON_HOTLAP:
			return QualiTickerPrefs.getPlayerNotOnHotlapString();
		case TIME_DIFFERENCE_ONLY_MESSAGE:
			return getGapString(message.getGapNS());
		case TIME_DIFFERENCE_AND_POSITION_MESSAGE:
			return getGapString(message.getGapNS()) + " " + Helper.getPositionStringForInt(message.getPredictedPosition());
		default:
			return ""; //$NON-NLS-1$
		}
		
	}
	
	
	
	/**
	 * "+" when behind the fastest lap, "-" when ahead, then the size of the gap.
	 */
	private static String getGapString(long gapNS) {
		
		return (gapNS < 0 ? "-" : "+") + Helper.getTimeString((int) (Math.abs(gapNS) / 1000000));
		
	}
	
	
	
	/**
	 * A "view player" click on a player row or the track map: the event's id is the player id and
	 * its modifiers the camera, or Integer.MIN_VALUE to keep the camera.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		
		if(VeltaVexGUI.VIEW_PLAYER_COMMAND.equals(e.getActionCommand())) {
			int camera = e.getModifiers() == Integer.MIN_VALUE ? KEEP_CAMERA : e.getModifiers();
			client.sendSetCarCamera((byte) e.getID(), camera);
		}
		
	}
	
	
	
	/**
	 * The program's one diagnostic sink: prints only when Debug is true in config.cfg.
	 */
	public static void print(String msg) {
		
		if(QualiTickerPrefs.getDebug()) {
			System.out.println(msg);
		}
		
	}
	
	
	
	private static void showErrorAndExit(String msg) {
		
		JOptionPane.showMessageDialog(null, msg, QualiTickerPrefs.getApplicationName(), JOptionPane.ERROR_MESSAGE);
		System.exit(1);
		
	}

}
