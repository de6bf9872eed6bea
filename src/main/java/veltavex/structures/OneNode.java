/*
 * Holds one track node: its index, its centre as int coordinates, its direction, and left and
 * right limit and drive widths as floats. The two calculate methods turn the widths into absolute
 * edge points by stepping from the node centre along the line that runs away from a given track
 * centre. Until they are called, the edge coordinate getters return Integer.MAX_VALUE. Nodes order
 * by index alone through compare and compareTo, and getDifferenceComparedToAnotherNode reports
 * which stored values differ between two nodes. The factor 65536 links the float widths to the int
 * coordinate scale in both directions.
 */
package veltavex.structures;

import java.util.Comparator;

import veltavex.VeltaVexStart;

import net.sf.jinsim.types.InSimVector;

public class OneNode implements Comparator<OneNode>, Comparable<OneNode>
{
  private int nodeIndex;
  private int centreX;
  private int centreY;
  private int centreZ;
  private float directionX;
  private float directionY;
  private float directionZ;
  private float limitLeft;
  private float limitRight;
  private float driveLeft;
  private float driveRight;
  /**
   * Edge coordinates start at Integer.MAX_VALUE to mark them as not yet calculated; they change
   * only when the matching calculate method runs.
   */
  private int driveLeftX = Integer.MAX_VALUE;
  private int driveLeftY = Integer.MAX_VALUE;
  private int driveLeftZ = Integer.MAX_VALUE;
  private int driveRightX = Integer.MAX_VALUE;
  private int driveRightY = Integer.MAX_VALUE;
  private int driveRightZ = Integer.MAX_VALUE;
  private int limitLeftX = Integer.MAX_VALUE;
  private int limitLeftY = Integer.MAX_VALUE;
  private int limitLeftZ = Integer.MAX_VALUE;
  private int limitRightX = Integer.MAX_VALUE;
  private int limitRightY = Integer.MAX_VALUE;
  private int limitRightZ = Integer.MAX_VALUE;

  /**
   * Built on first request by getCentrePositionVector and reused after that; the centre fields
   * never change after construction, so the cached vector stays in step with them.
   */
  private InSimVector centrePosition;

  public OneNode(int nodeIndex, int centreX, int centreY, int centreZ, float directionX, float directionY, float directionZ, float limitLeft, float limitRight, float driveLeft, float driveRight)
  {
    this.nodeIndex = nodeIndex;
    this.centreX = centreX;
    this.centreY = centreY;
    this.centreZ = centreZ;
    this.directionX = directionX;
    this.directionY = directionY;
    this.directionZ = directionZ;
    this.limitLeft = limitLeft;
    this.limitRight = limitRight;
    this.driveLeft = driveLeft;
    this.driveRight = driveRight;
  }

  public int getNodeIndex()
  {
    return nodeIndex;
  }

  public int getCentreX()
  {
    return centreX;
  }

  public int getCentreY()
  {
    return centreY;
  }

  public int getCentreZ()
  {
    return centreZ;
  }

  public float getDirectionX()
  {
    return directionX;
  }

  public float getDirectionY()
  {
    return directionY;
  }

  public float getDirectionZ()
  {
    return directionZ;
  }

  public float getLimitLeft()
  {
    return limitLeft;
  }

  public float getLimitRight()
  {
    return limitRight;
  }

  public float getDriveLeft()
  {
    return driveLeft;
  }

  public float getDriveRight()
  {
    return driveRight;
  }

  public InSimVector getCentrePositionVector()
  {
    if (centrePosition != null)
    {
      return centrePosition;
    }
    centrePosition = new InSimVector(centreX, centreY, centreZ);
    return centrePosition;
  }

  public int getDriveLeftXCoordinate()
  {
    return driveLeftX;
  }

  public int getDriveLeftYCoordinate()
  {
    return driveLeftY;
  }

  public int getDriveLeftZCoordinate()
  {
    return driveLeftZ;
  }

  public int getDriveRightXCoordinate()
  {
    return driveRightX;
  }

  public int getDriveRightYCoordinate()
  {
    return driveRightY;
  }

  public int getDriveRightZCoordinate()
  {
    return driveRightZ;
  }

  public int getLimitLeftXCoordinate()
  {
    return limitLeftX;
  }

  public int getLimitLeftYCoordinate()
  {
    return limitLeftY;
  }

  public int getLimitLeftZCoordinate()
  {
    return limitLeftZ;
  }

  public int getLimitRightXCoordinate()
  {
    return limitRightX;
  }

  public int getLimitRightYCoordinate()
  {
    return limitRightY;
  }

  public int getLimitRightZCoordinate()
  {
    return limitRightZ;
  }

