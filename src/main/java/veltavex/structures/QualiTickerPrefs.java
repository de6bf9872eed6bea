/*
 * Reads key*value settings from config.cfg into static fields and exposes them through static
 * getters, alongside a fixed application name, version and a set of text colours.
 * loadPreferencesFromFile has to run before the getters return loaded values. Until then, the
 * numeric settings hold Integer.MIN_VALUE, the host name, password and folder path hold null, the
 * three display texts are empty and debug is false. Any exception while reading or parsing shows
 * an error dialog and ends the process, so callers never see a partly failed load.
 */
package veltavex.structures;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import javax.swing.JOptionPane;

import veltavex.VeltaVexStart;

/**
 * Reads and holds a number of preferences.
 * 
 *
 */
public class QualiTickerPrefs {
	
	private static final String APPLICATION_NAME = "LFS Qualifying Ticker";
	private static final String VERSION = "0.1 Alpha";
	
	//Key words in configuration file
	private static final String SEPERATOR_CHAR = "*";
	private static final String HOST_NAME_STRING = "HostName";
	private static final String PORT_STRING = "Port";
	private static final String ADMIN_PASSWORD_STRING = "AdminPassword";
	private static final String DEBUG_STRING = "Debug";
	private static final String INSIM_BUFFER_DELAY_STRING = "InSimBufferDelay";
	private static final String UPDATE_LFS_DISPLAY_DELAY_STRING = "UpdateLFSDisplayDelay";
	private static final String REQUEST_CAMERA_POSITION_DELAY_STRING = "RequestCameraPositionDelay";
	private static final String NUM_NODES_FOR_GAP_AVERAGE_STRING = "NumberOfNodesForGapAverage";
	private static final String UPDATE_TRACK_MAP_DELAY_STRING = "UpdateTrackMapDelay";
	private static final String PERCENTAGE_OF_LAP_TO_COMPLETE_BEFORE_DISPLAYING_GAP_STRING = "PercOfLapToCompleteBeforeDisplayingGap";
	private static final String LFS_DIRECTORY_PATH_STRING = "LFSFolderPath";
	private static final String NO_LAPS_COMPLETED_TEXT_STRING = "NoLapsCompletedText";
	private static final String PLAYER_NOT_ON_HOTLAP_TEXT_STRING = "PlayerNotOnHotlapText";
	private static final String NO_PLAYER_VIEWED_STRING = "NoPlayerViewedText";
	
	
	/**
	 * These fields keep their initial values when the file has no line for them, and the getters
	 * return them unchanged.
	 */
	private static String hostname = null;//if there are no preferences to be loaded, then this will be the default host name
	private static String adminPassword = null;
	private static String lfsDirectoryPath = null;
	private static String playerNotOnHotlapString = "";//the string used to denote that the player is not on a hotlap
	private static String noLapsCompletedString = "";//the string used to show that there are no completed laps
	private static String noPlayerViewedString = "";
	/**
	 * Integer.MIN_VALUE marks a numeric setting that the file did not supply; callers receive it
	 * as is from the getters.
	 */
	private static int port = Integer.MIN_VALUE;
	private static int inSimBufferDelay = Integer.MIN_VALUE;
	private static int updateLFSDisplayDelay = Integer.MIN_VALUE;
	private static int requestCameraPositionDelay = Integer.MIN_VALUE;
	private static int numNodesForAverage = Integer.MIN_VALUE;
	private static int updateTrackMapDelay = Integer.MIN_VALUE;
	private static int percentageOfLapToCompleteBeforeDisplayingGap = Integer.MIN_VALUE;
	/**
	 * Defaults to false; a Debug line whose value is anything other than "true" in any letter case
	 * also leaves it false.
	 */
	private static boolean debug;
	

	public static final Color LFSTEXTBLACKCOLOR = Color.BLACK;
	public static final Color LFSTEXTWHITECOLOR = Color.WHITE;
	public static final Color LFSTEXTBLUECOLOR = Color.BLUE;
	/**
	 * Green and violet are built from RGB components; the other text colours reuse the
	 * java.awt.Color constants.
	 */
	public static final Color LFSTEXTGREENCOLOR = new Color(0, 128, 0);
	public static final Color LFSTEXTLIGHTBLUECOLOR = Color.CYAN;
	public static final Color LFSTEXTREDCOLOR = Color.RED;
	public static final Color LFSTEXTVIOLETCOLOR = new Color(255, 0, 255);
	public static final Color LFSTEXTYELLOWCOLOR = Color.YELLOW;
	public static final Color LFSTEXTDEFAULTCOLOR = Color.DARK_GRAY;

	
	
	public static String getApplicationName() {
		return APPLICATION_NAME;
	}

	public static String getVersion() {
		return VERSION;
	}

	public static String getHostName() {
		return hostname;
	}

	public static int getHostPort() {
		return port;
	}

	public static String getAdminPassword() {
		return adminPassword;
	}

	public static int getInSimBufferDelay() {
		return inSimBufferDelay;
	}

	public static int getUpdateLFSDisplayDelay() {
		return updateLFSDisplayDelay;
	}

	public static int getRequestCameraPositionDelay() {
		return requestCameraPositionDelay;
	}

