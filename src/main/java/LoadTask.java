/*
 * A Runnable that shows three splash images for about one second each, then an intro screen, then
 * a loading screen while tile and menu images are loaded into the shared GameCanvas fields. It
 * then initializes the game, music and settings and switches to the first window. Every step
 * writes canvas fields directly and repaints, and at the end it clears the canvas's references to
 * its thread and to this task.
 */
import javax.microedition.lcdui.Image;

class LoadTask implements Runnable {
	GameCanvas game;

	public LoadTask(GameCanvas game) {
		this.game = game;
	}

	public void run() {
		// Holding this object's monitor is required for wait(1000) to work as a one-second pause.
		synchronized (this) {
			try {
				game.splash = Image.createImage("/logo1.png");
			} catch (Exception e) {
			}
			game.splashShown = true;
			game.refreshCanvas();
			try {
				try {
					wait(1000);
				} catch (Exception e) {
					System.out.println("ile");
				}
			} catch (Exception e) {
				System.out.println("eli");
			}
			// Dropping the splash reference before System.gc() lets its memory be reclaimed before
			// the next image is loaded.
			game.splashShown = false;
			game.splash = null;
			System.gc();
			try {
				game.splash = Image.createImage("/logo2.png");
			} catch (Exception e) {
			}
			game.splashShown = true;
			game.refreshCanvas();
			try {
				try {
					wait(1000);
				} catch (Exception e) {
					System.out.println("ile");
				}
			} catch (Exception e) {
				System.out.println("eli");
			}
			game.splashShown = false;
			game.splash = null;
			System.gc();
			try {
				game.splash = Image.createImage("/logo.png");
			} catch (Exception e) {
			}
			game.splashShown = true;
			game.refreshCanvas();
			try {
				try {
					wait(1000);
				} catch (Exception e) {
					System.out.println("ile");
				}
			} catch (Exception e) {
				System.out.println("eli");
			}
			game.splashShown = false;
			game.splash = null;
			System.gc();
			game.introShown = true;
			try {
				game.background = Image.createImage("/intro.png");
			} catch (Exception e) {
			}
			game.refreshCanvas();
			// The intro flag is cleared right after a single repaint, so the intro stays on screen
			// only until the next repaint.
			game.introShown = false;
			game.background = null;
			System.gc();
			try {
				game.footer = Image.createImage("/load.png");
			} catch (Exception e) {
			}
			game.loadingShown = true;
			// Eleven tiles load, from "/0.png" to "/10.png". A failed load skips the remaining
			// images in this block, but initialization below still runs.
			byte i = 0;
			try {
				for (; i < 11; i++) {
					game.tileImages[i] = Image.createImage("/" + i + ".png");
					game.refreshScreen();
				}
				
				System.gc();
				game.backgroundImage = Image.createImage("/menu.png");
				game.refreshScreen();

				game.imgCursor = Image.createImage("/menuact.png");
				game.refreshScreen();

				game.buttonImage = Image.createImage("/menupass.png");
				game.refreshScreen();

				game.imgBackground = Image.createImage("/bg.png");
				game.refreshScreen();

				game.waterImage = Image.createImage("/lsa.png");
				game.refreshScreen();

				game.iconImage = Image.createImage("/lwa.png");
				game.refreshScreen();

				game.arrowLeft = Image.createImage("/as.png");
				game.refreshScreen();

				game.arrowRight = Image.createImage("/aw.png");
				game.refreshScreen();
				
				
			} catch (Exception e) {
			}
			game.initGame();
			game.loadMusic();
			game.readSettings();
			game.dirty = false;
			game.loadingShown = false;
			game.footer = null;
			game.measureMenuBar();
			System.gc();
			game.switchWindow(50);
			game.isClosing = false;
			game.refreshCanvas();
			// Clearing these references lets the finished thread and task be garbage-collected.
			game.loadThread = null;
			game.loadTask = null;
		}
	}
}
