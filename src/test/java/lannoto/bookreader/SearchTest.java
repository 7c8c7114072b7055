/*
 * Tests the search form and find next on the running MIDlet, with expected lines taken from
 * book.txt. A hit returns to the canvas with the matching source line on top, while a miss keeps
 * the form and sets its status text. Next (2) and the 2 key search again for the last text.
 */
package lannoto.bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Jobs 9 and 10: the search form and find next. */
public class SearchTest extends MidletTest {
	List<String> book;

	@Before
	public void fromTheTop() throws Exception {
		book = book();
		command("Goto Top");
	}

	/** Opens the search form, types the text and chooses Ok. */
	static void search(String text) throws Exception {
		command("Search");
		// The form must be current before its field is set, so that Ok is among the current
		// screen's commands.
		assertSame(BookCanvas.searchForm, host.getCurrent());
		SearchForm.queryField.setString(text);
		command("Ok");
	}

	static void key2() throws Exception {
		// A raw key code rather than a game action, so the canvas sees the 2 key itself.
		host.keyPressed(Canvas.KEY_NUM2);
		settle();
	}

	@Test
	public void okShowsTheFirstLineHoldingTheText() throws Exception {
		search("Marrow");
		assertSame(BookReader.canvas, host.getCurrent());
		assertEquals("Marrow, who wrote that her vessel had carried", book.get(103));
		assertEquals(103, topSource());
		assertEquals("Marrow, who wrote that her vessel", row(0));
	}

	@Test
	public void nextAndKey2ShowTheNextLineHoldingTheLastText() throws Exception {
		search("Marrow");
		command("Next (2)");
		assertEquals(128, topSource());
		assertEquals("After that, a letter from Ilse Marrow came", book.get(128));
		command("Goto Top");
		key2();
		assertEquals(103, topSource());
	}

	@Test
	public void findNextWithoutAHitKeepsTheTopLineAndReadsOn() throws Exception {
		search("fortnight");
		assertEquals(26, topSource());
		key2();
		assertSame(BookReader.canvas, host.getCurrent());
		assertEquals(26, topSource());
		// Reading on must still give every line from 26 to the end.
		assertEquals(book.subList(26, book.size()), readToEnd());
	}

	@Test
	public void textNotInTheBookKeepsTheFormAndCancelReadsOn() throws Exception {
		key(Canvas.FIRE);
		long top = topSource();
		search("unicorn");
		assertSame(BookCanvas.searchForm, host.getCurrent());
		assertEquals("Not found.", SearchForm.statusItem.getText());
		command("Cancel");
		assertSame(BookReader.canvas, host.getCurrent());
		// Cancel clears the "Not found." status.
		assertEquals("", SearchForm.statusItem.getText());
		assertEquals(book.subList((int) top, book.size()), readToEnd());
	}
}
