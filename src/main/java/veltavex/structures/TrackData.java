package veltavex.structures;

import java.awt.Point;
import java.util.Arrays;
import java.util.HashMap;

import veltavex.VeltaVexStart;

import net.sf.jinsim.Track;
import net.sf.jinsim.types.CompCar;
import net.sf.jinsim.types.InSimVector;

/**
 * Easy container type for all data about a track to enable quick use.
 */
public class TrackData {
    
    private Track track;
    private HashMap<Integer,OneNode> trackNodes;
    private HashMap<Integer,Double> lapLengthToCentreOfNode;
    private int finishNodeIndex;
    
    private double trackLength;
    
    private Double centreXCoordinate;
    private Double centreYCoordinate;
    private Double centreZCoordinate;
        
    
    public TrackData (Track track) {
        
        this.trackNodes = new HashMap<Integer, OneNode>();
        this.lapLengthToCentreOfNode = new HashMap<Integer, Double>();
        // Double.MIN_VALUE is the smallest positive double, not a negative number. It serves as
        // the "length not yet calculated" marker because no real sum of distances will equal it
        // exactly.
        this.trackLength = Double.MIN_VALUE;
        
        this.track = track;
        
    }
    
    
    public void performInitialCalculations () {
        
        populateLapLengthAtNodesMap();
        calculateDriveLeftAndRightCoordinates();
        calculateLimitLeftAndRightCoordinates();
        
    }
    
    
    public void setFinishNodeIndex (int finishNode) {
        
        this.finishNodeIndex = finishNode;
        
    }
    
    
    public int getFinishNodeIndex () {
        
        return this.finishNodeIndex;
        
    }
    
    
    public void addOneNode (OneNode oneNode) {
        
        // Any new node invalidates the cached lap length, so the next getTrackLength call
        // recalculates it. The cached centre coordinates are not reset here.
        this.trackLength = Double.MIN_VALUE;
        
        this.trackNodes.put(oneNode.getNodeIndex(), oneNode);
        
    }
    
    
    public OneNode[] getAllNodes () {
        
        if (this.trackNodes != null && this.trackNodes.size() > 0) {
            
            OneNode[] nodes = this.trackNodes.values().toArray(new OneNode[this.trackNodes.size()]);
            Arrays.sort(nodes);
            
            return nodes;
            
        } else {
            
            return null;
            
        }
       
    }
    
    
    public Track getTrack () {
        
        return this.track;
        
    }
    
    
    public int getNodeCount () {
        
        return this.trackNodes.size();
        
    }
    
    
    public double getTrackLength () {
        
        /**
         * Calculates the full track length
         * This is done by calculating the distance between successive nodes and so by distance we mean 3D distance.
         * 
         * NodeA --- NodeB --- NodeC --- NodeA
         *       AB        BC        CA
         * 
         * 
         */
        
        if (this.trackLength != Double.MIN_VALUE) {
            
            return this.trackLength;
            
        } else {
            
            double length = 0;
            
            // Node indices are looked up as map keys 0 to size-1, so the nodes must be numbered
            // contiguously from 0. A gap makes get return null, and the distance call then throws.
            for (int i = 0; i < this.trackNodes.size(); i++) {
                
                if (i < this.trackNodes.size() - 1) {
                    
                    // Get one node and get the next node
                    OneNode thisNode = this.trackNodes.get(i);
                    OneNode nextNode = this.trackNodes.get(i+1);
                    
                    length += getDistanceBetweenVectors(thisNode.getCentrePositionVector(), nextNode.getCentrePositionVector());
                    
                } else {
                    
                    // If we reach the last node, just get the distance between this node and the first node
                    OneNode thisNode = this.trackNodes.get(i);
                    OneNode firstNode = this.trackNodes.get(0);
                    
                    // This closing segment, from the last node back to node 0, completes the loop.
                    // For example, raw centres (0,0), (3*65536,0) and (3*65536,4*65536) give
                    // segments of 3, 4 and 5 m, a total of 12 m.
                    length += getDistanceBetweenVectors(firstNode.getCentrePositionVector(), thisNode.getCentrePositionVector());
                    
                }
                
            }
            
            // With no nodes the loop never runs, so 0 is cached and later callers get 0.
            this.trackLength = length;
                
            return this.trackLength;
            
        }
        
    }
    
    
    private double getDistanceBetweenVectors (InSimVector firstPosition, InSimVector secondPosition) {
        
        // Dividing by 65536 turns raw position units into metres. A raw difference of 3*65536 on X
        // and 4*65536 on Y gives sqrt(9+16) = 5.0 m.
        double diffX = Math.pow((secondPosition.getX() - firstPosition.getX()) / 65536.0, 2);
        double diffY = Math.pow((secondPosition.getY() - firstPosition.getY()) / 65536.0, 2);
        double diffZ = Math.pow((secondPosition.getZ() - firstPosition.getZ()) / 65536.0, 2);
        
        return Math.sqrt(diffX + diffY + diffZ);
        
    }
    
    
    /**
     * Gives the average node centre in whole metres. An empty map gives 0.0/0 = NaN, which casts
     * to int as 0, so the result is (0,0).
     */
    public Point getCentrePoint () {
        
        double totalX = 0, totalY = 0;
        
        for (OneNode oneNode : this.trackNodes.values()) {
            
            totalX += ((oneNode.getCentreX() / 65536.0));
            totalY += ((oneNode.getCentreY() / 65536.0));
            
        }
        
        // The int cast truncates toward zero, so 12.9 becomes 12 and -12.9 becomes -12.
        int centreX = (int) (totalX / this.trackNodes.size());   //Still in metres...
        int centreY = (int) (totalY / this.trackNodes.size());   //Still in metres...
        
        return new Point(centreX, centreY);
        
    }
    
    
    public OneNode getNodeAtIndex (int nodeIndex) {
        
        if (this.trackNodes.containsKey(nodeIndex)) {
            
            return this.trackNodes.get(nodeIndex);
            
        } else {
            
            return null;
            
        }
        
    }
    
    
    /**
     * Returns null for a null car, a node with no lap-length entry, or an unknown node. The
     * straight-line distance from the node centre to the car is always added as a positive amount,
     * whichever side of the centre the car is on.
     */
    public Double getLapLengthToPositionInMetres (CompCar compCar) {
        
        if (compCar == null) {
            
            return null;
            
        } else {
            
            // We still need to add on the distance between (wherever the car is) and (the centre of the node index it has travelled to)
            int nodeIndex = compCar.getNode();
            
            if (this.lapLengthToCentreOfNode.containsKey(nodeIndex)) {
                
                // This is the length to the CENTRE of the relevant node
                double lapLengthToNode = this.lapLengthToCentreOfNode.get(nodeIndex);
                
                // Need to get the node, in order to ascertain its centre point
                OneNode nodeData = getNodeAtIndex(nodeIndex);
                if (nodeData == null) {
                    
                    return null;
                    
                } else {
                    
                    //Now add on distance between (the car's associated node index) and (the current position vector of the car)
                    lapLengthToNode += getDistanceBetweenVectors(nodeData.getCentrePositionVector(), compCar.getPosition());
                    
                    return lapLengthToNode;
                    
                }
                
            } else {
                
                return null;
                
            }
            
        }
        
    }
    
    
    /**
     * For example, 250 m completed on a 1000 m lap gives 25.0. The result is null whenever the lap
     * length or the track length is unavailable.
     */
    public Double getPercentageOfLapCompletedAtPosition (CompCar compCar) {
        
        if (compCar == null) {
            
            return null;
            
        } else {
            
            Double lapLengthCompleted = getLapLengthToPositionInMetres(compCar);
            
            if (lapLengthCompleted != null) {
                
                double trackLength = getTrackLength();
                
                // A zero track length, which happens when there are no nodes, returns null instead
                // of dividing by zero.
                if (trackLength != 0) {
                    
                    return ((lapLengthCompleted / trackLength) * 100);
                    
                } else {
                    
                    return null;
                    
                }
                
            } else {
                
                return null;
                
            }
            
        }
        
    }
    
    
    /**
     * The centre is computed once, lazily, and then kept. Unlike getCentrePoint, it stays in raw
     * position units and is not divided by 65536.
     */
    public Double getCentreXCoordinate () {
        
        if (this.centreXCoordinate != null) {
            
            return this.centreXCoordinate;
            
        } else {
            
            calculateCentreCoordinates();
            
            return this.centreXCoordinate;
            
        }
        
    }
    
    
    public Double getCentreYCoordinate () {
        
        if (this.centreYCoordinate != null) {
            
            return this.centreYCoordinate;
            
        } else {
            
            calculateCentreCoordinates();
            
            return this.centreYCoordinate;
            
        }
        
    }
    
    
    public Double getCentreZCoordinate () {
        
        if (this.centreZCoordinate != null) {
            
            return this.centreZCoordinate;
            
        } else {
            
            calculateCentreCoordinates();
            
            return this.centreZCoordinate;
            
        }
        
    }
    
    
    /**
     * Builds the lap length to each node centre, measured from the finish node. The steps run in a
     * fixed order because each entry is built from the previous one. For a finish at 2 with 5
     * nodes, the order is 3, 4, 0, 1, 2. performInitialCalculations must run after all nodes are
     * added and setFinishNodeIndex is called.
     */
    private void populateLapLengthAtNodesMap () {
        
        if (this.trackNodes == null || this.trackNodes.size() <= 0) {
            
            return;
            
        } else {
           
        	// When the finish is not the last node, the first entry is the node just after the
        	// finish, measured from the finish.
        	if (finishNodeIndex != this.trackNodes.size() - 1) {
        		
        		// Now add on the distance between finish and first node after finish
                OneNode finishNode = this.trackNodes.get(this.finishNodeIndex);
                OneNode firstNodeAfterFinish = this.trackNodes.get(this.finishNodeIndex + 1);
                if (finishNode != null && firstNodeAfterFinish != null) {
                	
                    Double distanceToFirstNode = getDistanceBetweenVectors(finishNode.getCentrePositionVector(), firstNodeAfterFinish.getCentrePositionVector());
                    if (distanceToFirstNode != null) {
                    	
                        this.lapLengthToCentreOfNode.put(firstNodeAfterFinish.getNodeIndex(), distanceToFirstNode);
                        
                    }
                    
                }
                
            } else {
            	
            	// If the finish node is the last node in the track, it means that the initial lap length is 0
            	this.lapLengthToCentreOfNode.put(this.finishNodeIndex, 0.0);
            	
            }
        	
            
        	// After the first node past the finish, we can use the previous node's lap length to get this node's lap length and so on
        	for (int i=this.finishNodeIndex + 1; i<this.trackNodes.size() - 1; i++) {
    			
    			OneNode firstNode = this.trackNodes.get(i);
    	        OneNode secondNode = this.trackNodes.get(i+1);
    	        
    	        if (firstNode != null && secondNode != null) {
    	        	
    	        	// Get the lap length up to the first node of this pair
    	        	Double distanceToFirstNode = this.lapLengthToCentreOfNode.get(firstNode.getNodeIndex());
    	        	if (distanceToFirstNode != null) {
    	        		
    	        		Double distance = getDistanceBetweenVectors(firstNode.getCentrePositionVector(), secondNode.getCentrePositionVector());
    	                if (distance != null) {
    	                	
    	                	// Add on the distance between (the last node A start) to (the next node B start)
    	                	this.lapLengthToCentreOfNode.put(secondNode.getNodeIndex(), distanceToFirstNode + distance);
    	                	
    	                }
    	        		
    	        	}
    	        	
    	        }
    			
    		}
        	
        	// Every node from after the finish up until the last node is now done
			// The distance between the last node and the first node can NOT yet be derived so let's work that out and add it on from the most recent lap length
			OneNode maxNode = this.trackNodes.get(this.trackNodes.size() - 1);
			// Key size-1 is taken as the highest node index, which again relies on contiguous
			// numbering from 0.
			OneNode zeroNode = this.trackNodes.get(0);
			
			if (maxNode != null && zeroNode != null) {
				
				// Lap length up to the last node
				Double distanceToMaxNode = this.lapLengthToCentreOfNode.get(this.trackNodes.size() - 1);
				
				// Get the actual distance between the last node and the first node
				Double distanceToZero = getDistanceBetweenVectors(maxNode.getCentrePositionVector(), zeroNode.getCentrePositionVector());
				
				// So now we have the distance from the last node to node zero, and also the lap length up until the last node
				if (distanceToZero != null && distanceToMaxNode != null) {
					
					this.lapLengthToCentreOfNode.put(zeroNode.getNodeIndex(), distanceToZero + distanceToMaxNode);
					
				}
				
			}
			
			// Now carry on from node zero up until the finish node
			for (int i=0; i<this.finishNodeIndex; i++) {
				
				OneNode firstNode = this.trackNodes.get(i);
	        	OneNode secondNode = this.trackNodes.get(i+1);
	        	
	        	if (firstNode != null && secondNode != null) {
	        		
	        		Double distanceToFirstNode = this.lapLengthToCentreOfNode.get(firstNode.getNodeIndex());
	            	if (distanceToFirstNode != null) {
	            		
	            		Double distance = getDistanceBetweenVectors(firstNode.getCentrePositionVector(), secondNode.getCentrePositionVector());
	                    if (distance != null) {
	                    	
	                    	//Add on the distance between (the last node A start) to (the next node B start)
	                    	this.lapLengthToCentreOfNode.put(secondNode.getNodeIndex(), distanceToFirstNode + distance);

	                    }
	                    
	            	}
	            	
	        	}
				
			}
			
        }
        
    }
    
    
    private void calculateDriveLeftAndRightCoordinates () {
        
        if (this.centreXCoordinate == null) {
            
            calculateCentreCoordinates();
            
        }
        
        for (OneNode oneNode : this.trackNodes.values()) {
            
            oneNode.calculateDriveLeftAndRightCoordinates(this.centreXCoordinate, this.centreYCoordinate, this.centreZCoordinate);
            
        }
        
    }
    
    
    private void calculateLimitLeftAndRightCoordinates () {
        
        if (this.centreXCoordinate == null) {
            
            calculateCentreCoordinates();
            
        }
        
        for (OneNode oneNode : this.trackNodes.values()) {
            
            oneNode.calculateLimitLeftAndRightCoordinates(this.centreXCoordinate, this.centreYCoordinate, this.centreZCoordinate);
            
        }
        
    }
    
    
    /**
     * With no nodes, each average is 0.0/0, which stores NaN rather than null. The getters then
     * return NaN, and this calculation never runs again.
     */
    private void calculateCentreCoordinates () {
        
        double totalX = 0, totalY = 0, totalZ = 0;
        
        for (OneNode oneNode : this.trackNodes.values()) {
            
            totalX += oneNode.getCentreX();
            totalY += oneNode.getCentreY();
            totalZ += oneNode.getCentreZ();
            
        }      
        
        this.centreXCoordinate = (totalX / this.trackNodes.size());
        this.centreYCoordinate = (totalY / this.trackNodes.size());
        this.centreZCoordinate = (totalZ / this.trackNodes.size());
        
    }
    
    
    private void print(String msg) {
        
    	if (this.track != null) {
    		
    		VeltaVexStart.print(this.getClass().getSimpleName() + " - " + this.track.getShortname() + " - " + msg);
    		
    	} else {
    		 
    		VeltaVexStart.print(this.getClass().getSimpleName() + " - " + msg);
    		
    	}
    	
    }


}
