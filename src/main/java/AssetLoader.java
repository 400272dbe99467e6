/*
 * Runs the startup load on its own thread. It shows the logo for three seconds, prepares the MIDI
 * player and the intro image, then loads settings and every menu, tile and font image. It calls
 * advanceTextScroll after each load to step the loading display on. Between phases it flips flags
 * on the canvas (exiting2, isRunning, ready) and repaints. Afterwards it drops the cursor image
 * and clears the canvas's references to the loader and its thread.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

class AssetLoader implements Runnable {
	GameCanvas game;

	public AssetLoader(GameCanvas c) {
		game = c;
	}

	public void run() {
		synchronized (this) {
			game.exiting2 = true;
			game.repaintNow();
			game.sleepMs(3000);
			game.logoImage = null;
			try {
				game.songPlayer = Manager.createPlayer(this.getClass()
						.getResourceAsStream("/0.mid"), "audio/midi");
				game.songPlayer.realize();
				game.songPlayer.prefetch();
			} catch (Exception e) {
				System.out.println(e);
			}
			try {
				game.backgroundImage = Image.createImage("/intro.png");
			} catch (IOException e) {
			}
			game.exiting2 = false;
			game.isRunning = true;
			game.repaintNow();
			try {
				game.cursorImage = Image.createImage("/load.png");
			} catch (IOException e) {
			}
			game.isRunning = false;
			game.ready = true;
			System.gc();
			// An IOException from any image here skips initGame and setState(50), but the cleanup
			// after the block still runs.
			try {
				game.loadSettings();
				game.advanceTextScroll();
				game.measureLabels();
				game.advanceTextScroll();
				game.boardImage = Image.createImage("/menu.png");
				game.advanceTextScroll();
				game.panelImage = Image.createImage("/menupos.png");
				game.advanceTextScroll();
				game.backImage = Image.createImage("/bg.png");
				game.advanceTextScroll();
				// Tile images come from /0.png through /9.png and fill slots 0 to 9 of tileImages.
				for (byte c = 0; c < 10; c++) {
					game.tileImages[c] = Image.createImage("/" + c + ".png");
					game.advanceTextScroll();
				}

				game.backgroundImage2 = Image.createImage("/lsa.png");
				game.advanceTextScroll();
				game.iconImage = Image.createImage("/lwa.png");
				game.advanceTextScroll();
				game.arrowLeftImage = Image.createImage("/as.png");
				game.advanceTextScroll();
				game.arrowRightImage = Image.createImage("/aw.png");
				game.advanceTextScroll();

				game.digitsImage = Image.createImage("/f2.png");
				game.advanceTextScroll();
				System.gc();
				game.initGame();
				game.gameOver2 = false;
				game.setState(50);
				game.exiting = false;
				game.repaintNow();
			} catch (IOException err) {
			}

			game.ready = false;
			game.cursorImage = null;
			game.loopThread = null;
			game.loader = null;
		}
	}
}
