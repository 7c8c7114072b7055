/*
 * Tests LineReader both as a line reader and as a java.io.Reader over StringReader input. It
 * covers the line ends \n, \r and \r\n, single and array reads, skip, and mark with reset, and it
 * checks the exact IOException messages. A second constructor argument of 2 or 3 is small enough
 * that a \r\n pair falls across a refill.
 */
package lannoto.bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

/** Job 12: LineReader. */
public class LineReaderTest {

	@Test
	public void readsLinesAndServesAsAReader() throws Exception {
		LineReader in = new LineReader(new StringReader("one\ntwo\rthree\r\nfour\nfive and six"));
		assertEquals("one", in.readLine());
		assertEquals("two", in.readLine());
		assertEquals("three", in.readLine());
		assertTrue(in.ready());
		// After "three\r\n" the next char is the 'f' of "four". skip(2) passes "ou", so the four
		// chars read after the mark are "r\nfi".
		assertEquals('f', in.read());
		assertEquals(2, in.skip(2));
		in.mark(10);
		char[] buf = new char[4];
		assertEquals(4, in.read(buf, 0, 4));
		assertEquals("r\nfi", new String(buf));
		// reset goes back to the mark, so readLine gives only "r", the rest of "four".
		in.reset();
		assertEquals("r", in.readLine());
		assertEquals("five and six", in.readLine());
		assertNull(in.readLine());
		assertEquals(-1, in.read());
		in.close();
		// A second close must not throw.
		in.close();
	}

	@Test
	public void crLfSplitAcrossARefillIsOneLineEnd() throws Exception {
		// With a 3-char size the first fill ends in "ab\r" and the next one starts with "\n". That
		// \n must be taken as part of the same line end, not as an empty line.
		LineReader in = new LineReader(new StringReader("ab\r\ncd\r\n\r\nef"), 3);
		assertEquals("ab", in.readLine());
		assertEquals("cd", in.readLine());
		assertEquals("", in.readLine());
		assertEquals("ef", in.readLine());
		assertNull(in.readLine());

		in = new LineReader(new StringReader("a\r\nb"), 2);
		assertEquals("a", in.readLine());
		assertEquals('b', in.read());
		in = new LineReader(new StringReader("a\r\nbc"), 2);
		assertEquals("a", in.readLine());
		assertEquals(1, in.skip(1));
		assertEquals('c', in.read());
	}

	@Test
	public void resetFailsWithoutAMarkOrPastItsLimit() throws Exception {
		// mark(1) allows only one char to be read ahead, so reading three chars through the 2-char
		// size makes the mark invalid.
		LineReader in = new LineReader(new StringReader("abcdefgh"), 2);
		assertResetFails(in, "Stream not marked");
		in.mark(1);
		assertEquals('a', in.read());
		assertEquals('b', in.read());
		assertEquals('c', in.read());
		assertResetFails(in, "Mark invalid");
	}

	private static void assertResetFails(LineReader in, String message) {
		try {
			in.reset();
			fail("reset passed");
		} catch (IOException ex) {
			assertEquals(message, ex.getMessage());
		}
	}

	@Test
	public void negativeSkipAndUseAfterCloseFail() throws Exception {
		LineReader in = new LineReader(new StringReader("text"));
		try {
			// A negative skip count must throw IllegalArgumentException.
			in.skip(-1);
			fail("negative skip passed");
		} catch (IllegalArgumentException ex) {
		}
		in.close();
		try {
			in.read();
			fail("read after close passed");
		} catch (IOException ex) {
			assertEquals("Stream closed", ex.getMessage());
		}
	}
}
