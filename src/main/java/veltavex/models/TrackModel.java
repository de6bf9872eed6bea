package veltavex.models;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.HashMap;

import veltavex.VeltaVexStart;
import veltavex.structures.OneNode;
import veltavex.structures.QualiTickerPrefs;
import veltavex.structures.TrackData;

import net.sf.jinsim.Track;

public class TrackModel {

	/**
	 * Filled only by loadAllTrackData and keyed by track. The skipped track types never get an
	 * entry.
	 */
	private static HashMap<Track, TrackData> tracks = new HashMap<Track, TrackData>();
	private static File smxFolder;

	/**
	 * Load in all the data for all the tracks from the .pth files in the LFS data/smx folder. Each file starts with the
	 * 6 byte type "LFSPTH", a version byte and a revision byte, then the node count and finish node index as 4 byte
	 * integers, followed by the individual nodes - 40 bytes each.
	 * 
	 * @throws Exception
	 *             if any of the files can't be read - then the user can't be compared to track records so it would just be wrong
	 */
	public static void loadAllTrackData() throws Exception {
		smxFolder = new File(QualiTickerPrefs.getLFSDirectoryPath() + "/data/smx");
		if (! smxFolder.exists()) {
			throw new RuntimeException("Cannot locate LFS directory at:\n" + QualiTickerPrefs.getLFSDirectoryPath()
					+ "\nPlease correct this in the config.cfg file and re-run the application.");
		}
		// Every track except the three skipped below must yield data. The first failure aborts the
		// whole load, but tracks already stored stay in the map.
		for (Track oneTrack : Track.values()) {
			//	various types of track to ignore:
			if ((oneTrack.equals(Track.BLACKWOOD_CAR_PARK))
					||
					(oneTrack.equals(Track.AUTOCROSS))
					||
					(oneTrack.equals(Track.SKIP_PAD))
					) {
				continue;
			}
			TrackData trackData = loadOneTrackData(oneTrack);
			if (trackData == null) {
				throw new RuntimeException("Error loading track data for " + oneTrack.getShortname());
			} else {
				trackData.performInitialCalculations();
				tracks.put(oneTrack, trackData);
			}
		}
	}

	private static TrackData loadOneTrackData(Track track) throws Exception {
		String trackCode = track.getShortname();
		String filename = trackCode + ".pth";
		// A missing .pth file throws here and ends the whole load, rather than returning null.
		FileChannel fc = new FileInputStream(smxFolder.getAbsolutePath() + File.separatorChar + filename).getChannel();
		ByteBuffer buff = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
		fc.close();//the mapping stays valid, and closing the channel closes its stream
		// The node count, finish index and all node values are little-endian, so the order must be
		// set before the first multi-byte read.
		buff.order(ByteOrder.LITTLE_ENDIAN);
		byte[] typeBytes = new byte[6];
		buff.get(typeBytes, 0, 6);
		String fileType = new String(typeBytes);
		if (! fileType.equals("LFSPTH")) {
			print("Invalid FileType map for track " + track.getName() + " (" + track.getShortname() + ")");
			return null;
		} else if (buff.get() > 0) {
			print("Invalid Version for track " + track.getName() + " (" + track.getShortname() + ")");
			return null;
		} else if (buff.get() > 0) {
			print("Invalid Revision for track " + track.getName() + " (" + track.getShortname() + ")");
			return null;
		}
		TrackData newTrack = new TrackData(track);
		int nodeCount = buff.getInt();
		int finishNode = buff.getInt();
		newTrack.setFinishNodeIndex(finishNode);
		// Node indices follow file order. Each node read takes three ints and eight floats, which
		// is 44 bytes. A node count larger than the remaining data makes a read throw.
		for (int nodeIndex = 0; nodeIndex < nodeCount; nodeIndex ++) {
			//	centreX, centreY, centreZ:
			int centreX = buff.getInt();
			int centreY = buff.getInt();
			int centreZ = buff.getInt();
			//	directionX, directionY, directionZ (a unit vector pointing in the direction of the racing line):
			float directionX = buff.getFloat();
			float directionY = buff.getFloat();
			float directionZ = buff.getFloat();
			//	limitLeft and limitRight are the distance from the centre of the centre line to the edge of the track:
			float limitLeft = buff.getFloat();
			float limitRight = buff.getFloat();
			//	driveLeft and driveRight are the distance from the centre of the centre line to the inside of the track surface (this ignores the escape areas, like kerbs and grass):
			float driveLeft = buff.getFloat();
			float driveRight = buff.getFloat();

			OneNode oneNode = new OneNode(nodeIndex, centreX, centreY, centreZ, directionX, directionY, directionZ, limitLeft, limitRight, driveLeft, driveRight);
			newTrack.addOneNode(oneNode);
		}
		return newTrack;
	}

	/**
	 * Returns null for skipped tracks and for any track that has not been loaded.
	 */
	public static TrackData getDataForOneTrack(Track track) {
		if (tracks.containsKey(track)) {
			return tracks.get(track);
		} else {
			return null;
		}
	}

	/**
	 * This is the map's own values view, not a copy, so it reflects later puts.
	 */
	public static Collection<TrackData> getAllTrackData() {
		return tracks.values();
	}

	private static void print(String msg) {
		VeltaVexStart.print("TrackModel - " + msg);
	}

}
