/*
 * Dialog that takes up to 15 characters and hands them to the canvas search, which scans from the
 * first source line; it uses BookReader's static canvas and display.
 */
package lannoto.bookreader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Find dialog to search inside the text.
 */
public class SearchForm extends Form implements CommandListener {
	/**
	 * The field is never cleared, so the last query is still there when the form opens again.
	 */
	static TextField queryField = new TextField ("", "", 15, TextField.ANY);
	static StringItem statusItem = new StringItem("","");

	public SearchForm() {
		super("Search");
		try {
			buildUi();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void buildUi() throws Exception {
		setCommandListener(this);
		addCommand(new Command("Cancel", Command.CANCEL, 1));
		addCommand(new Command("Ok", Command.OK, 1));
		
		queryField.setLabel ("Search for:");
		
		statusItem.setText("");
		append(statusItem);
		append(queryField);
	}
	
	/**
	 * Handle actions if search button was pressed.
	 */
	public void commandAction(Command c, Displayable s) {
		if (c.getCommandType() == Command.CANCEL) {
			// Cancel returns to the canvas after refilling from its top row's source line.
			BookReader.canvas.gotoLine();
			BookReader.display.setCurrent(BookReader.canvas);
			statusItem.setText("");
		}
		if (c.getCommandType() == Command.OK) {
			statusItem.setText("Searching...");
			// On a miss the form stays up with a notice, so the query can be edited.
			if (BookReader.canvas.search (queryField.getString(), 0)) {
				statusItem.setText("");
				BookReader.display.setCurrent(BookReader.canvas);
			}
			else {
				statusItem.setText("Not found.");
			}
		}
	}
}