  public void calculateDriveLeftAndRightCoordinates(double trackCentreX, double trackCentreY, double trackCentreZ)
  {
    // Length of the vector from the track centre to this node's centre, used below to turn that
    // vector into a unit vector.
    double vectorLength = Helper.getLengthOf3DVector((centreX - trackCentreX), (centreY - trackCentreY), (centreZ - trackCentreZ));
    // Each coordinate is the centre plus the unit direction times the width scaled by 65536. For
    // example, centre (131072, 0, 0), a track centre at the origin and driveLeft -2.0 give length
    // 131072, unit (1, 0, 0) and offset -131072, so the left drive point becomes (0, 0, 0). The
    // offset follows the line from the track centre, not the node's own direction values, so the
    // left and right points differ only by their signed widths.
    driveLeftX = (int) (((centreX - trackCentreX) / vectorLength * (driveLeft * 65536.0)) + centreX);
    driveLeftY = (int) (((centreY - trackCentreY) / vectorLength * (driveLeft * 65536.0)) + centreY);
    driveLeftZ = (int) (((centreZ - trackCentreZ) / vectorLength * (driveLeft * 65536.0)) + centreZ);
    driveRightX = (int) (((centreX - trackCentreX) / vectorLength * (driveRight * 65536.0)) + centreX);
    driveRightY = (int) (((centreY - trackCentreY) / vectorLength * (driveRight * 65536.0)) + centreY);
    driveRightZ = (int) (((centreZ - trackCentreZ) / vectorLength * (driveRight * 65536.0)) + centreZ);
  }

  public void calculateLimitLeftAndRightCoordinates(double trackCentreX, double trackCentreY, double trackCentreZ)
  {
    double vectorLength = Helper.getLengthOf3DVector((centreX - trackCentreX), (centreY - trackCentreY), (centreZ - trackCentreZ));
    // Same calculation as calculateDriveLeftAndRightCoordinates, but using the limit widths
    // instead of the drive widths.
    limitLeftX = (int) (((centreX - trackCentreX) / vectorLength * (limitLeft * 65536.0)) + centreX);
    limitLeftY = (int) (((centreY - trackCentreY) / vectorLength * (limitLeft * 65536.0)) + centreY);
    limitLeftZ = (int) (((centreZ - trackCentreZ) / vectorLength * (limitLeft * 65536.0)) + centreZ);
    limitRightX = (int) (((centreX - trackCentreX) / vectorLength * (limitRight * 65536.0)) + centreX);
    limitRightY = (int) (((centreY - trackCentreY) / vectorLength * (limitRight * 65536.0)) + centreY);
    limitRightZ = (int) (((centreZ - trackCentreZ) / vectorLength * (limitRight * 65536.0)) + centreZ);
  }

  /**
   * Orders by node index only, so two nodes with the same index compare as 0 even when their other
   * values differ.
   */
  public int compare(OneNode o1, OneNode o2)
  {
    if (o1.getNodeIndex() < o2.getNodeIndex())
    {
      return -1;
    }
    else if (o1.getNodeIndex() > o2.getNodeIndex())
    {
      return 1;
    }
    return 0;
  }

  public String getDifferenceComparedToAnotherNode(OneNode comp)
  {
    StringBuilder diff = new StringBuilder();
    diff.append("Differences between node " + this.getNodeIndex() + " and node " + comp.getNodeIndex() + "\n");
    // Only fields whose values differ get a line, so identical nodes yield just the header line.
    // Centre differences are divided by 65536.0; for example 196608 against 65536 prints "centreX:
    // 2.0".
    if (centreX != comp.getCentreX())
    {
      diff.append("centreX: " + ((this.getCentreX() - comp.getCentreX()) / 65536.0) + "\n");
    }

    if (centreY != comp.getCentreY())
    {
      diff.append("centreY: " + ((this.getCentreY() - comp.getCentreY()) / 65536.0) + "\n");
    }

    if (centreZ != comp.getCentreZ())
    {
      diff.append("centreZ: " + ((this.getCentreZ() - comp.getCentreZ()) / 65536.0) + "\n");
    }

    // Direction and width values are compared with exact float inequality and printed as raw float
    // differences, without scaling.
    if (directionX != comp.getDirectionX())
    {
      diff.append("directionX: " + (this.getDirectionX() - comp.getDirectionX()) + "\n");
    }

    if (directionY != comp.getDirectionY())
    {
      diff.append("directionY: " + (this.getDirectionY() - comp.getDirectionY()) + "\n");
    }

    if (directionZ != comp.getDirectionZ())
    {
      diff.append("directionZ: " + (this.getDirectionZ() - comp.getDirectionZ()) + "\n");
    }

    if (limitLeft != comp.getLimitLeft())
    {
      diff.append("limitLeft: " + (this.getLimitLeft() - comp.getLimitLeft()) + "\n");
    }

    if (limitRight != comp.getLimitRight())
    {
      diff.append("limitRight: " + (this.getLimitRight() - comp.getLimitRight()) + "\n");
    }

    if (driveLeft != comp.getDriveLeft())
    {
      diff.append("driveLeft: " + (this.getDriveLeft() - comp.getDriveLeft()) + "\n");
    }

    if (driveRight != comp.getDriveRight())
    {
      diff.append("driveRight: " + (this.getDriveRight() - comp.getDriveRight()) + "\n");
    }

    return diff.toString();
  }

  public int compareTo(OneNode o)
  {
    return compare(this, o);
  }

  public String toString()
  {
    // Prints the stored raw values, with no 65536 scaling and without the calculated edge
    // coordinates.
    return "Node: " + nodeIndex + ", centre: (" + centreX + "," + centreY + "," + centreZ + "), " + "dir: (" + directionX + "," + directionY + "," + directionZ + "), " + "lim (L: " + limitLeft
            + ", R: " + limitRight + "), " + "drive (L: " + driveLeft + ", R: " + driveRight + ")";
  }

  private void print(String msg)
  {
    VeltaVexStart.print(this.getClass().getSimpleName() + " - " + msg);
  }

}
