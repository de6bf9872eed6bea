package veltavex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import veltavex.models.TimingModel;
import veltavex.models.TrackModel;
import veltavex.structures.Helper;
import veltavex.structures.Lap;
import veltavex.structures.PlayerDisplayRow;
import veltavex.structures.QualiTickerPrefs;
import veltavex.structures.TimingModelListener;
import veltavex.structures.TrackCanvas;
import veltavex.structures.TrackData;
import veltavex.structures.TrackMap;

import net.sf.jinsim.response.NewPlayerResponse;
import net.sf.jinsim.response.RaceStartResponse;
import net.sf.jinsim.response.SplitTimeResponse;
import net.sf.jinsim.types.CompCar;

/**
 * Main window: a scrolling list of player rows on the left of a split pane, with a fastest-lap
 * line along the bottom. It listens to the TimingModel and passes "view player" clicks on to the
 * ActionListener it was given.
 */
public class VeltaVexGUI extends JFrame implements TimingModelListener, ActionListener {
    
    //Data Members  
    private static final long serialVersionUID = 7937271955242460031L;
    public static final int NAME_LABEL_WIDTH = 145;
    public static final int IN_SESSION_LABEL_WIDTH = 70;
    public static final int ON_HOTLAP_LABEL_WIDTH = 70;
    public static final String VIEW_PLAYER_COMMAND = "ViewPlayer";
    public static final Color BACKGROUND_COLOUR = new Color(200,200,200); //apply this to all components
    
    private final TimingModel timingModel;
    
    private Box mainBox;
    private Box playersBox;
    private JSplitPane splitPane;
    private TrackMap trackMap;
    
    private ActionListener listener;
    
    //GUI Components
    private JLabel nameLabel;
    private JLabel inSessionLabel;
    private JLabel onHotlapLabel;
    private JLabel fastestOverallLapField; 
    
    //Collection of PlayerDisplayRows we need to work on for display
    private HashMap<Byte,PlayerDisplayRow> displayRows = new HashMap<Byte,PlayerDisplayRow>(40);
    

    /**
     * Constructor.
     * @param timingModel Model
     * @param listener ActionListener
     */
    public VeltaVexGUI(TimingModel timingModel, ActionListener listener) {
        super();
        this.timingModel = timingModel;
        timingModel.addTimingModelListener(this);
        this.listener = listener;
        setupGUI();
    }
    
