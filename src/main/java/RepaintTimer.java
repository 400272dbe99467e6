/*
 * Runs as a thread that repaints the game canvas and waits for the repaint to finish about every
 * 400 milliseconds, then advances the animation counters it shares with the canvas; once finished
 * is set, the loop ends and the MIDlet is destroyed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * A class which periodically repaints the canvas.
 */
class RepaintTimer implements Runnable {

	GameMidlet game;

	boolean finished = false;

	boolean forward = true;

	public RepaintTimer(GameMidlet game) {

		this.game = game;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {

		synchronized (this) {
						
			while (!finished) {
				try {
					try {
						this.wait(400);
					} catch (Exception e) {
						System.out.println("ile");
					}
				} catch (Exception e) {
					System.out.println("eli");
				}
				((Canvas) game.gameCanvas).repaint();
				((Canvas) game.gameCanvas).serviceRepaints();
				
				// step the states of the visible cells back and forth
				for (int x = game.gameCanvas.originX; x < game.gameCanvas.originX + game.gameCanvas.viewCols; ++x) {
					for (int y = game.gameCanvas.originY; y < game.gameCanvas.originY + game.gameCanvas.viewRows; ++y) {
						
						if (forward) {
							++game.gameCanvas.cellStates[x][y];
						} else {
							--game.gameCanvas.cellStates[x][y];
						}
							
						// A cell reaching 3 becomes 1 and flips the shared forward flag, so a lone
						// cell runs 1, 2, 1, 0, 1; the flip also reverses the step for later cells
						// in the same pass.
						if (game.gameCanvas.cellStates[x][y] == 3) {
							game.gameCanvas.cellStates[x][y] = 1;
							forward = false;
						}
						if (game.gameCanvas.cellStates[x][y] == -1) {
							game.gameCanvas.cellStates[x][y] = 1;
							forward = true;
						}
					}
				}
				
				// advance the animation frames
				++game.gameCanvas.tileOffset;
				++game.gameCanvas.arrowIndex;
				if (game.gameCanvas.tileOffset == 3)
					game.gameCanvas.tileOffset = 0;
				if (game.gameCanvas.arrowIndex == 3)
					game.gameCanvas.arrowIndex = 0;
			}
			if (finished)
				((MIDlet) game).notifyDestroyed();
		}
	}
}
