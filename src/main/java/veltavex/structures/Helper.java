/*
 * Static helpers shared across the program: ranking InSim response classes, ordinal position
 * strings, fixing Swing component sizes, turning caret-coded player names into plain text or
 * coloured label rows, formatting InSimTime values and nanosecond intervals, and a few numeric
 * conversions. The two name converters each keep a static HashMap cache keyed by the raw name, and
 * both caches are cleared wholesale once they grow past a size limit.
 */
package veltavex.structures;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.JLabel;

import veltavex.VeltaVexGUI;
import veltavex.VeltaVexStart;

import net.sf.jinsim.response.CameraPositionResponse;
import net.sf.jinsim.response.ConnectionCloseResponse;
import net.sf.jinsim.response.ConnectionLeaveResponse;
import net.sf.jinsim.response.LapTimeResponse;
import net.sf.jinsim.response.MessageResponse;
import net.sf.jinsim.response.MultiCarInfoResponse;
import net.sf.jinsim.response.NewConnectionResponse;
import net.sf.jinsim.response.NewPlayerResponse;
import net.sf.jinsim.response.NodeLapInfoResponse;
import net.sf.jinsim.response.PlayerLeavingResponse;
import net.sf.jinsim.response.RaceStartResponse;
import net.sf.jinsim.response.SplitTimeResponse;
import net.sf.jinsim.response.StateResponse;
import net.sf.jinsim.response.TinyResponse;
import net.sf.jinsim.types.InSimTime;

public class Helper {
	
	/**
	 * Raw name to plain name; emptied when it holds more than 100 entries, so it can never grow
	 * much past that.
	 */
	private static HashMap<String, String> playerNameCache = new HashMap<String, String>(50);
	/**
	 * Raw name to the Box built for it; the same Box instance is handed back on every later
	 * request for that name.
	 */
	private static HashMap<String, Box> playerNameBoxCache = new HashMap<String, Box>(40);

	/**
	 * Maps each listed response class to a fixed rank; any other class, including subclasses of
	 * listed ones (equals, not isAssignableFrom), gets Integer.MAX_VALUE, above every listed rank.
	 * Example: StateResponse gives 4, MessageResponse gives 21.
	 */
	public static Integer getInSimPacketPriority(Class<?> inSimClass) {
		if (inSimClass.equals(ConnectionCloseResponse.class)) {
			return 0;
		} else if (inSimClass.equals(NewConnectionResponse.class) || inSimClass.equals(ConnectionLeaveResponse.class)) {
			return 1;
		} else if (inSimClass.equals(NewPlayerResponse.class) || inSimClass.equals(PlayerLeavingResponse.class)) {
			return 2;
		} else if (inSimClass.equals(RaceStartResponse.class)) {
			return 3;
		} else if (inSimClass.equals(StateResponse.class)) {
			return 4;
		} else if (inSimClass.equals(NodeLapInfoResponse.class)) {
			return 5;
		} else if (inSimClass.equals(MultiCarInfoResponse.class)) {
			return 6;
		} else if (inSimClass.equals(TinyResponse.class)) {
			return 7;
		} else if (inSimClass.equals(CameraPositionResponse.class)) {
			return 20;
		} else if (inSimClass.equals(MessageResponse.class)) {
			return 21;
		} else {
			return Integer.MAX_VALUE;
		}
	}
	
	/**
	 * Only 1 to 40 are covered; 11, 12 and 13 get "th" while 21, 22, 23, 31, 32 and 33 get st, nd
	 * and rd. Zero, negatives and anything above 40 log a message and return "?".
	 */
	public static String getPositionStringForInt(int position) {
		switch (position) {
		case 1: return position + "st";
		case 2: return position + "nd";
		case 3: return position + "rd";
		case 4: return position + "th";
		case 5: return position + "th";
		case 6: return position + "th";
		case 7: return position + "th";
		case 8: return position + "th";
		case 9: return position + "th";
		case 10: return position + "th";
		case 11: return position + "th";
		case 12: return position + "th";
		case 13: return position + "th";
		case 14: return position + "th";
		case 15: return position + "th";
		case 16: return position + "th";
		case 17: return position + "th";
		case 18: return position + "th";
		case 19: return position + "th";
		case 20: return position + "th";
		case 21: return position + "st";
		case 22: return position + "nd";
		case 23: return position + "rd";
		case 24: return position + "th";
		case 25: return position + "th";
		case 26: return position + "th";
		case 27: return position + "th";
		case 28: return position + "th";
		case 29: return position + "th";
		case 30: return position + "th";
		case 31: return position + "st";
		case 32: return position + "nd";
		case 33: return position + "rd";
		case 34: return position + "th";
		case 35: return position + "th";
		case 36: return position + "th";
		case 37: return position + "th";
		case 38: return position + "th";
		case 39: return position + "th";
		case 40: return position + "th";
		default:
			print("getPositionStringForInt - returning ? for position: " + position);
			return "?";
		}
	}
	
