/*
 * Starts the reader: the canvas is built when this class is initialised and shown once startApp
 * gets the display, and exitApp lets the canvas end the MIDlet.
 */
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
		instance = this;
	}

	/**
	 * Initializing the midlet
	 */
	public void startApp() {
		display = Display.getDisplay(this);
		display.setCurrent(canvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public static void exitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
