/*
 * Shows a track as a Swing panel: a TrackCanvas inside a scroll pane fills the centre, and a label
 * below gives the track's name, short name and length in miles and kilometres. A Swing timer
 * repeatedly sizes the canvas to the scroll pane's visible area and repaints. The timer is stopped
 * in removeNotify and started again in addNotify, so it runs only while the panel is on screen.
 * Player positions and removals pass straight through to the canvas.
 */
package veltavex.structures;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;

import veltavex.VeltaVexGUI;
import veltavex.VeltaVexStart;

import net.sf.jinsim.response.NewPlayerResponse;
import net.sf.jinsim.types.CompCar;

/**
 * Represents the entire track map
 */
public class TrackMap extends JPanel {
    
    private static final long serialVersionUID = -7630282012006986213L;
    
    /**
     * Draws the track; this panel only sets its preferred size and forwards player updates to it.
     */
    private TrackCanvas trackCanvas;
    private JScrollPane trackScrollPane;
    
    /**
     * Fires on the Swing event thread, so requestRepaint can read component sizes directly.
     */
    private Timer updateMapTimer;
    
    public TrackMap (TrackData trackData, ActionListener buttonListener) {

        this.trackCanvas = new TrackCanvas(trackData, buttonListener);
        
        // Create the timer, which will ask the track map to be repainted as per the specified repaint delay
        this.updateMapTimer = new Timer(QualiTickerPrefs.getUpdateTrackMapDelay(), new ActionListener() {
            
            @Override
            public void actionPerformed (ActionEvent e) {
                
                requestRepaint();
                
            }
            
        });
        this.updateMapTimer.start();
        
        
        // Supplemental track data
        StringBuilder trackDetailsString = new StringBuilder();
        trackDetailsString.append(" " + trackData.getTrack().getName() + " (" + trackData.getTrack().getShortname() + ")");
        
        // Track length
        Double trackLengthMetres = trackData.getTrackLength();

        if (trackLengthMetres != null) {
            
            // TrackData gives the length in metres; dividing by 1000 and 1609.33 gives kilometres
            // and miles, so 5000 m becomes 5 km and about 3.107 miles, each passed to
            // Helper.roundBigDecimal with a scale of 3.
            BigDecimal trackLengthKilometresBD = new BigDecimal(trackLengthMetres / 1000);
            trackLengthKilometresBD = Helper.roundBigDecimal(trackLengthKilometresBD, 3);
            
            BigDecimal trackLengthMilesBD = new BigDecimal(trackLengthMetres / 1609.33);
            trackLengthMilesBD = Helper.roundBigDecimal(trackLengthMilesBD, 3);
            
            trackDetailsString.append(" - " + trackLengthMilesBD.toPlainString() + " miles (" + trackLengthKilometresBD.toPlainString() + " km)");
        }
        
        
        JLabel trackDetailsLabel = new JLabel(trackDetailsString.toString());
        trackDetailsLabel.setOpaque(true);
        trackDetailsLabel.setBackground(VeltaVexGUI.BACKGROUND_COLOUR);
        
        
        setLayout(new BorderLayout());
        
        
        this.trackScrollPane = new JScrollPane();
        // Adding the canvas to the viewport makes it the scrolled view, so its preferred size
        // decides whether scroll bars appear.
        this.trackScrollPane.getViewport().add(this.trackCanvas);
        this.trackScrollPane.setOpaque(true);
        this.trackScrollPane.setBackground(Color.white);
        
        add(this.trackScrollPane, BorderLayout.CENTER);
        add(trackDetailsLabel, BorderLayout.SOUTH);
        
        setBackground(Color.white);
        
        // The canvas has no preferred size until one is set, and the scroll pane cannot lay it out without one
        requestRepaint();
        
    }
    
    
    @Override
    public void addNotify () {
        
        super.addNotify();
        // Starting here as well as in the constructor resumes updates when a panel that
        // removeNotify stopped is added back.
        this.updateMapTimer.start();
        
    }
    
    
    @Override
    public void removeNotify () {
        
        // A map taken off the screen, as when a new session's map replaces it, stops its timer until it is shown again
        this.updateMapTimer.stop();
        super.removeNotify();
        
    }
    
    
    private void requestRepaint () {
        
        if (this.trackScrollPane != null && this.trackCanvas != null) {
            
            // Matching the canvas to the visible area keeps the whole track in view without
            // scrolling; before the scroll pane is laid out this area is empty, and later timer
            // ticks correct the size.
            Rectangle visibleTrackRect = this.trackScrollPane.getVisibleRect();
            
            this.trackCanvas.setPreferredSize(new Dimension(visibleTrackRect.width, visibleTrackRect.height));
            
        }
        
        repaint();
        
    }
    
    
    /**
     * Hands the canvas the map of each player to its latest car data; this method does not
     * repaint, so the timer's next tick does.
     */
    public void updatePlayerPositionNodes (HashMap<NewPlayerResponse, CompCar> playerPositions) {
        
        this.trackCanvas.updatePlayerPositions(playerPositions);
        
    }
    
    
    /**
     * Resizes the canvas to the area the scroll pane now shows, for when a surrounding split pane
     * moves its divider, then repaints.
     */
    public void updateTrackSizeBasedOnSplitPane (PropertyChangeEvent evt) {
        
        if (this.trackScrollPane != null ) {
            
            this.trackCanvas.setPreferredSize(new Dimension(this.trackScrollPane.getVisibleRect().width, this.trackScrollPane.getVisibleRect().height));
            requestRepaint();
            
        } 
        
    }
    
    
    /**
     * Removal is keyed by the byte player ID and done entirely by the canvas.
     */
    public void removePlayerFromTrackMap (byte playerID) {
        
        this.trackCanvas.removePlayerFromTrackMap(playerID);
        
    }
    
    
    private void print (String msg) {
        
        VeltaVexStart.print(this.getClass().getSimpleName() + " - " + msg);
        
    }
    
    
}
