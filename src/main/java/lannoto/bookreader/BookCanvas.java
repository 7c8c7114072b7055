/*
 * Shows the /book.txt resource as word-wrapped rows on a full-screen canvas, with paging, line and
 * timed scrolling, colour and font toggles, search and a record-store bookmark. A low-priority
 * filler thread (fillLines) wraps source lines via wrapText and addLine into a 100-slot ring,
 * while UI-thread handlers move topLine through that ring. The threads share static fields without
 * locks: the filler pauses when it is too far ahead of topLine, and restartReading stops it before
 * replacing the ring and the reader. Another thread steps one row per scrollDelay while autoScroll
 * is on.
 */
package lannoto.bookreader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Canvas for displaying the text.
 */
public class BookCanvas extends Canvas implements CommandListener {
	static LineReader textReader;
	static Font font;

	static final int LINE_COUNT = 100;
	/**
	 * Ring of wrapped rows; lineOffsets keeps, for each slot, the source line index (readOffset)
	 * that the row came from.
	 */
	static String[] lines = new String[LINE_COUNT];
	static long[] lineOffsets = new long[LINE_COUNT];

	/**
	 * topLine is the slot painted first, and writeLine is the next slot addLine fills.
	 */
	static int topLine, writeLine, linesPerScreen;

	static final String SPACE = " ";
	static final String PERIOD = ".";
	static String partialLine;

	static boolean stopRequested;
	static Thread worker;
	/**
	 * currentOffset is the source line index to place at the top after a restart; readOffset is
	 * the index of the source line the filler is on.
	 */
	static long currentOffset, readOffset;
	
	static RecordStore recordStore;
	
	// Thread task, scrolling loop.
	static Runnable fillTask, scrollTask;
	
	// Automatic scrolling enabled?
	static boolean autoScroll = false;
	/**
	 * Milliseconds between auto-scroll steps; LEFT adds 100, and RIGHT takes 100 off down to 500.
	 */
	static int scrollDelay = 3000;

    // Inverted colors?  With large font?
    static boolean invertColors = false;
    static boolean largeFont = false;
    
	// Input box for search string. 
	static SearchForm searchForm;
	/**
	 * Starts empty, and indexOf("") is 0, so findNext before any search matches the next source
	 * line.
	 */
	static String lastSearch = "";
	
	// Enables the reader.
	static final boolean ENABLED = true;
	
