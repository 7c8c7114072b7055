package lannoto.bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

/** Jobs 2 to 8: paging, scrolling, reading on, auto-scroll, Goto Top, colours and font. */
public class ReadingTest extends MidletTest {

	@Before
	public void fromTheTop() throws Exception {
		command("Goto Top");
	}

	@Test
	public void fireShowsTheNextScreen() throws Exception {
		// The row just below the screen must become row 0 after FIRE.
		String next = row(BookCanvas.linesPerScreen);
		key(Canvas.FIRE);
		assertEquals(BookCanvas.linesPerScreen, BookCanvas.topLine);
		assertEquals(next, row(0));
	}

	@Test
	public void fireAcrossTheRingsEndMovesAWholeScreen() throws Exception {
		page(5);
		press(Canvas.DOWN, 13);
		settle();
		// Five pages and 13 rows down leave topLine at slot 88, close enough to the ring's end
		// that one more screen wraps past slot LINE_COUNT - 1.
		assertEquals(88, BookCanvas.topLine);
		String next = row(BookCanvas.linesPerScreen);
		key(Canvas.FIRE);
		// The top wraps modulo the ring size. For example, with 16 rows a screen and 100 slots it
		// would become 4.
		assertEquals(88 + BookCanvas.linesPerScreen - BookCanvas.LINE_COUNT, BookCanvas.topLine);
		assertEquals(next, row(0));
	}

	@Test
	public void downAndUpMoveOneRow() throws Exception {
		key(Canvas.FIRE);
		// row(LINE_COUNT - 1) is the slot just above the top, because row counts modulo
		// LINE_COUNT.
		String above = row(BookCanvas.LINE_COUNT - 1), second = row(1); // the rows above and below
		key(Canvas.DOWN);
		assertEquals(second, row(0));
		// The first UP undoes the DOWN and the second moves one further, so the old row above is
		// now on top.
		press(Canvas.UP, 2);
		assertEquals(above, row(0));
	}

	@Test
	public void upShowsNothingAboveTheFirstLineAfterARestart() throws Exception {
		page(12);
		command("Goto Top");
		press(Canvas.UP, 3);
		assertEquals(0, BookCanvas.topLine);
		assertEquals(book().get(0), row(0));
	}

	@Test
	public void upStopsAtTheOldestRowTheFillerKeeps() throws Exception {
		page(5);
		// LINE_COUNT presses of UP more than cover the ring, so the top ends at the oldest row the
		// filler still keeps.
		press(Canvas.UP, BookCanvas.LINE_COUNT);
		int top = BookCanvas.topLine;
		long source = topSource();
		String text = row(0);
		// The pause lets the filler run on, so the test checks that a later UP still does not step
		// onto a reused slot.
		Thread.sleep(1500);
		key(Canvas.UP);
		assertEquals(top, BookCanvas.topLine);
		assertEquals(source, topSource());
		assertEquals(text, row(0));
	}

	@Test
	public void theWholeBookIsReadToItsEnd() throws Exception {
		assertEquals(book(), readToEnd());
	}

	@Test
	public void autoScrollStepsAtTheDelayLeftAndRightSet() throws Exception {
		// The delay starts at 3000 ms and LEFT adds 100 ms. Thirty presses of RIGHT from 3100 must
		// end at 500 ms, the delay the auto-scroll below is timed with.
		assertEquals(3000, BookCanvas.scrollDelay);
		key(Canvas.LEFT);
		assertEquals(3100, BookCanvas.scrollDelay);
		press(Canvas.RIGHT, 30);
		assertEquals(500, BookCanvas.scrollDelay);

		command("Auto on/off");
		int top = BookCanvas.topLine;
		long start = System.currentTimeMillis();
		// At 500 ms a step, three rows take about 1.5 s, and the 10 s bound keeps a stalled scroll
		// from hanging the test.
		while (BookCanvas.topLine < top + 3 && System.currentTimeMillis() - start < 10000)
			Thread.sleep(20);
		assertTrue(BookCanvas.topLine >= top + 3);
		command("Auto on/off");
		top = BookCanvas.topLine;
		// 1.2 s covers two steps at 500 ms, so an unchanged top shows that scrolling has stopped.
		Thread.sleep(1200);
		assertEquals(top, BookCanvas.topLine);
	}

	@Test
	public void gotoTopReadsFromTheFirstLineAgain() throws Exception {
		press(Canvas.FIRE, 3);
		command("Goto Top");
		assertEquals(0, topSource());
		assertEquals(book().get(0), row(0));
	}

	@Test
	public void toggleBackgroundSwapsToWhiteOnBlackAndBack() throws Exception {
		command("Toggle backg.");
		assertColours(0x000000, 0x141414, 0xFFFFFF);
		command("Toggle backg.");
		assertColours(0xFFFFFF, 0xF5F5F5, 0x000000);
	}

	/** Checks the plain and the grey row's background and that the top row's text has ink. */
	private static void assertColours(int background, int grey, int ink) {
		int[] pixels = paint();
		// Each row is the font height plus 2 pixels tall.
		int width = BookReader.canvas.getWidth(), rowHeight = BookCanvas.font.getHeight() + 2;
		// The rightmost pixel of the first row shows the grey row background, and the same pixel
		// one row height lower shows the plain one.
		assertEquals(grey, pixels[width - 1]);
		assertEquals(background, pixels[rowHeight * width + width - 1]);
		boolean inked = false;
		for (int i = 0; i < rowHeight * width; i++)
			inked |= pixels[i] == ink;
		assertTrue(inked);
	}

	@Test
	public void bigSwitchesToTheMediumFontAndRewrapsFromTheTopLine() throws Exception {
		key(Canvas.FIRE);
		long source = topSource();
		command("Big on/off");
		assertEquals(Font.SIZE_MEDIUM, BookCanvas.font.getSize());
		// The medium font shows fewer rows, since linesPerScreen is the canvas height divided by
		// the row height.
		assertEquals(BookReader.canvas.getHeight() / (BookCanvas.font.getHeight() + 2),
			BookCanvas.linesPerScreen);
		assertEquals(source, topSource());
		for (int i = 0; i < BookCanvas.linesPerScreen; i++)
			assertTrue(row(i), BookCanvas.font.stringWidth(row(i)) <= BookReader.canvas.getWidth());
		command("Big on/off");
		assertEquals(Font.SIZE_SMALL, BookCanvas.font.getSize());
		assertEquals(source, topSource());
	}
}