	/**
	 * Sets preferred, current and maximum size to the same Dimension, so a layout manager reading
	 * any of the three sees one fixed size.
	 */
	public static void setPrefSizeSizeAndMaxSizeOnComponent(Component comp, Dimension size) {
		comp.setPreferredSize(size);
		comp.setSize(size);
		comp.setMaximumSize(size);
	}
	
	/**
	 * Keeps the component's own height and forces only the width: minimum height is tried first,
	 * then preferred, then current size, with 1 if all three are null. Example: width 120 and a
	 * minimum height of 18 gives 120 by 18.
	 */
	public static void setPrefSizeSizeAndMaxSizeOnComponent(Component comp, int width) {
		int height = 1;
		if (comp.getMinimumSize() != null) {
			height = (int)comp.getMinimumSize().getHeight();
		} else if (comp.getPreferredSize() != null) {
			height = (int)comp.getPreferredSize().getHeight();
		} else if (comp.getSize() != null) {
			height = (int)comp.getSize().getHeight();
		}
		setPrefSizeSizeAndMaxSizeOnComponent(comp, new Dimension(width, height));
	}
	
	/**
	 * The cache is checked before the null test, but a null name is never stored, so null always
	 * falls through to return "".
	 */
	public static String getPlainPlayerName(String rawPlayerName) {
		if (playerNameCache.containsKey(rawPlayerName)) {
			return playerNameCache.get(rawPlayerName);
		}
		
		// Clearing happens before the new entry is added, so a cache holding 101 names is emptied
		// and restarts with one.
		if (playerNameCache.size() > 100) {
			playerNameCache.clear();
		}
		
		String nameToReturn = rawPlayerName;
		if (nameToReturn != null) {
			//	turn ^v into a vertical bar, then strip the remaining two-character codes
			if (nameToReturn.contains("^v")) {
				// Done before the stripping loop, which would otherwise drop "^v" as a
				// two-character code; the regex needs the escaped caret.
				nameToReturn = nameToReturn.replaceAll("\\^v", "|");
			}
			while (nameToReturn.contains("^")) {
				// Drops each caret together with the character after it, for example "^1Bob^7X"
				// becomes "BobX"; a caret at the end is dropped alone.
				nameToReturn = nameToReturn.substring(0, nameToReturn.indexOf("^")) + nameToReturn.substring(Math.min(nameToReturn.indexOf("^")+2, nameToReturn.length()));
			}
			playerNameCache.put(rawPlayerName, nameToReturn);
			return nameToReturn;
		}
		return "";
	}
	
	/**
	 * Unlike getPlainPlayerName, this returns null rather than "" when the player or its name is
	 * null.
	 */
	public static String getPlainPlayerNameFromPlayer(NewPlayerResponse player) {
		if ((player != null) && (player.getPlayerName() != null)) {
			return getPlainPlayerName(player.getPlayerName());
		}
		return null;
	}
	
	public static String getTimeString(SplitTimeResponse splitTime) {
		return getTimeString(splitTime.getTime());
	}

	public static String getTimeString(LapTimeResponse laptime) {
		return getTimeString(laptime.getTime());
	}
	
	public static String getTimeString(int time) {
		return getTimeString(new InSimTime(time));
	}

	/**
	 * Hours and minutes appear only when above zero, seconds are padded to two digits only when
	 * minutes are shown, and the fraction is cut to two digits when its last digit is 0. Examples:
	 * 1 minute 5 seconds 230 thousandths gives "1:05.23"; 9 seconds 7 thousandths gives "9.007";
	 * 12 seconds 0 thousandths gives "12.00".
	 */
	public static String getTimeString(InSimTime time) {
		StringBuffer timeString = new StringBuffer("");
		if (time.getHours() > 0) {
			timeString.append(time.getHours() + ":");
		}
		if (time.getMinutes() > 0) {
			timeString.append(time.getMinutes() + ":");
		}
		if (time.getSeconds() < 10) {
			if (time.getMinutes() > 0) {
				timeString.append("0" + time.getSeconds() + ".");
			} else {
				timeString.append(time.getSeconds() + ".");
			}
		} else {
			timeString.append(time.getSeconds() + ".");
		}
		// Thousandths below 10 become "00" or "00"+n, for example 7 gives "007".
		if (time.getThousandths() < 10) {
			if (time.getThousandths() == 0) {
				timeString.append("00");
			} else {
				timeString.append("00" + time.getThousandths());
			}
		} else if (time.getThousandths() < 100) {
			if (time.getThousandths() % 10 == 0) {
				timeString.append("0" + time.getThousandths()/10);
			} else {
				timeString.append("0" + time.getThousandths());
			}
		} else {
			if (time.getThousandths() % 10 == 0) {
				timeString.append(time.getThousandths()/10);
			} else {
				timeString.append(time.getThousandths());
			}
		}
		return timeString.toString();
	}
	
	/**
	 * The end time is System.nanoTime(), so startTime must come from System.nanoTime() too; two
	 * decimal places by default.
	 */
	public static String getTimeTaken(String taskName, long startTime) {
		return getTimeTaken(taskName, startTime, System.nanoTime(), 2);
	}
	
