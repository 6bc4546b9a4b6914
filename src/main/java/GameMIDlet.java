/*
 * Builds the game canvas as soon as the MIDlet is constructed and shows it, then on each start
 * copies the descriptor's name, version and vendor properties into the canvas; shutdown ends the
 * app through the static instance and leaves it null.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
	static GameMIDlet instance;
	GameCanvas canvas;

	public GameMIDlet() {
		instance = this;
		canvas = new GameCanvas(instance);
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void startApp() {
		canvas.caption = getAppProperty("MIDlet-Name");
		canvas.version = getAppProperty("MIDlet-Version");
		canvas.vendor = getAppProperty("MIDlet-Vendor");
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public static void shutdown() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