	/**
	 * Constructor for the book display object.
	 */
	public BookCanvas() {
		if (ENABLED) {
			try {
				initCommands();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			
			try {
				recordStore = RecordStore.openRecordStore ("BookReaderJTN", true);
			}
			catch (Exception ex) {
				System.out.println ("Error: "+ex);
			}
			
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			// Rows are font height plus 2 pixels; e.g. a 208-pixel screen with 14-pixel text gives
			// 208/16 = 13 rows.
			linesPerScreen = getHeight()/(font.getHeight()+2);
		
			fillTask = new Runnable() {
				public void run() {
					fillLines();
				}
			};
			scrollTask = new Runnable() {
				public void run() {
					autoScrollLoop();
				}
			};
			
			// Search input box.
			searchForm = new SearchForm();
			
			// Start auto-scrolling loop.
			Thread scrollThread = new Thread (scrollTask);
			scrollThread.setPriority(Thread.MIN_PRIORITY);
			scrollThread.start();
			
			currentOffset = 0;
			loadBookmark();
			restartReading();
		}
	}
	
	private void initCommands() throws Exception {
		setCommandListener(this);
		// commandAction tells commands apart only by type, so each of the seven carries a distinct
		// type whatever its label.
		addCommand(new Command("Exit", Command.EXIT, 7));
		addCommand(new Command("Goto Top", Command.STOP, 1));
		addCommand(new Command("Auto on/off", Command.SCREEN, 2));
		addCommand(new Command("Toggle backg.", Command.HELP, 3));
		addCommand(new Command("Big on/off", Command.ITEM, 4));
		addCommand(new Command("Search", Command.OK, 5));
		addCommand(new Command("Next (2)", Command.BACK, 6));
		setFullScreenMode(true);
	}
	
	/**
	 * Handle command actions.
	 */
	public void commandAction(Command c, Displayable s) {
		if (! ENABLED) return;

		if (c.getCommandType() == Command.EXIT) {
			try {
				textReader.close();
			}
			catch (IOException ex) {}
			saveBookmark();
			BookReader.exitApp();
		}

		if (c.getCommandType() == Command.STOP) {
			currentOffset = 0;
			restartReading();
		}
		if (c.getCommandType() == Command.SCREEN) {
			autoScroll = (! autoScroll);
		}

		if (c.getCommandType() == Command.HELP) {
			invertColors = (! invertColors);
			repaint();
		}

		if (c.getCommandType() == Command.ITEM) {
			largeFont = (! largeFont);
			if (largeFont) {
				font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
				linesPerScreen = getHeight()/(font.getHeight()+2);
			}
			else {
				font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				linesPerScreen = getHeight()/(font.getHeight()+2);
			}
			// Rows were wrapped for the old font width, so the ring is refilled from the top row's
			// source line.
			gotoLine();
		}

		if (c.getCommandType() == Command.OK) {
			BookReader.display.setCurrent(searchForm);
		}

		if (c.getCommandType() == Command.BACK) {
			findNext();
		}
	}
	
	/**
	 * Paint displays text lines.
	 */
	protected void paint(Graphics g) {
		if (!ENABLED) return;
		if (invertColors)
			g.setColor(0,0,0);
		else
			g.setColor(255,255,255);
		g.fillRect(0,0,getWidth(),getHeight());
		
		g.setFont(font);
		for (int i=0; i<linesPerScreen; i++) {
			// Wraps the slot index around the ring; e.g. topLine 95 and i 7 give slot 2.
			int arrIndex = i+topLine;
			if (arrIndex > LINE_COUNT-1)
				arrIndex -= LINE_COUNT;
			
			// Every second line has a grey background.
			if (i % 2 == 0) {
				if (invertColors)
					g.setColor(20,20,20);
				else
					g.setColor(245,245,245);
				g.fillRect(0,i*(font.getHeight()+2),getWidth(),(font.getHeight()+2));
			}

			if (invertColors)
				g.setColor(255,255,255);
			else
				g.setColor(0,0,0);
			
			if (lines[arrIndex] != null) {
				g.drawString(lines[arrIndex],1,i*(font.getHeight()+2),Graphics.TOP|Graphics.LEFT);
			}
		}
	}

	/**
	 * Handle repeated key strokes.
	 */
	protected void keyRepeated(int keyCode) {
		keyPressed (keyCode);
	}
	
	/**
	 * Handle key strokes.
	 */
	protected void keyPressed(int keyCode) {
		if (! ENABLED) return;
		
		if (keyCode == getKeyCode(FIRE)) {
			int next = topLine+linesPerScreen;
			// Pages only onto a screen the filler has wrapped in full, as nextLine scrolls.
			if ((writeLine-topLine+LINE_COUNT)%LINE_COUNT < 2*linesPerScreen)
				next = topLine;
			// Wraps past the last slot; e.g. topLine 90 with 12 rows gives 102, so slot 2.
			if (next > LINE_COUNT-1)
				topLine = next-LINE_COUNT;
			else
				topLine = next;
		}
		else if (keyCode == getKeyCode(LEFT)) {
			scrollDelay += 100;
		}
		else if (keyCode == getKeyCode(RIGHT)) {
			scrollDelay -= 100;
			if (scrollDelay < 500)
				scrollDelay = 500;
		}
		else if (keyCode == getKeyCode(UP)) {
			// Scrolling up stops above writeLine, the next slot overwritten: with topLine on it the
			// filler would take the ring for empty. It also stops at a slot not wrapped since the
			// last restart.
			int next = topLine > 0 ? topLine-1 : LINE_COUNT-1;
			if (next != writeLine && lines[next] != null)
				topLine = next;
		}
		else if (keyCode == getKeyCode(DOWN)) {
			nextLine();
		}
		else if (keyCode == KEY_NUM1) {
			// Key 1 has no action.
		}
        else if (keyCode == KEY_NUM2) { // 2
			findNext();
		}
		repaint();
	}

	void saveBookmark() {
		int len = 8;
		ByteArrayOutputStream baos = new ByteArrayOutputStream (len);
		DataOutputStream dos = new DataOutputStream (baos);
		try {
			// Stores the source line index of the top row as an 8-byte long, not its ring slot.
			dos.writeLong (lineOffsets[topLine]);
			dos.flush();
			byte[] ba = baos.toByteArray();
			// In a new store the first record added gets ID 1, the ID that setRecord and
			// loadBookmark use.
			if (recordStore.getNumRecords() < 1) {
				recordStore.addRecord(ba,0,len);
			}
			else {
				recordStore.setRecord(1,ba,0,len);
			}
			dos.close();
		}
		catch (Exception ex) {
			System.out.println ("Error: "+ex);
		}
	}

	void loadBookmark() {
		try {
			// If record 1 cannot be read, the exception is printed and currentOffset keeps its
			// value.
			byte[] ba = recordStore.getRecord (1);
			ByteArrayInputStream bais = new ByteArrayInputStream (ba);
			DataInputStream dis = new DataInputStream (bais);
			currentOffset = dis.readLong();
			dis.close();
		}
		catch (Exception ex) {
			System.out.println ("Error: "+ex);
		}
	}

	/**
	 * Jump to start line.
	 */
	void gotoLine() {
		currentOffset = lineOffsets[topLine];
		restartReading();
	}
	
	/**
	 * Find next occurrence of search string.
	 */
	void findNext() {
			// Starts one source line after the top row's line, so the line already shown at the
			// top is not matched again.
			long newPos = lineOffsets[topLine]+1;
			if (! search(lastSearch, newPos))
				gotoLine();
	}
	
	/**
	 * Search for a string in the text.
	 */
	boolean search(String text, long offset) {
		lastSearch = text;
		 
		while (worker != null && worker.isAlive()) {
			stopRequested = true;
			try {
				Thread.currentThread().sleep(50);
			} catch (Exception ex) {
				break;
			}
		}
		try {
			// The reader only moves forward, so the scan reopens the resource from the start and
			// counts lines.
			InputStream is = this.getClass().getResourceAsStream("/book.txt");
			InputStreamReader isr = new InputStreamReader(is);
			textReader = new LineReader(isr);
		}
		catch (Exception ex) {
			System.out.println ("Error: "+ex);
		}
		
		long readOffset = 0;
		boolean found = false;
		try {
			String line;
			while ((line = textReader.readLine()) != null) {
				// Lines before offset are counted but not tested, so readOffset ends as the
				// matching line's index.
				if (readOffset >= offset && line.indexOf(lastSearch) > -1) {
					found = true;
					break;
				}
				readOffset++;
			}
			textReader.close();
		} catch (IOException ex) {
		}

		// Only a hit restarts the display. Otherwise the filler stays stopped and textReader is
		// left closed until the caller (findNext, or Cancel in the search form) restarts reading
		// at the top line.
		if (found) {
			currentOffset = readOffset;
			restartReading();
		}
		return found;
	}

	/**
	 * Scroll one line.
	 */
	void nextLine() {
		// Scrolls only while the screen below is wrapped in full, so topLine stays behind writeLine
		// and the last page ends on the EOF rows.
		if ((writeLine-topLine+LINE_COUNT)%LINE_COUNT <= linesPerScreen)
			return;
		int next = topLine+1;
		if (next > LINE_COUNT-1)
			topLine = 0;
		else
			topLine = next;
	}
	
	void autoScrollLoop() {
		while (true) {
			if (autoScroll) {
				nextLine();
				this.repaint();
			}
			try {
				Thread.currentThread().sleep(scrollDelay);
			} catch (InterruptedException ex) {
			}
		}
	}

	void restartReading() {
		// Sets the stop flag and polls every 50 ms until the filler thread ends; an interrupted
		// sleep ends the wait early.
		while (worker != null && worker.isAlive()) {
			stopRequested = true;
			try {
				Thread.currentThread().sleep(50);
			} catch (Exception ex) {
				break;
			}
		}
		
		try {
			InputStream is = this.getClass().getResourceAsStream("/book.txt");
			InputStreamReader isr = new InputStreamReader(is);
			textReader = new LineReader(isr);
		}
		catch (Exception ex) {
			System.out.println ("Error: "+ex);
		}
		
		// The ring is emptied and its indexes reset, so it fills anew from slot 0.
		lines = new String[LINE_COUNT];
		lineOffsets = new long[LINE_COUNT];
		readOffset = 0;
		stopRequested = false;
		partialLine = "";
		topLine = 0;
		writeLine = 0;
		
		worker = new Thread(fillTask);
		worker.setPriority(Thread.MIN_PRIORITY);
		worker.start();
		
		try {
			// Gives the filler half a second to wrap the first rows before the repaint; the caller
			// blocks meanwhile.
			Thread.currentThread().sleep(500);
		} catch (InterruptedException ex) {
		}
		repaint();
	}
	
	void fillLines() {
		try {
			String line;
			while ((line = textReader.readLine()) != null) {
				if (currentOffset-readOffset < 33) {
					if (currentOffset == readOffset)
						topLine = writeLine;
					// Waits in 500 ms steps while the filler is too far ahead of topLine; a stop
					// request can still end the wait.
					while (isReaderAhead()) {
						try {
							Thread.currentThread().sleep(500);
						} catch (InterruptedException ex) {
						}
						if (stopRequested)
							break;
					}
					if (! stopRequested)
						wrapText(line);
					if (readOffset % 10 == 0)
						repaint();
				}
				readOffset++;

				if (stopRequested)
					break;
			}
			textReader.close();
			if (! stopRequested) {
				// At end of file, linesPerScreen pairs of an EOF!! row and a blank row are added,
				// so the last page can scroll past the text.
				for (int i=0; i<linesPerScreen; i++) {
					while (isReaderAhead()) {
						try {
							Thread.currentThread().sleep(500);
						} catch (InterruptedException ex) {
						}
						if (stopRequested)
							break;
					}
					if (stopRequested)
						break;
					wrapText ("EOF!!");
					wrapText("");
				}
					
			}
		} catch (IOException ex) {
		}
	}
	
	boolean isReaderAhead() {
		// True when writeLine has run too far ahead of topLine around the ring: e.g. topLine 10
		// and writeLine 77 give 67 > 66, and topLine 80 and writeLine 48 leave 32 < 33 free slots.
		// Equal indexes give false.
		int gap = topLine > writeLine ?
			topLine-writeLine : writeLine-topLine;
		return topLine > writeLine ?
			gap < (LINE_COUNT/3) : gap > (LINE_COUNT/3*2);
	}

	void wrapText (String str) {
		WordTokenizer st = new WordTokenizer (str);
		while (st.hasMoreTokens()) {
			String word = st.nextToken();
			String prevPartialLine = partialLine;
			if (partialLine.length() > 0)
				partialLine += SPACE + word;
			else
				partialLine = word;
			// Once a word pushes the row past the screen width, the row before it is emitted and
			// the word starts a new row.
			if (font.charsWidth(partialLine.toCharArray(),0,partialLine.length()) > getWidth()) {
				if (prevPartialLine.length() > 0) {
					// A single word already too wide for a row is split by characters instead.
					if (prevPartialLine.indexOf(SPACE) == -1) {
						breakLongWord (prevPartialLine);
					}
					else {
						addLine(prevPartialLine);
					}
					partialLine = word;
				}
				else {
					breakLongWord (word);
					partialLine = "";
				}
			}
		}
		// A carried-over last word wider than the screen is split by characters too.
		if (font.charsWidth(partialLine.toCharArray(),0,partialLine.length()) > getWidth()) {
			breakLongWord (partialLine);
			partialLine = "";
		}
		// Each call ends by adding what remains as a row, blank if empty, so every source line,
		// including an empty one, yields at least one row.
		if (str.length() == 0) {
			addLine(partialLine);
			partialLine = "";
		}
		else {
			boolean containsText = partialLine.length() > 0;
			boolean endsWithPeriod = partialLine.endsWith(PERIOD);
			if (containsText) {
				if (endsWithPeriod) {
					addLine(partialLine);
					partialLine = "";
				}
				else {
					addLine(partialLine);
					partialLine = "";
				}
			}
			else {
				addLine(partialLine);
				partialLine = "";
			}
		}
	}
	
	void breakLongWord (String word) {
		// Characters per row come from the width of X; e.g. a 176-pixel screen with an 8-pixel X
		// gives 22, so a 50-character word becomes 22 plus a hyphen, 22 plus a hyphen, and 6.
		int charWidth = font.charWidth('X');
		int i = 0;
		int charsPerLine = getWidth()/charWidth;
		while (i < word.length()) {
			int end = i+charsPerLine;
			if (end > word.length())
				end = word.length();
			String part= word.substring(i,end);
			if (i+charsPerLine < word.length())
				part += "-";
			addLine(part);
			i += charsPerLine;
		}
	}
	
	void addLine(String str) {
		// Stamps the row with the current source line index, which the bookmark, gotoLine and
		// findNext read back; the slot index wraps from 99 to 0.
		lines[writeLine] = str;
		lineOffsets[writeLine] = readOffset;
		int next = writeLine+1;
		if (next > LINE_COUNT-1)
			writeLine = 0;
		else
			writeLine = next;
	}
}
