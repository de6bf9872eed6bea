package veltavex;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import lfshost.LfsHost;
import net.sf.jinsim.response.InSimResponse;
import veltavex.models.TimingModel;
import veltavex.models.TrackModel;
import veltavex.structures.QualiTickerPrefs;

/**
 * What the tests share: the settings and tracks loaded as the program loads them, packets decoded
 * from the stand-in host's bytes, the Swing thread, and a program connected to a stand-in host.
 */
final class Fixtures {

	private Fixtures() {
	}

	static void loadSettingsAndTracks() throws Exception {
		QualiTickerPrefs.loadPreferencesFromFile();
		TrackModel.loadAllTrackData();
	}

	@SuppressWarnings("unchecked")
	static <T extends InSimResponse> T packet(byte[] bytes) {
		return (T) InSimResponse.decode(ByteBuffer.wrap(bytes));
	}

	/**
	 * Runs the task on the Swing thread and hands back its result or its failure.
	 */
	static <T> T onEdt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					result.set(task.call());
				} catch (Exception e) {
					failure.set(e);
				}
			});
		} catch (InvocationTargetException e) {
			throw (Error) e.getCause();
		}
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	/**
	 * Polls the condition on the Swing thread for up to ten seconds.
	 */
	static boolean waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (onEdt(condition)) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	static LfsHost startHost() throws IOException {
		LfsHost host = new LfsHost(0);
		Thread serving = new Thread(() -> {
			try {
				host.serve();
			} catch (IOException e) {
				// the test has ended
			}
		});
		serving.setDaemon(true);
		serving.start();
		return host;
	}

	static VeltaVexStart connectedTo(LfsHost host) throws Exception {
		return onEdt(() -> {
			VeltaVexStart start = new VeltaVexStart(new TimingModel());
			start.connect("localhost", host.getPort());
			return start;
		});
	}

	/**
	 * The first component of this type below the container that the test accepts, or null.
	 */
	static <T extends Component> T find(Container container, Class<T> type, java.util.function.Predicate<T> test) {
		for (Component child : container.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

}
