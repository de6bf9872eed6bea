/*
 * Stand-in for the InSim client library net.sf.jinsim, which no registry serves: written from its
 * callers in this project, with only the members that they use. It lists the track that the
 * stand-in LFS host in stubs/host serves, and the three track types that TrackModel skips.
 */
package net.sf.jinsim;

public enum Track {

	BLACKWOOD_GP("BL1", "Blackwood GP"),
	BLACKWOOD_CAR_PARK("BL3", "Blackwood Car Park"),
	AUTOCROSS("AU1", "Autocross"),
	SKIP_PAD("AU2", "Skid Pad");

	private final String shortname;
	private final String name;

	private Track(String shortname, String name) {
		this.shortname = shortname;
		this.name = name;
	}

	/**
	 * The track code: the Track field of STA and RST, and the name of the track's .pth file.
	 */
	public String getShortname() {
		return shortname;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the track with this code, or null for a code that is not listed.
	 */
	public static Track getTrackByShortname(String shortname) {
		for (Track track : values()) {
			if (track.shortname.equals(shortname)) {
				return track;
			}
		}
		return null;
	}

}
