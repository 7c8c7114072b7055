package lannoto.bookreader;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet for displaying text books
 */
public class BookReader extends MIDlet {
	
	static BookReader instance;
	static BookCanvas canvas = new BookCanvas();
	static Display display; 
	
	public BookReader() {
		this.instance = this;
	}

	/**
	 * Initializing the midlet
	 */
	public void startApp() {
		// getDisplay is static, so calling it through the still-null field is legal and needs no
		// Display instance.
		display = display.getDisplay(this);
		display.setCurrent(canvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean parm1) {
	}

	public static void exitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
