package lannoto.bookreader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.fail;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, once per test JVM, and drives it the
 * way a user does: keys and commands through the host's display.
 */
public abstract class MidletTest {
	static DisplayAccess host;

	@BeforeClass
	public static void startMidlet() throws Exception {
		// One MIDlet per JVM; later test classes in the same JVM reuse it.
		if (host != null)
			return;
		// The MIDlet runs in the test's class loader, so the statics read below are the running
		// MIDlet's.
		Headless.main(new String[] {"--usesystemclassloader", "lannoto.bookreader.BookReader"});
		// Startup is over once the canvas is the current screen.
		while (BookReader.display == null || BookReader.display.getCurrent() != BookReader.canvas)
			Thread.sleep(50);
		host = MIDletBridge.getMIDletAccess().getDisplayAccess();
		settle();
	}

	/** Waits until the host has handled all events sent so far. */
	static void sync() throws InterruptedException {
		final boolean[] ran = {false};
		// The runnable is queued behind the events already sent, so it runs after they are
		// handled.
		BookReader.display.callSerially(new Runnable() {
			public void run() {
				synchronized (ran) {
					ran[0] = true;
					ran.notifyAll();
				}
			}
		});
		// Waits in a loop, since the runnable may finish before the wait or a wake-up may come
		// early.
		synchronized (ran) {
			while (!ran[0])
				ran.wait();
		}
	}

	/** Waits for the events and then for the filler to be as far ahead as it goes, or done. */
	static void settle() throws InterruptedException {
		sync();
		// Once the filler thread has ended, there is nothing left to wait for.
		while (BookCanvas.worker.isAlive() && !BookReader.canvas.isReaderAhead())
			Thread.sleep(20);
	}

	static void key(int gameAction) throws InterruptedException {
		host.keyPressed(BookReader.canvas.getKeyCode(gameAction));
		sync();
	}

	static void press(int gameAction, int times) throws InterruptedException {
		for (int i = 0; i < times; i++)
			key(gameAction);
	}

	/** Pages forward, each time letting the filler catch up as a reader's pause would. */
	static void page(int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			key(Canvas.FIRE);
			settle();
		}
	}

	/** Chooses the command with this label on the current screen, as from its menu. */
	static void send(String label) {
		for (Enumeration e = host.getCurrentUI().getCommandsUI().elements(); e.hasMoreElements();) {
			Command c = ((CommandUI) e.nextElement()).getCommand();
			if (c.getLabel().equals(label)) {
				host.commandAction(c, host.getCurrent());
				return;
			}
		}
		fail("no command " + label + " on " + host.getCurrent());
	}

	static void command(String label) throws InterruptedException {
		send(label);
		settle();
	}

	/** Text of screen row i, counted from the top row. */
	static String row(int i) {
		// lines is a ring of LINE_COUNT slots, so row indexes wrap.
		return BookCanvas.lines[(BookCanvas.topLine + i) % BookCanvas.LINE_COUNT];
	}

	/** The source line shown in the top row. */
	static long topSource() {
		return BookCanvas.lineOffsets[BookCanvas.topLine];
	}

	static List<String> book() throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(
			MidletTest.class.getResourceAsStream("/book.txt")));
		List<String> lines = new ArrayList<String>();
		for (String line; (line = in.readLine()) != null;)
			lines.add(line);
		return lines;
	}

	/**
	 * Pages forward until the "EOF!!" row and gives the text read, one entry a source line from
	 * the top one on, its rows joined by a space.
	 */
	static List<String> readToEnd() throws InterruptedException {
		List<String> read = new ArrayList<String>();
		long source = -1;
		// The 50-page bound turns a missing end into a failure instead of an endless loop.
		for (int page = 0; page < 50; page++) {
			for (int i = 0; i < BookCanvas.linesPerScreen; i++) {
				int slot = (BookCanvas.topLine + i) % BookCanvas.LINE_COUNT;
				if ("EOF!!".equals(BookCanvas.lines[slot]))
					return read;
				// Rows with the same source offset are one wrapped source line.
				if (BookCanvas.lineOffsets[slot] == source)
					read.set(read.size() - 1, read.get(read.size() - 1) + " " + BookCanvas.lines[slot]);
				else
					read.add(BookCanvas.lines[slot]);
				source = BookCanvas.lineOffsets[slot];
			}
			page(1);
		}
		fail("no end of the book after 50 pages");
		// Never reached, since fail throws.
		return read;
	}

	/** The screen as the canvas paints it, one int 0xRRGGBB a pixel, row by row. */
	static int[] paint() {
		int w = BookReader.canvas.getWidth(), h = BookReader.canvas.getHeight();
		Image image = Image.createImage(w, h);
		BookReader.canvas.paint(image.getGraphics());
		int[] pixels = new int[w * h];
		image.getRGB(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++)
			pixels[i] &= 0xFFFFFF;
		return pixels;
	}
}
