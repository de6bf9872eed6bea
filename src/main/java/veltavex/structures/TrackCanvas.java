package veltavex.structures;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.swing.JPanel;

import veltavex.VeltaVexGUI;
import veltavex.VeltaVexStart;

import net.sf.jinsim.response.NewPlayerResponse;
import net.sf.jinsim.types.CompCar;

/**
 * Panel that draws the track outline from TrackData and marks players who are on a lap; a click
 * near a marker fires a "ViewPlayer" action to the listener.
 */
public class TrackCanvas extends JPanel {
	private static final long serialVersionUID = -2806741103405871329L;

	private TrackData trackData;
	/**
	 * MIN_VALUE marks that the track bounds have not been computed yet, so createTrackPolygon
	 * computes them once and reuses them on every resize.
	 */
	private int maximumX = Integer.MIN_VALUE;
	private int maximumY = Integer.MIN_VALUE;
	private int minimumX = Integer.MAX_VALUE;
	private int minimumY = Integer.MAX_VALUE;
	private int trackWidth;
	private int trackHeight;
	private Polygon trackCentrePolygon;
	private Polygon driveLeftPolygon;
	private Polygon driveRightPolygon;
	private Polygon limitLeftPolygon;
	private Polygon limitRightPolygon;
	private Dimension lastSize;
	private Dimension preferredSize;
	private HashMap<NewPlayerResponse, CompCar> playerPositions = new HashMap<NewPlayerResponse, CompCar>(); //A collection of the current positions of all the players on the server
	private final int ovalDiameter = 15;
	private HashMap<Byte, Point> playersDrawnOnMap = new HashMap<Byte, Point>();//A collection of the positions of all the players on the track map, used to find where the mouse can click near
	private ActionListener listener;
	
	/**
	 * Sets up the trackCanvas
	 * 
	 * @param trackData - the data used to draw the track map
	 * @param listener - the ActionListener to listen for clicks on the track map
	 */
	public TrackCanvas(TrackData trackData, ActionListener listener) {
		this.trackData = trackData;
		this.listener = listener;
		setupTrackCanvas();
	}
	
