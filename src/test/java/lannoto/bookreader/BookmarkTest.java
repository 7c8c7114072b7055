/*
 * Checks that choosing Exit stores the source line shown in the top row and that a fresh start
 * opens at that line. The test pages forward, sends Exit and waits for BookReader.instance to
 * clear. It then reads the first long of record 1 and loads the MIDlet's classes again in a new
 * class loader, so their static state starts over. Finally it reads the restarted canvas's static
 * fields by reflection.
 */
package lannoto.bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 11, in a JVM of its own, since Exit ends the MIDlet. */
public class BookmarkTest extends MidletTest {

	@Test
	public void exitSavesTheTopLineAndTheNextStartOpensAtIt() throws Exception {
		page(3);
		long top = topSource();
		send("Exit");
		// Polls up to 100 times at 50 ms, about five seconds, for the MIDlet to finish exiting.
		for (int wait = 0; BookReader.instance != null && wait < 100; wait++)
			Thread.sleep(50);
		assertNull(BookReader.instance);
		// The first eight bytes of record 1 are read as the saved long and must equal the top
		// row's source line.
		byte[] record = RecordStore.openRecordStore("BookReaderJTN", false).getRecord(1);
		assertEquals(top, new DataInputStream(new ByteArrayInputStream(record)).readLong());

		// The next start loads the MIDlet's classes anew, as a phone does.
		URL classes = BookReader.class.getProtectionDomain().getCodeSource().getLocation();
		// A child-first loader defines classes of the lannoto.bookreader package again from the
		// same location, so their statics start fresh. Every other class, including the emulator
		// and RecordStore, comes from the parent, so the saved record is still seen.
		ClassLoader phone = new URLClassLoader(new URL[] {classes}, BookReader.class.getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				synchronized (getClassLoadingLock(name)) {
					Class<?> loaded = findLoadedClass(name);
					if (loaded == null && name.startsWith("lannoto.bookreader."))
						loaded = findClass(name);
					return loaded != null ? loaded : super.loadClass(name, resolve);
				}
			}
		};
		// Class.forName with initialize true runs BookReader's static initialisation in the new
		// loader. The declared type of its canvas field is the canvas class from that loader, and
		// the checks below read its statics.
		Class<?> canvas = Class.forName(BookReader.class.getName(), true, phone)
			.getDeclaredField("canvas").getType();
		int topLine = field(canvas, "topLine").getInt(null);
		assertEquals(top, ((long[]) field(canvas, "lineOffsets").get(null))[topLine]);
		String shown = ((String[]) field(canvas, "lines").get(null))[topLine];
		// The top row must hold text and be a prefix of the book line at the saved index.
		assertTrue(shown, shown.length() > 0 && book().get((int) top).startsWith(shown));
	}

	/**
	 * setAccessible lets the test read fields that are not public on the reloaded class.
	 */
	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
