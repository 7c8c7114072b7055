package lannoto.bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Job 1, in a JVM of its own so that nothing has moved the reader since the start. */
public class StartTest extends MidletTest {

	@Test
	public void startShowsTheBookWrappedFromTheFirstLineInAlternatingRows() throws Exception {
		assertSame(BookReader.canvas, host.getCurrent());
		assertEquals(0, topSource());
		List<String> book = book();
		int width = BookReader.canvas.getWidth();
		String joined = "";
		for (int i = 0; i < BookCanvas.linesPerScreen; i++) {
			assertTrue(row(i), BookCanvas.font.stringWidth(row(i)) <= width);
			// "|" ends each row, so an empty row shows as "||".
			joined += row(i) + "|";
		}
		// The third source line with text is wider than the screen, so it takes two rows.
		assertTrue(joined, joined.startsWith(book.get(0) + "||" + book.get(2) + "||" + book.get(4)
			+ "||Far out past the last fishing village,|where|"));

		int[] pixels = paint();
		int rowHeight = BookCanvas.font.getHeight() + 2;
		// The top row is grey 0xF5F5F5, and the rows below alternate white and grey. Each is
		// checked at its last pixel.
		assertEquals(0xF5F5F5, pixels[width - 1]);
		assertEquals(0xFFFFFF, pixels[rowHeight * width + width - 1]);
		assertEquals(0xF5F5F5, pixels[2 * rowHeight * width + width - 1]);
	}
}
