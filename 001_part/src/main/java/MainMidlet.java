/*
 * Runs the game as a MIDlet: the constructor builds the GameScreen and starts its thread, then
 * lifecycle callbacks show it, flag it hidden or stop it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {

	public static GameScreen mainCanvas;
	public static Display display;
	
	public final void startApp() {
		display.setCurrent(mainCanvas);
		// Cleared on each start or resume, after the canvas is made current.
		GameScreen.hidden = false;
	}
	
	public final void pauseApp() {
		if (mainCanvas != null) mainCanvas.hideNotify();
		this.notifyPaused();
		GameScreen.hidden = true;
	}
	
	public final void destroyApp(boolean unconditional) {
		// Stop the game before dropping the static references to it.
		if (mainCanvas != null) GameScreen.stopGame();
		mainCanvas = null;
		if (display != null) display.setCurrent(null);
		display = null;
		this.notifyDestroyed();
	}
	
	public final void exit() {
		destroyApp(false);
	}
	
	public MainMidlet() {
		display = Display.getDisplay(this);
		
		try {
			mainCanvas = new GameScreen(this);
			
			// Started only if construction succeeded, because an exception skips this line.
			GameScreen.gameThread.start();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