    /**
     * Setup the GUI.
     */
    private void setupGUI()  {
        
        // Closing this window ends the whole program.
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        
        this.setLayout(new BorderLayout());
        
        //Make the label box
        Box headerLabelBox = Box.createHorizontalBox();
        nameLabel = new JLabel("Name"); //$NON-NLS-1$
        inSessionLabel = new JLabel("In Session"); //$NON-NLS-1$
        onHotlapLabel = new JLabel("On Hotlap"); //$NON-NLS-1$
        Helper.setPrefSizeSizeAndMaxSizeOnComponent(nameLabel,NAME_LABEL_WIDTH);
        Helper.setPrefSizeSizeAndMaxSizeOnComponent(inSessionLabel,IN_SESSION_LABEL_WIDTH);
        Helper.setPrefSizeSizeAndMaxSizeOnComponent(onHotlapLabel,ON_HOTLAP_LABEL_WIDTH);
        nameLabel.setHorizontalAlignment(JLabel.CENTER);
        inSessionLabel.setHorizontalAlignment(JLabel.CENTER);
        onHotlapLabel.setHorizontalAlignment(JLabel.CENTER);
        headerLabelBox.add(Box.createHorizontalStrut(5));
        headerLabelBox.add(nameLabel);
        headerLabelBox.add(Box.createHorizontalStrut(5));
        headerLabelBox.add(inSessionLabel);
        headerLabelBox.add(Box.createHorizontalStrut(5));
        headerLabelBox.add(onHotlapLabel);
        headerLabelBox.add(Box.createHorizontalStrut(5));
        headerLabelBox.add(Box.createHorizontalGlue());
        
        //Add these to the main box with a glue at the end
        playersBox = Box.createVerticalBox();
        mainBox = Box.createVerticalBox();
        mainBox.add(headerLabelBox);
        mainBox.add(Box.createVerticalStrut(2));
        mainBox.add(playersBox);
        mainBox.add(Box.createVerticalGlue());
        mainBox.setAlignmentX(Component.LEFT_ALIGNMENT); 
        
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.getViewport().add(mainBox);
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setLeftComponent(scrollPane);
        // The divider is placed from the main box's preferred width at build time, before any
        // player rows exist.
        splitPane.setDividerLocation(mainBox.getPreferredSize().width);
        splitPane.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Only divider moves matter here. Every other split pane property change is
                // ignored.
                if(evt.getPropertyName().equals("dividerLocation")) //$NON-NLS-1$
                    splitPaneDividerLocationChanged(evt);
                
            }});
        // A resize weight of 0 gives all extra width to the right-hand side. A divider size of 0
        // hides the divider so it cannot be dragged.
        splitPane.setResizeWeight(0.0);
        splitPane.setDividerSize(0);
        
        //Make the Fastest Information Box
        Box fastestLapBox = Box.createHorizontalBox();
        JLabel fastestOverallLapLabel = new JLabel("Fastest Lap In Session: "); //$NON-NLS-1$
        fastestOverallLapField = new JLabel("No Laps Completed"); //$NON-NLS-1$
        fastestLapBox.add(Box.createHorizontalStrut(5));
        fastestLapBox.add(fastestOverallLapLabel);
        fastestLapBox.add(Box.createHorizontalStrut(5));
        fastestLapBox.add(fastestOverallLapField);
        fastestLapBox.add(Box.createHorizontalGlue());
        
        //Add stuff
        this.add(splitPane, BorderLayout.CENTER);
        this.add(fastestLapBox, BorderLayout.SOUTH);
        
        //Set size and other properties
        this.setTitle(QualiTickerPrefs.getApplicationName() + " " + QualiTickerPrefs.getVersion()); //$NON-NLS-1$
        this.setSize(600, 800);
        
        //Set location to in the centre
        Dimension screenResolution = Toolkit.getDefaultToolkit().getScreenSize();
        // Centring reads getSize, so it must follow setSize. On a 1920x1080 screen the 600x800
        // frame lands at x=660, y=140.
        int frameXCo = (int)((screenResolution.getWidth()/2)-(this.getSize().getWidth()/2));
        int frameYCo = (int)((screenResolution.getHeight()/2)-(this.getSize().getHeight()/2));
        this.setLocation(frameXCo,frameYCo);
        
        //Add the colours
        headerLabelBox.setOpaque(true);
        headerLabelBox.setBackground(BACKGROUND_COLOUR);
        playersBox.setOpaque(true);
        playersBox.setBackground(BACKGROUND_COLOUR);
        mainBox.setOpaque(true);
        mainBox.setBackground(BACKGROUND_COLOUR);
        this.setBackground(BACKGROUND_COLOUR);
        fastestLapBox.setOpaque(true);
        fastestLapBox.setBackground(BACKGROUND_COLOUR);
        fastestOverallLapLabel.setOpaque(true);
        fastestOverallLapLabel.setBackground(BACKGROUND_COLOUR);
        fastestOverallLapField.setOpaque(true);
        fastestOverallLapField.setBackground(BACKGROUND_COLOUR);
        splitPane.setOpaque(true);
        // White is what shows on the right side of the split pane outside the list.
        splitPane.setBackground(Color.white);
        
        //Set max size to min vertical size - don't want the panel to be resizeable vertically
        headerLabelBox.setMaximumSize(new Dimension(headerLabelBox.getMaximumSize().width,headerLabelBox.getMinimumSize().height));
        
        //Set to visible
        this.setVisible(true);
    }
    
    /**
     * Update the display.
     */
    private synchronized void updateDisplay() {
        
        //Just remove all the components from the collection and re add.  Simples.
        playersBox.removeAll();
        
        //Get the players into an order (sorted by name)
        Collection<NewPlayerResponse> currentPlayersCollection = timingModel.getAllCurrentPlayers();
        // Players are re-added in plain-name order on every rebuild. A null name compares as the
        // empty string, so such players sort first.
        NewPlayerResponse[] currentPlayersArray = currentPlayersCollection.toArray(new NewPlayerResponse[currentPlayersCollection.size()]);
        Arrays.sort(currentPlayersArray, new Comparator<NewPlayerResponse>(){
            @Override
            public int compare(NewPlayerResponse o1, NewPlayerResponse o2) {
                String o1Name = o1.getPlayerName() != null ? Helper.getPlainPlayerName(o1.getPlayerName()) : ""; //$NON-NLS-1$
                String o2Name = o2.getPlayerName() != null ? Helper.getPlainPlayerName(o2.getPlayerName()) : ""; //$NON-NLS-1$
                return o1Name.compareTo(o2Name);
            }});
        
        //Iterate over an array of NewPlayerResponse objects and either add a new display row for them or re-add an existing one
        for(NewPlayerResponse rsp : currentPlayersArray) {
            // The player ID is the key for both displayRows and the model's status lookup.
            byte playerID = rsp.getPlayerId();
            
            //Get the current DriverStatus from the timingModel
            PlayerDisplayRow.DriverStatus driverStatus = timingModel.getDriverStatus(playerID);
            PlayerDisplayRow tmpPlayerDisplayRow;
            
            //This should mean that it is a duplicate so no need to make a new row object - just re-add the existing one
            if(displayRows.containsKey(playerID)) {
                tmpPlayerDisplayRow = displayRows.get(playerID);
                // The status is refreshed from the model because the row may have missed a status
                // change while it was cached.
                tmpPlayerDisplayRow.setDriverStatus(driverStatus); //just to make sure
                playersBox.add(tmpPlayerDisplayRow);
                playersBox.add(Box.createVerticalStrut(2));
            }
            //This is a new player by the looks of things - so make the new row object, add and then add to map for next time around
            else {
                tmpPlayerDisplayRow  = new PlayerDisplayRow(rsp,this,driverStatus);
                playersBox.add(tmpPlayerDisplayRow);
                playersBox.add(Box.createVerticalStrut(2));
                displayRows.put(playerID,tmpPlayerDisplayRow);
            }
        }
        
        // The trailing glue takes up spare height so the rows stay packed at the top.
        playersBox.add(Box.createVerticalGlue());
        
        //Issue revalidate and repaint
        playersBox.revalidate();
        playersBox.repaint();
    }
    
    /**
     * Method is called when the divider location of the split pane is changes
     *   
     * @param evt PropertyChangeEvent
     */
    private void splitPaneDividerLocationChanged(PropertyChangeEvent evt) {
        if(trackMap != null) {
            trackMap.updateTrackSizeBasedOnSplitPane(evt);
            requestRepaint();
        }     
    }
    
    /**
     * Request that the GUI repaints.
     */
    private void requestRepaint() {
        this.repaint();
    }
    
    /**
     * Prints a debug message
     * @param msg String to print
     */
    private void print(String msg) {
        VeltaVexStart.print(this.getClass().getSimpleName() + " - " + msg); //$NON-NLS-1$
    }

    /**
     * This method is called when a RaceStartResponse is recieved - it clears the state of the previous session from the GUI
     * 
     * @param raceStartResponse RaceStartResponse to process
     */
    public void raceStartResponseReceived(RaceStartResponse raceStartResponse) {
        removeStateFromPreviousSession();
        
        //Build the track map for the new session's track, if there is data for it
        TrackData trackData = TrackModel.getDataForOneTrack(raceStartResponse.getTrack());
        if(trackData != null)
            trackMap = new TrackMap(trackData, this);
        splitPane.setRightComponent(trackMap);
        // A new right component lays the split pane out anew, so the divider is put back in place
        splitPane.setDividerLocation(splitPane.getDividerLocation());
    }
    
    /**
     * Clear the fastest lap, the player rows and the track map, then rebuild the display
     */
    private void removeStateFromPreviousSession() {
        // Clearing displayRows forces updateDisplay to build fresh row objects for every current
        // player.
        fastestOverallLapField.setText("No Laps Completed"); //$NON-NLS-1$
        playersBox.removeAll();
        displayRows.clear();
        // While trackMap is null, divider changes and position updates are ignored.
        trackMap = null;
        updateDisplay();
    }
    
    /**
     * Update the fastestFastest lap field
     * 
     * @param fastestLap Lap
     */
    private void updateFastestLapInformation(Lap fastestLap)  {
        // A null lap or laptime blanks the field rather than restoring "No Laps Completed".
        if((fastestLap == null) || (fastestLap.getLaptime() == null)) {
            fastestOverallLapField.setText(""); //$NON-NLS-1$
        }
        else {
            
            StringBuilder fastestLapString = new StringBuilder();
            
            //Add player name to front of string
            if(fastestLap.getPlayer() != null)
                fastestLapString.append(Helper.getPlainPlayerName(fastestLap.getPlayer().getPlayerName()) + " - "); //$NON-NLS-1$
            
            //Add the laptime
            fastestLapString.append(Helper.getTimeString(fastestLap.getLaptime()));

            Collection<SplitTimeResponse> splits = fastestLap.getAllSplits();
            if((splits != null) && (splits.size() > 0)) {
                SplitTimeResponse[] splitsArray = splits.toArray(new SplitTimeResponse[splits.size()]);
                fastestLapString.append(" ("); //$NON-NLS-1$
                for(int i = 0; i < splitsArray.length; i++) {
                    // Every split except the last gets a trailing ", ". For two splits this gives
                    // "Name - time (Split 1: t1, Split 2: t2) ", ending in a space.
                    if(i < splits.size() - 1)
                        fastestLapString.append("Split " + splitsArray[i].getSplit() + ": " + Helper.getTimeString(splitsArray[i].getTime()) + ", "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    else
                        fastestLapString.append("Split " + splitsArray[i].getSplit() + ": " + Helper.getTimeString(splitsArray[i].getTime())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
                fastestLapString.append(") "); //$NON-NLS-1$
                fastestOverallLapField.setText(fastestLapString.toString());
            }
            //If there are no splits just show the overall time
            else {
                // Without splits the text is just the optional "Name - " prefix plus the laptime.
                fastestOverallLapField.setText(fastestLapString.toString());
            }
        }
    }
    
    /**
     * Remove a player from the trackMap (if it exists).
     * 
     * @param playerID byte 
     */
    private void removePlayerFromTrackMap(byte playerID) {
        if(trackMap != null)
            trackMap.removePlayerFromTrackMap(playerID);
    }

    @Override
    /**
     * Called when the TrackCanvas or PlayerDisplayRow "view player" buttons are clicked.
     */
    public void actionPerformed(ActionEvent e) {
        
        //Players View Track button clicked
        if(e.getSource() instanceof PlayerDisplayRow)
            listener.actionPerformed(e);
        
        else if(e.getSource() instanceof TrackCanvas)
            listener.actionPerformed(e);
        
        else
            print("actionPerformed - unrecognised source class: " + e.getSource().getClass().getSimpleName()); //$NON-NLS-1$
    }
    
    @Override
    public Dimension getMinimumSize() {
        
        // Returns on the first row the map yields. HashMap order is unspecified, so any one row's
        // minimum width is used, paired with the main box's minimum height.
        if((displayRows != null) && (displayRows.size() > 0)) {
            for(PlayerDisplayRow displayRow : displayRows.values()) {
                Dimension displayRowMinSize = displayRow.getMinimumSize();
                Dimension mainBoxMinSize = mainBox.getMinimumSize();
                return new Dimension(displayRowMinSize.width,mainBoxMinSize.height);
            }
        }
        else {
            // With no rows, the main box's minimum size is padded by 20 px in width and 10 px in
            // height.
            Dimension mainBoxMinSize = mainBox.getMinimumSize();
            return new Dimension(mainBoxMinSize.width + 20,mainBoxMinSize.height + 10);
        }
        return null;
    }
    
    /**
     * A known player only has its status refreshed, which is cheaper than a rebuild. An unknown ID
     * triggers a full rebuild that creates its row.
     */
    @Override
    public void playerJoinedSession(byte playerIDJoining) {
        
        //If we already know about this player (i.e. they're a duplicate) just get the current DriverStatus from the TimingModel and set it on the row
        if(displayRows.containsKey(playerIDJoining)) {
            PlayerDisplayRow.DriverStatus status = timingModel.getDriverStatus(playerIDJoining);
            displayRows.get(playerIDJoining).setDriverStatus(status);
        }
        //If this is a completely new player just issue a complete GUI update, all new rows will be added automatically 
        else
            updateDisplay();       
    }
    /**
     * Leaving and pitting are handled the same way. The cached row is dropped, so a later join
     * builds a new row.
     */
    @Override
    public void playerLeftSession(byte playerIDLeaving) {
        //Remove the player row
        if(displayRows.containsKey(playerIDLeaving))
            displayRows.remove(playerIDLeaving);
        
        removePlayerFromTrackMap(playerIDLeaving);
        updateDisplay();
    }
    @Override
    public void playerPitted(byte playerIDPitting) {
        //Remove the player row
        if(displayRows.containsKey(playerIDPitting))
            displayRows.remove(playerIDPitting);
        
        removePlayerFromTrackMap(playerIDPitting);
        updateDisplay();
    }
    /**
     * Same pattern as playerJoinedSession: refresh the known row, or rebuild for an unknown ID.
     */
    @Override
    public void playerStartedHotlap(byte playerIDStartedHotlap) {
        
        //If we already know about this player (i.e. they're a duplicate) just get the current DriverStatus from the TimingModel and set the players
        //DriverStatus accordingly
        if(displayRows.containsKey(playerIDStartedHotlap)) {
            PlayerDisplayRow.DriverStatus status = timingModel.getDriverStatus(playerIDStartedHotlap);
            displayRows.get(playerIDStartedHotlap).setDriverStatus(status);
        }
        else
            updateDisplay();
    }
    @Override
    public void playerCompletedLap(byte playerID) {
        
        //There isn't really anything to do here
    }
    @Override
    public void fastestLapUpdated(Lap fastestLap) {
        updateFastestLapInformation(fastestLap);
    }
    @Override
    public void updatePlayerPositionNodes(HashMap<NewPlayerResponse, CompCar> playerPositions) {
        
        // Position updates are dropped while no track map exists.
        if(trackMap != null) trackMap.updatePlayerPositionNodes(playerPositions);
        
    }

}