	public static int getNumberOfNodesForAverageGap() {
		return numNodesForAverage;
	}

	public static int getUpdateTrackMapDelay() {
		return updateTrackMapDelay;
	}

	public static int getPercentageOfLapToCompleteBeforeDisplayingGap() {
		return percentageOfLapToCompleteBeforeDisplayingGap;
	}

	public static String getLFSDirectoryPath() {
		return lfsDirectoryPath;
	}

	public static String getNoLapsCompleted() {
		return noLapsCompletedString;
	}
	
	public static String getPlayerNotOnHotlapString() {
		return playerNotOnHotlapString;
	}

	public static String getNoPlayerViewedString() {
		return noPlayerViewedString;
	}

	public static boolean getDebug() {
		return debug;
	}

	/**
	 * Loads the preferences from the file.
	 */
	public static void loadPreferencesFromFile() {
		try {
			// A relative name, so it is resolved against the JVM's working directory; if the file
			// is missing, FileReader throws and the catch block ends the program.
			File preferencesFile = new File("config.cfg");
			FileReader fileReader = new FileReader(preferencesFile);
			BufferedReader bufReader = new BufferedReader(fileReader);
			String inputLine = bufReader.readLine();
			
			String parameterType;
			String parameterValue;

			while (inputLine != null) {
				// Only lines that start exactly with "//" count as comments, so a line with
				// leading spaces before "//" is parsed as a setting.
				if (!inputLine.startsWith("//") && inputLine.length() != 0) {//Ignore comment lines and empty lines
					// If a non-empty line has no "*", indexOf returns -1 and substring throws,
					// which sends control to the catch block and exits.
					parameterType = inputLine.substring(0, inputLine.indexOf(SEPERATOR_CHAR));
					parameterValue = inputLine.substring(inputLine.indexOf(SEPERATOR_CHAR) + 1);
					
					// Keys are matched case-sensitively and values are not trimmed, so "Port*
					// 29999" makes parseInt throw. If a key appears twice, the later line
					// overwrites the earlier value.
					if (parameterType.equals(HOST_NAME_STRING)) {
						hostname = parameterValue;
					} else if (parameterType.equals(PORT_STRING)) {
						port = Integer.parseInt(parameterValue);
					} else if (parameterType.equals(ADMIN_PASSWORD_STRING)) {
						adminPassword = parameterValue;
					} else if (parameterType.equals(DEBUG_STRING)) {
						if (parameterValue.equalsIgnoreCase("true")) {
							debug = true;
						} else {
							debug = false;
						}
					} else if (parameterType.equals(INSIM_BUFFER_DELAY_STRING)) {
						inSimBufferDelay = Integer.parseInt(parameterValue);
					} else if (parameterType.equals(UPDATE_LFS_DISPLAY_DELAY_STRING)) {
						updateLFSDisplayDelay = Integer.parseInt(parameterValue);
					} else if (parameterType.equals(REQUEST_CAMERA_POSITION_DELAY_STRING)) {
						requestCameraPositionDelay = Integer.parseInt(parameterValue);
					} else if (parameterType.equals(NUM_NODES_FOR_GAP_AVERAGE_STRING)) {
						numNodesForAverage = Integer.parseInt(parameterValue);
					} else if (parameterType.equals(UPDATE_TRACK_MAP_DELAY_STRING)) {
						updateTrackMapDelay = Integer.parseInt(parameterValue);
					} else if (parameterType.equals(PERCENTAGE_OF_LAP_TO_COMPLETE_BEFORE_DISPLAYING_GAP_STRING)) {
						percentageOfLapToCompleteBeforeDisplayingGap = Integer.parseInt(parameterValue);
					} else if (parameterType.equals(LFS_DIRECTORY_PATH_STRING)) {
						lfsDirectoryPath = parameterValue;
					} else if (parameterType.equals(NO_LAPS_COMPLETED_TEXT_STRING)) {
						noLapsCompletedString = parameterValue;
					} else if (parameterType.equals(PLAYER_NOT_ON_HOTLAP_TEXT_STRING)) {
						playerNotOnHotlapString = parameterValue;
					} else if (parameterType.equals(NO_PLAYER_VIEWED_STRING)) {
						noPlayerViewedString = parameterValue;
					} else {
						// Unknown keys are only logged, and reading carries on with the next line.
						print("!!!Unknown parameter type: " + parameterType);
					}
				}
				inputLine = bufReader.readLine();
			}
			
			fileReader.close();
			bufReader.close();
		} catch (Exception e) {
			e.printStackTrace();
			// The dialog is modal with no parent, so the process stays alive until the user
			// dismisses it.
			JOptionPane.showMessageDialog(null, "There was a problem reading the configuration file\n" + APPLICATION_NAME + " cannot continue.\nPlease re-download " + APPLICATION_NAME, "Problem Reading Config File", JOptionPane.ERROR_MESSAGE);
			// Exit status 1 ends the whole JVM, not just this load, so no default values are ever
			// used after a failed read.
			System.exit(1);
		}
	}

	private static void print(String msg) {
		// Prefixes the class name so these messages can be told apart in the shared output.
		VeltaVexStart.print("QualiTickerPrefs - " + msg);
	}
	
}
