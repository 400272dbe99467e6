import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * This class is the game's entry point. It creates the {@link GameCanvas}
 * and starts the game loop.
 */
public class GameMidlet extends MIDlet {

	/** The target device height in pixels. */
	final int screenHeight;

	/** The target device width in pixels. */
	final int screenWidth;

	Display display;

	public static boolean paused;

	GameCanvas gameCanvas;

	public GameMidlet() {

		screenWidth = 176;
		screenHeight = 204;
		java.lang.System.gc();
		display = Display.getDisplay(this);
	}

	/**
	 * Resumes a paused game.
	 */
	public void resumeGame() {
		// Reuses startApp. With paused set, this only redisplays the current canvas.
		startApp();
	}

	/**
	 * Does nothing.
	 */
	public void destroyApp(boolean unconditional) {
		
	}

	/**
	 * Pauses the game.
	 */
	public void pauseApp() {
		// Assumes startApp has already created gameCanvas.
		gameCanvas.stopSound();
		paused = true;
	}

	/**
	 * Starts the application.
	 */
	public void startApp() {
		// On first launch a new canvas is built and its loop started. When paused is set, the
		// existing canvas is shown again instead.
		if (!paused) {
			gameCanvas = new GameCanvas(this);
			gameCanvas.startGameLoop();
		}
		display.setCurrent(gameCanvas);
	}
}
