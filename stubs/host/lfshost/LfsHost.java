/*
 * Stand-in for the LFS host (the racing simulator's server), which cannot run here. It is a plain
 * program that plays a qualifying session over InSim on localhost, so that the program's own code
 * can run: one oval track, coded BL1, whose path file it writes to its LFS folder stubs/lfs, four
 * players who drive it, and a script of pit, rejoin, leave and restart. It prints what the client
 * asks of it (camera changes, button texts) on standard output.
 *
 * Start it from the repository root, before the program:
 *     java stubs/host/lfshost/LfsHost.java [port]
 * The port defaults to the Port in config.cfg.
 */
package lfshost;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class LfsHost {

	/** The track: two straights joined by two half circles, centred on the origin. */
	static final String TRACK = "BL1";
	static final double STRAIGHT = 120;
	static final double RADIUS = 40;
	public static final double LENGTH = 2 * STRAIGHT + 2 * Math.PI * RADIUS;
	public static final int NODES = 64;
	public static final double SPACING = LENGTH / NODES;
	public static final int FINISH = 24;
	static final int SPLIT1 = 40;
	static final int SPLIT2 = 56;
	static final int PIT_EXIT = 44;

	/** The session's script, in ms from the client's ISI. */
	static final int PIT_AT = 40000;
	static final int REJOIN_AT = 55000;
	static final int LEAVE_AT = 70000;
	static final int RESTART_AT = 95000;
	static final int KEEP_ALIVE_EVERY = 30000;
	static final String[] NAMES = {"^1Red^7Baron", "^4Blue^vBird", "Plain Pete", "^3Sun^7Dancer"};

	/** A car on the track; dist is how far it has driven from node 0, laps included. */
	public static class Car {
		public final int plid;
		public double dist;
		public double speed;
		public int lap = 1;
		boolean outLap = true;
		int lapStart;

		public Car(int plid, double dist, double speed) {
			this.plid = plid;
			this.dist = dist;
			this.speed = speed;
		}

		int node() {
			return (int) (wrap(dist) / SPACING) % NODES;
		}
	}

	/** A player and its connection; car is null while the player is in the garage. */
	static class Player {
		final int plid;
		final int ucid;
		final String name;
		Car car;

		Player(int plid, String name) {
			this.plid = plid;
			this.ucid = plid;
			this.name = name;
		}
	}

	private final ServerSocket server;
	private final List<Player> players = new ArrayList<Player>();
	private OutputStream out;
	private volatile boolean closed;
	private int time;
	private int step;
	private boolean sendMci;
	private volatile int viewPlid;
	private volatile int camera = 2;

	public LfsHost(int port) throws IOException {
		server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : configuredPort();
		writePathFile(Paths.get("stubs/lfs/data/smx"));
		LfsHost host = new LfsHost(port);
		System.out.println("Stand-in LFS host: track " + TRACK + ", InSim on localhost:" + host.getPort());
		host.serve();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public int getViewPlid() {
		return viewPlid;
	}

	public int getCamera() {
		return camera;
	}

	/**
	 * Serves one InSim client at a time, each with a new session, for ever.
	 */
	public void serve() throws IOException {
		while (true) {
			try (Socket client = server.accept()) {
				DataInputStream in = new DataInputStream(client.getInputStream());
				startSession(client.getOutputStream());
				handle(readPacket(in));
				Thread reader = new Thread(() -> readPackets(in), "host reader");
				reader.setDaemon(true);
				reader.start();
				while (!closed) {
					Thread.sleep(step);
					tick();
				}
			} catch (IOException | InterruptedException e) {
				// the client has gone
			}
			System.out.println("client gone");
		}
	}

	private synchronized void startSession(OutputStream clientOut) {
		out = clientOut;
		closed = false;
		time = 0;
		step = 100;
		viewPlid = 0;
		players.clear();
		for (int i = 0; i < NAMES.length; i++) {
			Player player = new Player(i + 1, NAMES[i]);
			player.car = new Car(player.plid, PIT_EXIT * SPACING + 12 * i, lapSpeed(player.plid, 1));
			players.add(player);
		}
	}

	private void readPackets(DataInputStream in) {
		try {
			while (!closed) {
				handle(readPacket(in));
			}
		} catch (IOException e) {
			closed = true;
		}
	}

	private static byte[] readPacket(DataInputStream in) throws IOException {
		int size = in.readUnsignedByte();
		byte[] packet = new byte[size];
		packet[0] = (byte) size;
		in.readFully(packet, 1, size - 1);
		return packet;
	}

	private synchronized void handle(byte[] packet) {
		ByteBuffer b = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
		int reqI = b.get(2);
		switch (b.get(1)) {
		case 1: // ISI
			int interval = b.getShort(10) & 0xFFFF;
			sendMci = (b.getShort(6) & 32) != 0 && interval > 0;
			step = sendMci ? interval : 100;
			System.out.println("InSim client: " + text(b, 28, 16) + ", MCI every " + interval + " ms");
			if (reqI != 0) {
				ByteBuffer ver = packet(20, 2, reqI, 0);
				putText(ver, 4, 8, "0.7F");
				putText(ver, 12, 6, "S3");
				ver.putShort(18, (short) 9);
				send(ver.array());
			}
			break;
		case 3: // TINY
			answerTiny(reqI, b.get(3));
			break;
		case 8: // SCC
			viewPlid = b.get(4) & 0xFF;
			if ((b.get(5) & 0xFF) != 255) {
				camera = b.get(5) & 0xFF;
			}
			System.out.println("view PLID " + viewPlid + " camera " + camera);
			break;
		case 45: // BTN
			System.out.println("button: " + text(b, 12, packet.length - 12));
			break;
		default:
			break;
		}
	}

	private void answerTiny(int reqI, int subType) {
		switch (subType) {
		case 2:
			closed = true;
			break;
		case 6:
			send(cpp(reqI, viewPlid, camera));
			break;
		case 7:
			ByteBuffer sta = packet(28, 5, reqI, 0);
			sta.putFloat(4, 1);
			sta.put(10, (byte) camera);
			sta.put(11, (byte) viewPlid);
			sta.put(12, (byte) players.size());
			sta.put(13, (byte) players.size());
			sta.put(15, (byte) 2);
			sta.put(16, (byte) 20);
			putText(sta, 20, 6, TRACK);
			send(sta.array());
			break;
		case 13:
			for (Player player : players) {
				send(ncn(reqI, player.ucid, player.name));
			}
			break;
		case 14:
			for (Player player : players) {
				send(npl(reqI, player.plid, player.ucid, player.name));
			}
			break;
		case 19:
			send(rst(reqI, players.size()));
			break;
		default:
			break;
		}
	}

	/**
	 * One step of the session: the script's events, every car driven on, then the MCI.
	 */
	private synchronized void tick() {
		int before = time;
		time += step;
		if (before < PIT_AT && time >= PIT_AT) {
			Player player = players.get(2);
			player.car = null;
			System.out.println("PLP: PLID " + player.plid + " pits");
			send(packet(4, 22, 0, player.plid).array());
		}
		if (before < REJOIN_AT && time >= REJOIN_AT) {
			Player player = players.get(2);
			player.car = new Car(player.plid, PIT_EXIT * SPACING, lapSpeed(player.plid, 1));
			player.car.lapStart = time;
			System.out.println("NPL: PLID " + player.plid + " rejoins");
			send(npl(0, player.plid, player.ucid, player.name));
		}
		if (before < LEAVE_AT && time >= LEAVE_AT) {
			Player player = players.remove(3);
			System.out.println("PLL and CNL: PLID " + player.plid + " leaves");
			send(packet(4, 23, 0, player.plid).array());
			ByteBuffer cnl = packet(8, 19, 0, player.ucid);
			cnl.put(5, (byte) players.size());
			send(cnl.array());
		}
		if (before < RESTART_AT && time >= RESTART_AT) {
			System.out.println("RST: the session restarts");
			for (int i = 0; i < players.size(); i++) {
				Player player = players.get(i);
				player.car = new Car(player.plid, FINISH * SPACING - 8 - 12 * i, lapSpeed(player.plid, 1));
				player.car.lapStart = time;
			}
			send(rst(0, players.size()));
		}
		if (time / KEEP_ALIVE_EVERY > before / KEEP_ALIVE_EVERY) {
			send(packet(4, 3, 0, 0).array());
		}
		List<Car> cars = new ArrayList<Car>();
		for (Player player : players) {
			if (player.car != null) {
				drive(player.car);
				cars.add(player.car);
			}
		}
		if (sendMci) {
			send(mci(cars));
		}
	}

	/**
	 * Moves the car on by one step and sends LAP and SPX for the marks it passed. The out-lap's
	 * LAP carries 1 hour.
	 */
	private void drive(Car car) {
		double from = car.dist;
		car.dist += car.speed * step / 1000.0;
		for (int node : new int[] {SPLIT1, SPLIT2, FINISH}) {
			double mark = node * SPACING;
			double lapsBefore = Math.floor((from - mark) / LENGTH);
			if (Math.floor((car.dist - mark) / LENGTH) > lapsBefore) {
				int at = time - step + (int) Math.round(((lapsBefore + 1) * LENGTH + mark - from) / car.speed * 1000);
				if (node == FINISH) {
					int lapTime = car.outLap ? 3600000 : at - car.lapStart;
					System.out.println("LAP: PLID " + car.plid + " " + lapTime + " ms");
					send(lap(car.plid, lapTime, at, car.lap));
					car.outLap = false;
					car.lap++;
					car.lapStart = at;
					car.speed = lapSpeed(car.plid, car.lap);
				} else if (!car.outLap) {
					ByteBuffer spx = packet(16, 25, 0, car.plid);
					spx.putInt(4, at - car.lapStart);
					spx.putInt(8, at);
					spx.put(12, (byte) (node == SPLIT1 ? 1 : 2));
					send(spx.array());
				}
			}
		}
	}

	/**
	 * Each car has its own pace, and it varies from lap to lap, so the fastest lap changes hands.
	 */
	static double lapSpeed(int plid, int lap) {
		return 40.5 - 0.5 * plid + 2 * StrictMath.sin(lap * 2.3 + plid * 1.7);
	}

	private void send(byte[] packet) {
		try {
			out.write(packet);
			out.flush();
		} catch (IOException e) {
			closed = true;
		}
	}

	static double wrap(double dist) {
		return ((dist % LENGTH) + LENGTH) % LENGTH;
	}

	/**
	 * The point at this distance along the track, in metres, and the unit vector along it:
	 * {x, y, dirX, dirY}.
	 */
	static double[] pointAt(double dist) {
		double s = wrap(dist);
		double halfCircle = Math.PI * RADIUS;
		if (s < STRAIGHT) {
			return new double[] {s - STRAIGHT / 2, -RADIUS, 1, 0};
		}
		s -= STRAIGHT;
		if (s < halfCircle) {
			double angle = -Math.PI / 2 + s / RADIUS;
			return new double[] {STRAIGHT / 2 + RADIUS * StrictMath.cos(angle), RADIUS * StrictMath.sin(angle), -StrictMath.sin(angle), StrictMath.cos(angle)};
		}
		s -= halfCircle;
		if (s < STRAIGHT) {
			return new double[] {STRAIGHT / 2 - s, RADIUS, -1, 0};
		}
		double angle = Math.PI / 2 + (s - STRAIGHT) / RADIUS;
		return new double[] {-STRAIGHT / 2 + RADIUS * StrictMath.cos(angle), RADIUS * StrictMath.sin(angle), -StrictMath.sin(angle), StrictMath.cos(angle)};
	}

	/**
	 * Writes the track's path file, data/smx/BL1.pth, with the nodes that the cars drive along.
	 */
	static void writePathFile(Path smxFolder) throws IOException {
		ByteBuffer pth = ByteBuffer.allocate(16 + 40 * NODES).order(ByteOrder.LITTLE_ENDIAN);
		pth.put("LFSPTH".getBytes(StandardCharsets.ISO_8859_1)).put((byte) 0).put((byte) 0);
		pth.putInt(NODES).putInt(FINISH);
		for (int i = 0; i < NODES; i++) {
			double[] point = pointAt(i * SPACING);
			pth.putInt(toInSim(point[0])).putInt(toInSim(point[1])).putInt(0);
			pth.putFloat((float) point[2]).putFloat((float) point[3]).putFloat(0);
			pth.putFloat(-8).putFloat(8).putFloat(-5).putFloat(5);
		}
		Files.createDirectories(smxFolder);
		Files.write(smxFolder.resolve(TRACK + ".pth"), pth.array());
	}

	private static int configuredPort() throws IOException {
		for (String line : Files.readAllLines(Paths.get("config.cfg"))) {
			if (line.startsWith("Port*")) {
				return Integer.parseInt(line.substring(5).trim());
			}
		}
		return 29999;
	}

	private static int toInSim(double metres) {
		return (int) Math.round(metres * 65536);
	}

	static ByteBuffer packet(int size, int type, int reqI, int fourthByte) {
		ByteBuffer packet = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		packet.put(0, (byte) size).put(1, (byte) type).put(2, (byte) reqI).put(3, (byte) fourthByte);
		return packet;
	}

	static void putText(ByteBuffer packet, int offset, int length, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		packet.put(offset, bytes, 0, Math.min(bytes.length, length - 1));
	}

	static String text(ByteBuffer packet, int offset, int length) {
		int end = 0;
		while (end < length && packet.get(offset + end) != 0) {
			end++;
		}
		return new String(packet.array(), offset, end, StandardCharsets.ISO_8859_1);
	}

	public static byte[] ncn(int reqI, int ucid, String name) {
		ByteBuffer ncn = packet(56, 18, reqI, ucid);
		putText(ncn, 4, 24, "user" + ucid);
		putText(ncn, 28, 24, name);
		return ncn.array();
	}

	public static byte[] npl(int reqI, int plid, int ucid, String name) {
		ByteBuffer npl = packet(76, 21, reqI, plid);
		npl.put(4, (byte) ucid);
		putText(npl, 8, 24, name);
		putText(npl, 40, 4, "XRT");
		return npl.array();
	}

	public static byte[] rst(int reqI, int numberOfPlayers) {
		ByteBuffer rst = packet(28, 17, reqI, 0);
		rst.put(5, (byte) 20);
		rst.put(6, (byte) numberOfPlayers);
		putText(rst, 8, 6, TRACK);
		rst.putShort(18, (short) NODES).putShort(20, (short) FINISH).putShort(22, (short) SPLIT1).putShort(24, (short) SPLIT2);
		return rst.array();
	}

	public static byte[] cpp(int reqI, int plid, int camera) {
		ByteBuffer cpp = packet(32, 9, reqI, 0);
		cpp.put(22, (byte) plid).put(23, (byte) camera).putFloat(24, 60);
		return cpp.array();
	}

	public static byte[] lap(int plid, int lapTime, int elapsed, int lapsDone) {
		ByteBuffer lap = packet(20, 24, 0, plid);
		lap.putInt(4, lapTime).putInt(8, elapsed).putShort(12, (short) lapsDone);
		return lap.array();
	}

	/**
	 * MCI for up to eight cars.
	 */
	public static byte[] mci(List<Car> cars) {
		ByteBuffer mci = packet(4 + 28 * cars.size(), 38, 0, cars.size());
		for (int i = 0; i < cars.size(); i++) {
			Car car = cars.get(i);
			double[] point = pointAt(car.dist);
			int offset = 4 + 28 * i;
			mci.putShort(offset, (short) car.node()).putShort(offset + 2, (short) car.lap);
			mci.put(offset + 4, (byte) car.plid).put(offset + 5, (byte) (i + 1));
			mci.putInt(offset + 8, toInSim(point[0])).putInt(offset + 12, toInSim(point[1]));
			mci.putShort(offset + 20, (short) Math.round(car.speed / 100 * 32768));
		}
		return mci.array();
	}

}
