/*
 * Records one lap by one player on one track: the connection, player, start time, lap time, split
 * times and position packets keyed by track node index. addCompCarAndTime takes in each position
 * packet. It keeps only the first packet seen at each node and the most recent packet overall, and
 * marks the first packet that counts as being inside the lap. Elapsed times at a node are read
 * back relative to the start time given to the constructor, and laps order themselves by lap time
 * through compare and compareTo.
 */
package veltavex.structures;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import veltavex.VeltaVexStart;
import veltavex.models.TrackModel;

import net.sf.jinsim.Track;
import net.sf.jinsim.response.LapTimeResponse;
import net.sf.jinsim.response.NewConnectionResponse;
import net.sf.jinsim.response.NewPlayerResponse;
import net.sf.jinsim.response.SplitTimeResponse;

public class Lap implements Comparable<Lap>
{
  private NewConnectionResponse connection;
  private NewPlayerResponse player;
  private long startTimeNs;
  /**
   * Maps a node index to a list of packets; addCompCarAndTime only ever puts one packet into each
   * list, the first one seen for that node.
   */
  private HashMap<Integer, ArrayList<CompCarAndTime>> compCarTimes = new HashMap<Integer, ArrayList<CompCarAndTime>>();
  private CompCarAndTime latestCompCarAndTime = null;
  private ArrayList<SplitTimeResponse> splits = new ArrayList<SplitTimeResponse>(4);
  private LapTimeResponse laptime;
  private Track track;
  /**
   * First packet accepted as being inside this lap; stays null until a packet qualifies, and for
   * good when the track has no node data.
   */
  private CompCarAndTime firstCompCar;

  public Lap(NewConnectionResponse connection, NewPlayerResponse player, long startTimeNs, Track track)
  {
    this.connection = connection;
    this.player = player;
    this.startTimeNs = startTimeNs;
    this.track = track;
  }

  public long getStartTimeNs()
  {
    return startTimeNs;
  }

  public void addCompCarAndTime(CompCarAndTime compCar)
  {
    int node = compCar.getCompCar().getNode();

    // The choice is made once: after firstCompCar is set, later packets skip this block. When
    // TrackModel returns no data for the track, firstCompCar is never set.
    if (firstCompCar == null)
    {
      TrackData trackData = TrackModel.getDataForOneTrack(track);
      if (trackData != null)
      {
        int finishNode = trackData.getFinishNodeIndex();
        int nodeCount = trackData.getNodeCount();
        // with a finish node inside the node range, the lap starts once the car is past it
        if (finishNode < nodeCount)
        {
          if (node > finishNode)
          {
            firstCompCar = compCar;
          }
        }
        else
        {
          // With the finish node index at or beyond the node count, any non-negative node
          // qualifies; for example finishNode 200 and nodeCount 150 accept node 0.
          if (node >= 0)
          {
            firstCompCar = compCar;
          }
        }
      }
    }

    latestCompCarAndTime = compCar;

    if (!compCarTimes.containsKey(node)) // if it's already here then just ignore it
    {
      ArrayList<CompCarAndTime> newList = new ArrayList<CompCarAndTime>(10);
      newList.add(compCar);
      compCarTimes.put(node, newList);
    }
  }

  // returns null if no time has been recorded for the node
  public Long getElapsedTimeAtNodeIndex(int nodeIndex)
  {
    if (compCarTimes.containsKey(nodeIndex))
    {
      // Uses the first packet stored for the node, so passing the node again later does not change
      // the result; for example a start of 1000 and a packet time of 4500 give 3500, in whatever
      // unit startTimeNs uses.
      return compCarTimes.get(nodeIndex).get(0).getTime() - startTimeNs;
    }
    return null;
  }

  public CompCarAndTime getFirstCompCarPacketForNode(int nodeIndex)
  {
    if (compCarTimes.containsKey(nodeIndex))
    {
      return compCarTimes.get(nodeIndex).get(0);
    }
    return null;
  }

  public void setLaptime(LapTimeResponse laptime)
  {
    this.laptime = laptime;
  }

  public LapTimeResponse getLaptime()
  {
    return laptime;
  }

  public NewPlayerResponse getPlayer()
  {
    return player;
  }

  public NewConnectionResponse getConnection()
  {
    return connection;
  }

  public void addSplitTime(SplitTimeResponse splitTime)
  {
    splits.add(splitTime);
  }

  public CompCarAndTime getLatestCompCarAndTime()
  {
    return latestCompCarAndTime;
  }

  /**
   * Shortest lap time in milliseconds comes first. Laps with no lap time come last.
   */
  public int compare(Lap o1, Lap o2)
  {
    if ((o1.getLaptime() == null) || (o2.getLaptime() == null))
    {
      // Boolean.compare puts false before true, so a lap with a time sorts before one without
      // (-1), and two laps without times compare as 0.
      return Boolean.compare(o1.getLaptime() == null, o2.getLaptime() == null);
    }
    else
    {
      int o1TimeMillis = o1.getLaptime().getTime().getTime();
      int o2TimeMillis = o2.getLaptime().getTime().getTime();

      if (o1TimeMillis < o2TimeMillis)
      {
        return -1;
      }
      else if (o1TimeMillis > o2TimeMillis)
      {
        return 1;
      }
      return 0;
    }
  }

  public int compareTo(Lap o2)
  {
    return compare(this, o2);
  }

  /**
   * Linear search that returns the first stored split whose number matches, or null when none
   * does.
   */
  public SplitTimeResponse getSplitNumber(byte splitNumber)
  {
    if ((splits == null) || (splits.size() == 0))
    {
      return null;
    }

    for (SplitTimeResponse oneSplit : splits)
    {
      if (oneSplit.getSplit() == splitNumber)
      {
        return oneSplit;
      }
    }
    return null;
  }

  public Collection<SplitTimeResponse> getAllSplits()
  {
    return splits;
  }

  public SplitTimeResponse getLastCompletedSplit()
  {
    if ((splits == null) || (splits.size() == 0))
    {
      return null;
    }

    // Splits are kept in the order addSplitTime was called, so this is the most recently added
    // split, not necessarily the highest split number.
    return splits.get(splits.size() - 1);
  }

  public ArrayList<CompCarAndTime> getAllCompCarAndTimesForNode(int nodeIndex)
  {
    if (compCarTimes.containsKey(nodeIndex))
    {
      // Returns the stored list itself, so changes made by the caller alter this lap's data.
      return compCarTimes.get(nodeIndex);
    }
    return null;
  }

  public Track getTrack()
  {
    return track;
  }

  public CompCarAndTime getFirstCompCarInLap()
  {
    return firstCompCar;
  }

  private void print(String msg)
  {
    VeltaVexStart.print(this.getClass().getSimpleName() + " - " + msg);
  }

}