	private void setupTrackCanvas() {	
		setBackground(Color.white);//each paint clears to white, like the scroll pane around the map
		
		//Setup the listener for when there are mouseclicks on the track
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				handleMouseClickOnMap(e);
			}
		});
		
		createTrackPolygon();
	}

	public void createTrackPolygon() {
		print("createTrackPolygon called");
		OneNode[] allNodes = trackData.getAllNodes();
		
		//Find the max and min co-ordinates of the track 
		if (maximumX == Integer.MIN_VALUE) {
			for (OneNode oneNode : allNodes) {
				// Node coordinates are fixed point with 65536 units per metre, so 3276800 becomes
				// 50.
				int centreX = (int) (oneNode.getCentreX()/ 65536.0);
				int centreY = (int) (oneNode.getCentreY()/ 65536.0);
				if (centreX > maximumX) {
					maximumX = centreX;
				} 
				if (centreX < minimumX) {
					minimumX = centreX;
				}
				if (centreY > maximumY) {
					maximumY = centreY;
				} 
				if (centreY < minimumY) {
					minimumY = centreY;
				}
			}
			
			trackWidth = maximumX - minimumX;
			trackHeight = maximumY - minimumY;
		}
		
		//Now scale the track map to fit the window

		double scaleFactor = 1;
		Dimension targetSize = getSize();
		
		// The longer side decides the scale, and the extra 1.2 leaves slack: a 1200 m side in an
		// 800 px window gives 1.8, so that side spans about 667 px.
		if (trackWidth > trackHeight) {
			scaleFactor = (trackWidth / targetSize.getWidth()) * 1.2;
		} else if (trackHeight > trackWidth) {
			scaleFactor = (trackHeight / targetSize.getHeight()) * 1.2;
		} else {//track is square
			scaleFactor = (trackHeight / targetSize.getHeight()) * 1.2;
		}
		
		// These arrays are indexed by getNodeIndex(), so node indices must run from 0 to length-1
		// with no repeats; an index outside that range throws.
		int[] trackCentreXCoords = new int[allNodes.length];
		int[] trackCentreYCoords = new int[allNodes.length];
		int[] driveLeftXCoords = new int[allNodes.length];
		int[] driveLeftYCoords = new int[allNodes.length];
		int[] driveRightXCoords = new int[allNodes.length];
		int[] driveRightYCoords = new int[allNodes.length];
		int[] limitLeftXCoords = new int[allNodes.length];
		int[] limitLeftYCoords = new int[allNodes.length];
		int[] limitRightXCoords = new int[allNodes.length];
		int[] limitRightYCoords = new int[allNodes.length];
		
		for (OneNode oneNode : allNodes) {
			//Convert each node's co-ordinates to metres and scale them to the window
			int centreX = (int) (oneNode.getCentreX()/ 65536.0);
			int centreY = (int) (oneNode.getCentreY()/ 65536.0);

			trackCentreXCoords[oneNode.getNodeIndex()] = (int) (centreX / scaleFactor);
			trackCentreYCoords[oneNode.getNodeIndex()] = (int) (centreY / scaleFactor);
			
			int driveLeftX = (int) (oneNode.getDriveLeftXCoordinate()/ 65536.0);
			int driveLeftY = (int) (oneNode.getDriveLeftYCoordinate()/ 65536.0);
			driveLeftXCoords[oneNode.getNodeIndex()] = (int) (driveLeftX / scaleFactor);
			driveLeftYCoords[oneNode.getNodeIndex()] = (int) (driveLeftY / scaleFactor);

			int driveRightX = (int) (oneNode.getDriveRightXCoordinate()/ 65536.0);
			int driveRightY = (int) (oneNode.getDriveRightYCoordinate()/ 65536.0);
			driveRightXCoords[oneNode.getNodeIndex()] = (int) (driveRightX / scaleFactor);
			driveRightYCoords[oneNode.getNodeIndex()] = (int) (driveRightY / scaleFactor);

			int limitLeftX = (int) (oneNode.getLimitLeftXCoordinate()/ 65536.0);
			int limitLeftY = (int) (oneNode.getLimitLeftYCoordinate()/ 65536.0);
			limitLeftXCoords[oneNode.getNodeIndex()] = (int) (limitLeftX / scaleFactor);
			limitLeftYCoords[oneNode.getNodeIndex()] = (int) (limitLeftY / scaleFactor);

			int limitRightX = (int) (oneNode.getLimitRightXCoordinate()/ 65536.0);
			int limitRightY = (int) (oneNode.getLimitRightYCoordinate()/ 65536.0);
			limitRightXCoords[oneNode.getNodeIndex()] = (int) (limitRightX / scaleFactor);
			limitRightYCoords[oneNode.getNodeIndex()] = (int) (limitRightY / scaleFactor);
		}
		
		// The Y arrays go in as x points and the X arrays as y points, so world Y runs along the
		// screen's horizontal axis.
		trackCentrePolygon = new Polygon(trackCentreYCoords, trackCentreXCoords, allNodes.length);
		driveLeftPolygon = new Polygon(driveLeftYCoords, driveLeftXCoords, allNodes.length);
		driveRightPolygon = new Polygon(driveRightYCoords, driveRightXCoords, allNodes.length);
		limitLeftPolygon = new Polygon(limitLeftYCoords, limitLeftXCoords, allNodes.length);
		limitRightPolygon = new Polygon(limitRightYCoords, limitRightXCoords, allNodes.length);
		
		//Move the map to the top left corner, leaving a margin
		Rectangle polyBounds = trackCentrePolygon.getBounds();
		// All five polygons take the centre line's offset so they stay aligned; a bounds x of -400
		// shifts everything by 430, putting the leftmost centre point at x = 30.
		trackCentrePolygon.translate(-polyBounds.x + 30, -polyBounds.y + 30);
		driveLeftPolygon.translate(-polyBounds.x + 30, -polyBounds.y + 30);
		driveRightPolygon.translate(-polyBounds.x + 30, -polyBounds.y + 30);
		limitLeftPolygon.translate(-polyBounds.x + 30, -polyBounds.y + 30);
		limitRightPolygon.translate(-polyBounds.x + 30, -polyBounds.y + 30);
		
		// Recorded so that paintComponent rebuilds the polygons only when the size changes.
		lastSize = targetSize;
	}
	
	/**
	 * Draws the track and the positions of all the players on hotlaps
	 */
	@Override
	public synchronized void paintComponent(Graphics g) {
		super.paintComponent(g);//clear what the last paint drew
		// getPreferredSize returns null until setPreferredSize is called, and in that case the
		// actual size is used.
		Dimension currentSize = getPreferredSize() != null ? getPreferredSize() : getSize();
		print("paintComponent, trackCanvas.size(): " + currentSize.toString());
		
		//If the window has changed size, then change the shape of the map
		if (lastSize == null || (currentSize.height != lastSize.height || currentSize.width != lastSize.width)) {
			createTrackPolygon();
		}
		
		if (trackCentrePolygon != null) {
			//Draw the track outline
			g.setColor(Color.red);
			g.drawPolygon(driveLeftPolygon);
			g.setColor(Color.blue);
			g.drawPolygon(driveRightPolygon);
			
			//Draw the locations of all the players
			playersDrawnOnMap.clear();
			for (NewPlayerResponse player : playerPositions.keySet()) {
				byte playerID = player.getPlayerId();
				CompCar compCar = playerPositions.get(player);
				// Cars on lap 0 are not drawn; lap 1 is drawn blue and later laps black.
				if (compCar != null && compCar.getLap() > 0) {
					// getNode() indexes the scaled centre-line points, so it must be below the
					// node count.
					int xCoord = trackCentrePolygon.xpoints[compCar.getNode()];
					int yCoord = trackCentrePolygon.ypoints[compCar.getNode()];
					
					//Adjust the centre position of the oval drawn so it is correctly centred, not just the top left hand corner
					if (xCoord < 0) {
						xCoord += ovalDiameter / 2.0;
					} else {
						xCoord -= ovalDiameter / 2.0;
					}
					if (yCoord < 0) {
						yCoord += ovalDiameter / 2.0;
					} else {
						yCoord -= ovalDiameter / 2.0;
					}
					
					playersDrawnOnMap.put(playerID, new Point(xCoord, yCoord));
					
					if (compCar.getLap() == 1) {
						g.setColor(Color.blue);
					} else {
						g.setColor(Color.black);
					}
					g.drawOval(xCoord, yCoord, ovalDiameter, ovalDiameter);//draw as a hollow oval
					
					g.drawString(Helper.getPlainPlayerName(player.getPlayerName()), xCoord, yCoord);
					
					//Draw the bounds of the track
					Rectangle polyBounds = trackCentrePolygon.getBounds();
					g.setColor(Color.orange);
					g.drawRect(polyBounds.x, polyBounds.y, polyBounds.width, polyBounds.height);
				}
			}
		}
	}
	
	@Override
	public Dimension getPreferredSize() {
		return preferredSize;
	}

	@Override
	public void setPreferredSize(Dimension preferredSize) {
		this.preferredSize = preferredSize;
	}
	
	/**
	 * Alters the currentPlayerPositions to remove old players 
	 * and add in any new players 
	 * if their position is on the track.
	 * 
	 */
	public void updatePlayerPositions(HashMap<NewPlayerResponse, CompCar> newPlayerPositions) {
		// Merges into the existing map: a car on lap 0 is removed, others are added or replaced,
		// and players missing from newPlayerPositions stay as they were.
		for (NewPlayerResponse player : newPlayerPositions.keySet()) {
			CompCar thisCompCar = newPlayerPositions.get(player);
			if (thisCompCar.getLap() == 0) {//If they are in the pits
				playerPositions.remove(player);
			} else {
				playerPositions.put(player, newPlayerPositions.get(player));
			}
		}
	}
	
	/**
	 * Removes a player from the track map
	 * 
	 * @param playerID
	 */
	public void removePlayerFromTrackMap(byte playerID) {
		NewPlayerResponse playerToRemove = null;
		//There should only be one NewPlayerResponse in the playerPositions map
		//associated with this player ID, this is the one to be removed
		
		for (NewPlayerResponse player : playerPositions.keySet()) {
			if (player.getPlayerId() == playerID) {
				playerToRemove = player;
			}
		}
		// Removed after the loop, because removing from the map while iterating its keySet would
		// throw ConcurrentModificationException; if several keys match, the last one found is
		// removed.
		if (playerToRemove != null) {
			playerPositions.remove(playerToRemove);
		}
	}
	
	/**
	 * Detected a mouse click on the map
	 * Checks to see if this mouse click overlaps any rendered players
	 * then displays the mouse stats on this player.
	 * 
	 * @param e - the MouseEvent that is fired when there is a mouse click
	 */
	private void handleMouseClickOnMap(MouseEvent e) {
		Point clickPoint = e.getPoint();
		int closestX = Integer.MAX_VALUE;
		int closestY = Integer.MAX_VALUE;
		Byte closestPlayerID = null;
		
		//Iterate through all of the player locations to find if the mouse click position
		//over laps any players drawn on the track map
		for (Byte playerID : playersDrawnOnMap.keySet()) {
			Point playerPoint = playersDrawnOnMap.get(playerID);
			
			int diffX = Math.abs(clickPoint.x - playerPoint.x);
			int diffY = Math.abs(clickPoint.y - playerPoint.y);
			//If the player's point is closer than any other player found, save this point info
			if (Math.hypot(diffX, diffY) < Math.hypot(closestX, closestY)) {
				closestX = diffX;
				closestY = diffY;
				closestPlayerID = playerID;
			}
		}
		
		//If there is a closest player found, and this player is within one and a half ovalDiameters of the mouse click position,
		//then display the statistics screen for this player.
		if ((closestPlayerID != null) && (closestX < (ovalDiameter*1.5)) && (closestY < (ovalDiameter*1.5))) {
			// The player ID travels as the event id, widened from byte to int.
			listener.actionPerformed(new ActionEvent(this, closestPlayerID, VeltaVexGUI.VIEW_PLAYER_COMMAND, Integer.MIN_VALUE));
		}
	}
	
	private void print(String msg) {
		VeltaVexStart.print(getClass().getSimpleName() + " - " + msg);
	}
	
}