	public static String getTimeTaken(String taskName, long startTime, long endTime) {
		return getTimeTaken(taskName, startTime, endTime, 2);
	}
	
	/**
	 * The nanosecond difference is divided by one million to get milliseconds, then rounded half
	 * up. Example: start 0, end 1,234,567, task "load" gives "1.23ms to load".
	 */
	public static String getTimeTaken(String taskName, long startTime, long endTime, int decimalPlaces) {
		BigDecimal timeTaken = new BigDecimal((endTime - startTime)/1000000.0);
		timeTaken = timeTaken.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);
		return timeTaken.toPlainString() + "ms to " + taskName;
	}

	/**
	 * Splits on every caret; a part starting with a digit takes the colour for that code and loses
	 * the digit, and digits with no branch keep the default colour. A part starting with v becomes
	 * a bar plus the rest and reuses the previous label's colour. Example: "^1Bob^vX" gives labels
	 * "" (default), "Bob" (red) and "|X" (red).
	 */
	public static Box getColourfulPlayerNameBox(String rawPlayerName) {
		if (playerNameBoxCache.containsKey(rawPlayerName)) {
			return playerNameBoxCache.get(rawPlayerName);
		}
		// Cleared once it holds more than 75 boxes, before the new box is stored.
		if (playerNameBoxCache.size() > 75) {
			playerNameBoxCache.clear();
		}
		Box playerNameBox = Box.createHorizontalBox();
		for (String part : rawPlayerName.split("\\^")) {
			Color thisPartForegroundColour = QualiTickerPrefs.LFSTEXTDEFAULTCOLOR;
			if ((part.length() > 0) && (Character.isDigit(part.charAt(0)))) {
				String colourCode = "^"+part.charAt(0);
				part = part.substring(1);
				if (colourCode.equals("^0")) {
					thisPartForegroundColour = QualiTickerPrefs.LFSTEXTBLACKCOLOR;
				} else if (colourCode.equals("^7")) {
					thisPartForegroundColour = QualiTickerPrefs.LFSTEXTWHITECOLOR;
				} else if (colourCode.equals("^4")) {
					thisPartForegroundColour = QualiTickerPrefs.LFSTEXTBLUECOLOR;
				} else if (colourCode.equals("^2")) {
					thisPartForegroundColour = QualiTickerPrefs.LFSTEXTGREENCOLOR;
				} else if (colourCode.equals("^6")) {
					thisPartForegroundColour = QualiTickerPrefs.LFSTEXTLIGHTBLUECOLOR;
				} else if (colourCode.equals("^1")) {
					thisPartForegroundColour = QualiTickerPrefs.LFSTEXTREDCOLOR;
				} else if (colourCode.equals("^5")) {
					thisPartForegroundColour = QualiTickerPrefs.LFSTEXTVIOLETCOLOR;
				} else if (colourCode.equals("^3")) {
					thisPartForegroundColour = QualiTickerPrefs.LFSTEXTYELLOWCOLOR;
				} else if (colourCode.equals("^9")) {
					//	^9 keeps the default colour
				}
			} else if ((part.length() > 0) && (part.charAt(0) == 'v')) {
				part = "|" + part.substring(1);
				if (playerNameBox.getComponentCount() > 0) {
					// Only JLabels have been added at this point because the glue is added after
					// the loop, so the cast holds.
					JLabel lastLabel = (JLabel)playerNameBox.getComponent(playerNameBox.getComponentCount()-1);
					thisPartForegroundColour = lastLabel.getForeground();
				}
			}
			JLabel label = new JLabel(part);
			label.setForeground(thisPartForegroundColour);
			label.setOpaque(true);
			label.setBackground(VeltaVexGUI.BACKGROUND_COLOUR);
			playerNameBox.add(label);
		}
		// Glue after the labels takes up spare width so the name stays at the left of the box.
		playerNameBox.add(Box.createHorizontalGlue());
		playerNameBoxCache.put(rawPlayerName, playerNameBox);
		return playerNameBox;
	}
	
	public static BigDecimal roundBigDecimalTo2DP(BigDecimal bigDecimal) {
		return roundBigDecimal(bigDecimal, 2);
	}

	public static BigDecimal roundBigDecimal(BigDecimal bigDecimal, int numPlaces) {
		// Half-up rounding, for example 2.345 to two places gives 2.35.
		return bigDecimal.setScale(numPlaces, BigDecimal.ROUND_HALF_UP);
	}
	
	/**
	 * Converts a raw speed value, where 32768 stands for 100 metres per second, to metres per second.
	 * @param rawSpeed	As sent from the server.
	 * @return			The speed, in metres per second
	 */
	public static double getSpeedInMetresPerSecond(short rawSpeed) {
		// Example: 16384 gives 50.0; negative raw values give negative speeds.
		return rawSpeed/32768.0 * 100.0;
	}
	
	public static double getLengthOf3DVector(double x, double y, double z) {
		// Euclidean length, for example (3, 4, 0) gives 5.0.
		return Math.sqrt(x*x+y*y+z*z);
	}
	
	private static void print(String msg) {
		VeltaVexStart.print(msg);
	}

}
